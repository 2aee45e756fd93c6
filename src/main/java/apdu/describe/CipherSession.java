/*
 * Extends SecureChannelBase with operations that each act on a byte buffer at an offset and may
 * throw CardException. The methods that return a short take no length, while the void methods are
 * given an explicit byte count.
 */
package apdu.describe;

public interface CipherSession extends SecureChannelBase
{
    short readChunk(byte[] buffer, short offset)
            throws CardException;

    void writeChunk(byte[] buffer, short offset,
            short length) throws CardException;

    void updateChunk(byte[] buffer, short offset,
            short length) throws CardException;

    short peekChunk(byte[] buffer, short offset)
            throws CardException;

    short fetchChunk(byte[] buffer, short offset)
            throws CardException;

    void encryptChunk(byte[] buffer, short offset,
            short length) throws CardException;

    short decryptChunk(byte[] buffer, short offset)
            throws CardException;

    void signChunk(byte[] buffer, short offset,
            short length) throws CardException;

    void verifyChunk(byte[] buffer, short offset,
            short length) throws CardException;

    short resetChunk(byte[] buffer, short offset)
            throws CardException;
}
