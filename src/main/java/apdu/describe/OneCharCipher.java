package apdu.describe;

/** A string cipher of {@link CipherRegistry} keyed by one character. */
public abstract class OneCharCipher
{
    public abstract String transform(String input, char key);
}
