/*
 * A contract for an object hosting an APDU session, exposing its logger, key, APDU state, session
 * and id; handleStatus returns null unless overridden.
 */
package apdu.describe

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface SessionHost {
    val logger: Logger
    val key: Any?
    val apduState: ApduState?
    val session: Any?

    fun onSessionEvent(hceSession: HceSession)

    fun handleStatus(statusWord: StatusWord): Any? {
        return null
    }

    val sessionId: String
}
