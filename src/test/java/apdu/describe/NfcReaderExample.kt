package apdu.describe

import android.content.pm.PackageManager
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.util.SeosConstants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library's example (README): initialises the mobile keys with a key and the reader settings, hands
 * the NFC service a reader's SELECT of the applet and a READ BINARY, and prints each answer with
 * ApduDescriber's description of the command and of the answer.
 */
@RunWith(RobolectricTestRunner::class)
class NfcReaderExample {

    @Test
    fun run() {
        // a phone that can emulate an NFC card
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        // The keys and reader settings are set up before the service is built and handed commands.
        MobileKeysApi.getInstance().initialize(
            MobileKeysImpl(EndpointInfo(true, null), listOf(MobileKey("room 101"))),
            ReaderConnectionController(
                // NFC always tried, not with the screen off; two transactions a series, 2 s back-off, 500 ms timeout
                NfcParameters({ true }, false, 2, 2000, 500),
                ScanConfiguration(BluetoothMode.PERIPHERAL, emptyMap())
            )
        )
        val service = Robolectric.buildService(NfcReaderService::class.java).create().get()
        val commands = listOf(
            "SELECT of the applet" to SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes(),
            "READ BINARY" to byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x10)
        )
        for ((name, command) in commands) {
            // The service answers null when it does not take a command, which is printed as "no
            // answer".
            val answer = service.processCommandApdu(command, null)
            println("$name ${HexUtils.toHex(command)} [${ApduDescriber.decodeCommand(command)}] -> "
                    + if (answer == null) "no answer" else "${HexUtils.toHex(answer)} [${ApduDescriber.decodeResult(answer)}]")
        }
    }
}
