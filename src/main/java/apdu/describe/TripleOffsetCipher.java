/*
 * Shifts each code point forward, within its CodePointTable range, by three times the key plus the
 * code point's position, and wraps the result inside that range.
 */
package apdu.describe;

public class TripleOffsetCipher extends OneCharCipher
{
    @Override
    public String transform(String input, char key)
    {
        int[] transformed = new int[input.length()];
        CodePointReader cpReader = new CodePointReader(input);
        int pos = 0;
        while (cpReader.hasNext())
        {
            int cp = cpReader.nextCodePoint();
            CodePointTable table = CodePointTable.forCodePoint(cp);
            // With key 4 at pos 1, the shift is 4+4+4+1 = 13.
            int diff = key + key + key + pos;
            cp = table.toOffset(cp) + diff;
            int ord = table.wrapCodePoint(cp);
            transformed[pos++] = ord;
        }
        return new String(transformed, 0, pos);
    }
}
