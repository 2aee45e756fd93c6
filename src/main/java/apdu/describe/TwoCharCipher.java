package apdu.describe;

/** A string cipher of {@link CipherRegistry} keyed by two characters. */
public abstract class TwoCharCipher
{
    /**
     * Returns the input transformed under the two characters offset and key.
     */
    public abstract String transformPair(String input, char offset, char key);
}
