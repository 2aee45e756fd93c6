package apdu.describe;

/** {@link CipherEngine#ALG_XOR}: each byte XORed with the key, the key repeated; the same call reverts it. */
public class XorCipherEngine extends CipherEngine
{
    private byte[] key;

    @Override
    public short processBlock(byte[] inBuffer, short inOffset, short inLength, byte[] outBuffer, short outOffset)
    {
        // A key must be set through updateBlock first; otherwise status 0x6985 is thrown.
        if (key == null)
            StatusWordException.throwIt((short) 0x6985);
        for (int i = 0; i < inLength; i++)
            outBuffer[outOffset + i] = (byte) (inBuffer[inOffset + i] ^ key[i % key.length]);
        return inLength;
    }

    /** Sets the key: the bytes given. */
    @Override
    public void updateBlock(byte[] inBuffer, short inOffset, short inLength) throws CardException
    {
        // An empty key would make i % key.length divide by zero.
        if (inLength <= 0)
            CardException.throwIt(CardException.ILLEGAL_VALUE);
        // The key is copied, so later writes to inBuffer leave it unchanged.
        key = new byte[inLength];
        System.arraycopy(inBuffer, inOffset, key, 0, inLength);
    }

    @Override
    public void cryptBytes(byte[] buffer, short length, short offset)
    {
        // Works in place. Here length comes before offset, unlike processBlock.
        processBlock(buffer, offset, length, buffer, offset);
    }

    @Override
    public byte getBlockSize()
    {
        return 1;
    }
}
