package apdu.describe;

/** Ends a card operation with an ISO 7816-4 status word, such as 6A81 (function not supported). */
public class StatusWordException extends RuntimeException
{
    private final short reason;

    public StatusWordException(short reason)
    {
        // The mask keeps negative shorts to four hex digits: (short) 0x9000 prints "status 9000".
        super(String.format("status %04X", reason & 0xFFFF));
        this.reason = reason;
    }

    public short getReason()
    {
        return reason;
    }

    /**
     * Unchecked, unlike CardException; it always throws.
     */
    public static void throwIt(short reason)
    {
        throw new StatusWordException(reason);
    }
}
