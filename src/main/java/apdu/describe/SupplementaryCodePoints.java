/*
 * Maps supplementary code points, U+10000 to U+10FFFF, to zero-based offsets and wraps shifted
 * offsets back into that range.
 */
package apdu.describe;

public final class SupplementaryCodePoints extends CodePointTable
{
    private static final int MIN_SUPPLEMENTARY = 0x10000;

    private static final int CODE_POINT_LIMIT = 0x110000;

    private static final int SUPPLEMENTARY_RANGE = 0x100000;

    @Override
    public int toOffset(int codePoint)
    {
        return codePoint - MIN_SUPPLEMENTARY;
    }

    @Override
    public boolean isSupplementary(int cp)
    {
        // Accepts 0x10000 through 0x10FFFF, because the limit is exclusive.
        if (cp < MIN_SUPPLEMENTARY)
            return false;
        return (cp < CODE_POINT_LIMIT);
    }

    @Override
    public int wrapCodePoint(int cp)
    {
        // Java's % can yield a negative remainder. For example, -1 gives -1, which is raised to
        // 0xFFFFF and then becomes code point 0x10FFFF.
        int idxInRange = cp % SUPPLEMENTARY_RANGE;
        // a negative remainder is moved back into the range
        if (idxInRange < 0)
            idxInRange += SUPPLEMENTARY_RANGE;
        return idxInRange + MIN_SUPPLEMENTARY;
    }

    @Override
    public int getRangeSize()
    {
        return SUPPLEMENTARY_RANGE;
    }
}
