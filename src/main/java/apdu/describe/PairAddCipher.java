/*
 * Shifts each code point forward, within its CodePointTable range, by offset plus key plus the
 * code point's position, and wraps the result around that range.
 */
package apdu.describe;

public class PairAddCipher extends TwoCharCipher
{
    @Override
    public String transformPair(String input, char offset, char key)
    {
        int[] transformed = new int[input.length()];
        CodePointReader cpReader = new CodePointReader(input);
        int pos = 0;
        while (cpReader.hasNext())
        {
            int cp = cpReader.nextCodePoint();
            CodePointTable table = CodePointTable.forCodePoint(cp);
            // With offset 5 and key 2, the shift is 7 at pos 0 and 8 at pos 1.
            int diff = offset + pos + key;
            cp = table.toOffset(cp) + diff;
            int ord = table.wrapCodePoint(cp);
            transformed[pos++] = ord;
        }
        return new String(transformed, 0, pos);
    }
}
