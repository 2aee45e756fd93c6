package apdu.describe;

/** An object {@link ObjectFactory} makes. */
public interface ObjectHandle
{
}
