package apdu.describe;

/** The reading side of a {@link DataChannel}. */
public interface ChannelReader
{
}
