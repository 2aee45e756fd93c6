package apdu.describe;

/**
 * A range of code points in which the ciphers of {@link CipherRegistry} move a code point. Only the
 * supplementary range is part of this package: the table for the other code points is not written, so that
 * the ciphers decode no hidden string.
 */
public abstract class CodePointTable
{
    /**
     * Makes a new table each call and throws IllegalArgumentException for any code point its
     * isSupplementary refuses.
     */
    public static CodePointTable forCodePoint(int codePoint)
    {
        SupplementaryCodePoints supplementary = new SupplementaryCodePoints();
        if (!supplementary.isSupplementary(codePoint))
            throw new IllegalArgumentException("no code point table for U+" + Integer.toHexString(codePoint));
        return supplementary;
    }

    public abstract int toOffset(int codePoint);

    public abstract boolean isSupplementary(int codePoint);

    public abstract int wrapCodePoint(int codePoint);

    public abstract int getRangeSize();
}
