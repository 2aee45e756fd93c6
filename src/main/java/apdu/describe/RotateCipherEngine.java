package apdu.describe;

/** {@link CipherEngine#ALG_ROTATE}: the bits of each byte rotated left by the key; 8 minus the key reverts it. */
public class RotateCipherEngine extends CipherEngine
{
    /**
     * -1 means no key; processBlock refuses until updateBlock sets one.
     */
    private int bits = -1;

    @Override
    public short processBlock(byte[] inBuffer, short inOffset, short inLength, byte[] outBuffer, short outOffset)
    {
        if (bits < 0)
            StatusWordException.throwIt((short) 0x6985);
        for (int i = 0; i < inLength; i++)
        {
            int b = inBuffer[inOffset + i] & 0xFF;
            // With key 3, 0x81 becomes 0x0C; with key 0 the right shift by 8 gives 0, so the byte
            // is unchanged.
            outBuffer[outOffset + i] = (byte) ((b << bits) | (b >>> (8 - bits)));
        }
        // Output is as long as input; one-byte blocks need no padding.
        return inLength;
    }

    /** Sets the key: one byte, the rotation 0..7. */
    @Override
    public void updateBlock(byte[] inBuffer, short inOffset, short inLength) throws CardException
    {
        // Bytes are signed, so the < 0 test also refuses 0x80..0xFF.
        if (inLength != 1 || inBuffer[inOffset] < 0 || inBuffer[inOffset] > 7)
            CardException.throwIt(CardException.ILLEGAL_VALUE);
        bits = inBuffer[inOffset];
    }

    @Override
    public void cryptBytes(byte[] buffer, short length, short offset)
    {
        // Length comes before offset here, unlike processBlock; working in place is fine because
        // each output byte depends only on its own input byte.
        processBlock(buffer, offset, length, buffer, offset);
    }

    @Override
    public byte getBlockSize()
    {
        return 1;
    }
}
