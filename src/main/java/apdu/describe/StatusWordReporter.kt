package apdu.describe

import com.assaabloy.seos.access.apdu.StatusWord

internal class StatusWordReporter(
        private val session: ReaderSessionImpl
) : (StatusWord) -> Unit? {
    override fun invoke(statusWord: StatusWord): Unit? {
        return session.logger.handleStatus(statusWord)?.let { result ->
            session.logger.apduState.update(result)
        }
    }
}
