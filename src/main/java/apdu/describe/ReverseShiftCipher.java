package apdu.describe;

/** One of {@link CipherRegistry}'s hidden-string ciphers; not written here, it decodes nothing. */
public class ReverseShiftCipher extends OneCharCipher
{
    /**
     * Gives StringDecoder.NOT_DECODED for every input and key.
     */
    @Override
    public String transform(String input, char key)
    {
        return StringDecoder.NOT_DECODED;
    }
}
