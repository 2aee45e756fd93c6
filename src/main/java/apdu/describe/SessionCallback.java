package apdu.describe;

import org.slf4j.Logger;

/** The host of NFC reader sessions, such as {@link NfcReaderService}. */
public interface SessionCallback extends ApduStatusHandler
{
    Logger logger();

    /**
     * Routes getLogger to [logger], so implementers supply only one.
     */
    @Override
    default Logger getLogger()
    {
        return logger();
    }

    String tag();

    /** The state at the start of a series of transactions, or null. */
    Object startState();

    /** The state at the end of a series of transactions, or null. */
    Object endState();

    void onSessionEvent(HceSession session);
}
