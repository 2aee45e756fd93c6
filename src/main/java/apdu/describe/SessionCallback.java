package apdu.describe;

import org.slf4j.Logger;

/** The host of NFC reader sessions, such as {@link NfcReaderService}. */
public interface SessionCallback extends ApduStatusHandler
{
    Logger logger();

    @Override
    default Logger getLogger()
    {
        return logger();
    }

    String tag();

    /** The state at the start of a series of transactions, or null. */
    Object key();

    /** The state at the end of a series of transactions, or null. */
    Object session();

    void onSessionEvent(HceSession session);
}
