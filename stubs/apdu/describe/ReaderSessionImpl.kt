// Stand-in for the mobile-keys SDK's reader session, device-side: the Seos applet that answers an NFC reader
// with the phone's keys is not rebuilt. Here it answers SELECT of the Seos applet (9000 when the phone has
// keys, 6985 when it has none, 6A82 for another AID) and any other instruction with 6D00 (ISO 7816-4, 5.6),
// and reports each status word to its handler. A SessionCallback handler is told of the series' start when the
// session opens and of its end when it closes.
package apdu.describe

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants

internal class ReaderSessionImpl(private val keys: MobileKeys, val handler: ApduStatusHandler) : ReaderSession {
    private val reportStatus = StatusWordReporter(this)

    @Volatile
    private var closed = false

    init {
        (handler as? SessionCallback)?.let { callback -> callback.startState()?.let { callback.apduState.update(it) } }
    }

    override fun process(command: ApduCommand): ApduResult {
        check(!closed) { "reader session closed" }
        val status = when {
            command.header[1] != 0xA4.toByte() || command.header[2] != 0x04.toByte() -> 0x6D00
            !command.data.contentEquals(SeosConstants.getSeosAppletAid()) -> 0x6A82
            keys.listMobileKeys().isEmpty() -> 0x6985
            else -> 0x9000
        }
        reportStatus(StatusWord(status))
        return ApduResult(byteArrayOf((status shr 8).toByte(), status.toByte()))
    }

    override fun close() {
        closed = true
        (handler as? SessionCallback)?.let { callback ->
            callback.endState()?.let { callback.apduState.update(it) }
            callback.onSessionEvent(HceSession((keys as? ConnectionSettings)?.eventSink()))
        }
    }
}
