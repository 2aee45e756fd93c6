package apdu.describe;

import com.assaabloy.seos.access.apdu.StatusWord;
import org.slf4j.Logger;

/** Told the status word of each answer a reader session gives; what it makes of it goes to its {@link ApduState}. */
public interface ApduStatusHandler
{
    Logger getLogger();

    /**
     * Receives what [handleStatus] makes of each status word.
     */
    ApduState getApduState();

    /** The state the status leaves the session in, or null for none. */
    Object handleStatus(StatusWord status);
}
