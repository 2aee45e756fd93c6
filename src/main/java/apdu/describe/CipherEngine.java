package apdu.describe;

public abstract class CipherEngine 
{
    public static final byte ALG_XOR = 1;

    public static final byte ALG_ROTATE = 2;

    /**
     * Creates a cipher engine for the selected algorithm.
     * 
     * @param algorithm
     *            the desired algorithm
     * @param externalAccess
     *            not supported; raises an error when set
     * @return the engine for the requested algorithm
     * @exception CardException
     *                if external access is requested or the algorithm is
     *                not supported
     */
    public static final CipherEngine create(byte algorithm,
            boolean externalAccess) throws CardException
    {
        CipherEngine result = null;

        if (externalAccess)
        {
            CardException.throwIt((short) 3);
        }
        switch (algorithm)
        {
        case ALG_XOR:
            result = new XorCipherEngine();
            break;

        case ALG_ROTATE:

            result = new RotateCipherEngine();
            break;

        default:
            CardException.throwIt((short) 3);
            break;
        }
        return result;
    }

    public abstract short processBlock(byte[] inBuffer, short inOffset,
            short inLength, byte[] outBuffer, short outOffset);

    public abstract void updateBlock(byte[] inBuffer, short inOffset,
            short inLength) throws CardException;

    public abstract void cryptBytes(byte[] buffer, short length, short offset);

    public abstract byte getBlockSize();

}
