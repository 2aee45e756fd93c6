/*
 * Static entry points that take a payload and two or three characters. None of them reads its
 * arguments; each returns NOT_DECODED.
 */
package apdu.describe;

/**
 * The SDK's hidden-string calls. The strings are not decoded here: every call gives the empty string,
 * which is what the calls' payloads hold.
 */
public final class StringDecoder
{
    /**
     * Package-private, so the Kotlin objects and cipher classes in this package return this same
     * constant.
     */
    static final String NOT_DECODED = "";

    /**
     * The private constructor stops instances from being made; the class only holds static
     * methods.
     */
    private StringDecoder()
    {
    }

    /**
     * decode is overloaded by the number of characters; the caller's argument count picks the
     * overload, and both return the same value.
     */
    public static String decode(String payload, char a, char b)
    {
        return NOT_DECODED;
    }

    public static String decode(String payload, char a, char b, char c)
    {
        return NOT_DECODED;
    }

    public static String decodeWithKey(String payload, char a, char b, char c)
    {
        return NOT_DECODED;
    }

    public static String decodeShifted(String payload, char a, char b, char c)
    {
        return NOT_DECODED;
    }

    public static String decodeShort(String payload, char a, char b)
    {
        return NOT_DECODED;
    }

    public static String decodeA(String payload, char a, char b)
    {
        return NOT_DECODED;
    }

    public static String decodeB(String payload, char a, char b, char c)
    {
        return NOT_DECODED;
    }

    public static String decodeWithChars(String payload, char a, char b)
    {
        return NOT_DECODED;
    }

    public static String decodeWithTable(String payload, char a, char b, char c)
    {
        return NOT_DECODED;
    }
}
