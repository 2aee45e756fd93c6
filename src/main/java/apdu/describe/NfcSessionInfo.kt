package apdu.describe

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.cardemulation.HostApduService
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType

/** The states an NFC reader session reports to its [ApduState]. */
enum class NfcSessionInfo { STARTED, SUCCEEDED, FAILED, LINK_LOST, DESELECTED, ENDED }

/** The device can emulate a card for NFC readers. */
fun isNfcSupported(context: Context) =
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)

/** The state at the start of a series of transactions. */
fun initialState() = NfcSessionInfo.STARTED

/** The state once the reader link ended, for a [HostApduService] deactivation reason. */
fun Int.forDeactivation() = when (this) {
    // Link loss and deselection have their own states; every other reason ends as ENDED.
    HostApduService.DEACTIVATION_LINK_LOSS -> NfcSessionInfo.LINK_LOST
    HostApduService.DEACTIVATION_DESELECTED -> NfcSessionInfo.DESELECTED
    else -> NfcSessionInfo.ENDED
}

/** The state an answer leaves an NFC session in; none while more data is to come. */
fun ReaderConnectionInfoType.forConnectionType() = when (this) {
    // The when has no else, so a new ReaderConnectionInfoType will not compile until it is mapped
    // here.
    ReaderConnectionInfoType.SUCCESS -> NfcSessionInfo.SUCCEEDED
    // Null means there is no state to report while more data is to come.
    ReaderConnectionInfoType.PENDING -> null
    ReaderConnectionInfoType.FAILURE -> NfcSessionInfo.FAILED
}
