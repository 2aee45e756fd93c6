package apdu.describe;

/** One of {@link CipherRegistry}'s hidden-string ciphers; not written here, it decodes nothing. */
public class BaseSwapCipher extends TwoCharCipher
{
    /**
     * Gives StringDecoder.NOT_DECODED for every input, offset and key.
     */
    @Override
    public String transformPair(String input, char offset, char key)
    {
        return StringDecoder.NOT_DECODED;
    }
}
