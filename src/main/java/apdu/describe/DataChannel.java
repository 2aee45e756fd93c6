/*
 * Combines the reader and writer channels and adds a ranged write and a short read.
 */
package apdu.describe;

public interface DataChannel extends ChannelReader, ChannelWriter
{
    void writeRange(byte[] buffer, short offset, short length) throws CardException;

    short readShort(byte[] buffer, short offset) throws CardException;
}
