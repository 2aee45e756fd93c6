package apdu.describe;

/** Reads a string's Unicode code points one after another, a surrogate pair as one. */
public class CodePointReader
{
    private final String input;
    /**
     * Counts UTF-16 chars, not code points.
     */
    private int index;

    public CodePointReader(String input)
    {
        this.input = input;
    }

    public boolean hasNext()
    {
        return index < input.length();
    }

    /**
     * Call only while [hasNext]; past the end codePointAt throws IndexOutOfBoundsException.
     */
    public int nextCodePoint()
    {
        int cp = input.codePointAt(index);
        index += Character.charCount(cp);
        return cp;
    }
}
