/*
 * Passes a status word to the session's handler and updates the handler's apduState with the
 * result. It returns null when the handler returns null and skips the update in that case.
 */
package apdu.describe

import com.assaabloy.seos.access.apdu.StatusWord

internal class StatusWordReporter(
        private val session: ReaderSessionImpl
) : (StatusWord) -> Unit? {
    override fun invoke(statusWord: StatusWord): Unit? {
        return session.handler.handleStatus(statusWord)?.let { result ->
            session.handler.apduState.update(result)
        }
    }
}
