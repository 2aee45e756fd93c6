/*
 * Interface for a byte source that can be initialized, read one byte at a time, polled and asked
 * to verify bytes.
 */
package apdu.describe;

public interface ByteSource
{
    void init();

    byte readByte();

    boolean isReady();

    boolean verify(byte[] buffer, short offset, byte length) throws ArrayIndexOutOfBoundsException,
            NullPointerException;

}
