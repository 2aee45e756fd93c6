package apdu.describe;

/** A card operation refused, with its reason code (Java Card style). */
public class CardException extends Exception
{
    /** The value given is not allowed. */
    public static final short ILLEGAL_VALUE = 1;

    /**
     * The reason code, such as [ILLEGAL_VALUE]; the message carries it too.
     */
    private final short reason;

    public CardException(short reason)
    {
        super("reason " + reason);
        this.reason = reason;
    }

    public short getReason()
    {
        return reason;
    }

    /**
     * Always throws; it never returns normally.
     */
    public static void throwIt(short reason) throws CardException
    {
        throw new CardException(reason);
    }
}
