package apdu.describe;

/** The writing side of a {@link DataChannel}. */
public interface ChannelWriter
{
}
