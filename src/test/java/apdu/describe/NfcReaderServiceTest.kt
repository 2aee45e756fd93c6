/*
 * Robolectric tests of NfcReaderService. setUp initialises MobileKeysApi with an event sink and
 * NFC parameters of two transactions a series, a 2000 ms back-off and a 500 ms timeout. Each test
 * feeds SELECT and READ BINARY commands through processCommandApdu. The tests expect the reader
 * session to answer 9000 to the applet SELECT and 6D00 to READ BINARY, and ApduState to read
 * SUCCEEDED or FAILED after each. A series ends after two transactions or a lost link. The lease
 * is then held back for the back-off, during which processCommandApdu returns null. Time moves
 * only when the main looper is idled, which the @After step also does.
 */
package apdu.describe

import android.content.pm.PackageManager
import android.nfc.cardemulation.HostApduService
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.util.SeosConstants
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NfcReaderServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val selectSeos = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes()
    private val readBinary = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x10)
    private val ok = byteArrayOf(0x90.toByte(), 0x00)
    /**
     * Every event the sink receives; a completed HCE session is expected to add a single SIMPLE
     * event.
     */
    val events = mutableListOf<Event>()

    /**
     * Only recordEvent keeps anything; the other sink calls are ignored.
     */
    private val sink = object : EventSink {
        override fun recordType(type: Event.EventType) {}
        override fun recordName(name: String) {}
        override fun recordCount(key: String, count: Int) {}
        override fun recordEvent(event: Event) { events.add(event) }
        override fun flush() {}
    }

    /** Two transactions a series, 2 s back-off, 500 ms timeout. */
    private fun setUp(personalized: Boolean = true, attempt: Boolean = true, hce: Boolean = true, screenOff: Boolean = false) {
        // personalized goes to the endpoint, attempt to the NFC attempt lambda, hce to the package
        // manager feature, and screenOff to NfcParameters.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, hce)
        MobileKeysApi.getInstance().initialize(
            MobileKeysImpl(EndpointInfo(personalized, null), listOf(MobileKey("room 12")), sink),
            ReaderConnectionController(
                NfcParameters({ attempt }, screenOff, 2, 2000, 500),
                ScanConfiguration(BluetoothMode.PERIPHERAL, emptyMap())
            )
        )
    }

    private fun service() = Robolectric.buildService(NfcReaderService::class.java).create().get()

    /** The service, keeping the state each new reader session leaves it in. */
    class OpeningsService : NfcReaderService() {
        val openings = mutableListOf<Any?>()

        // The super call runs first, so the state is read just after the session is opened. In the
        // first test this gives STARTED for the first session and FAILED, left by READ BINARY, for
        // the second.
        override fun createReaderSession() = super.createReaderSession().also { openings.add(ApduState.forService(this).value) }
    }

    /**
     * idleFor advances the main looper's clock and runs whatever falls due, which is how timeouts
     * and back-offs elapse here.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @After
    fun endSeries() = idle(5000) // lets a series end, so that the next test starts counting afresh

    @Test
    fun answersThroughItsReaderSessionWithTimeoutAndBackOff() {
        setUp()
        val service = Robolectric.buildService(OpeningsService::class.java).create().get()
        val state = ApduState.forService(service)
        assertArrayEquals(ok, service.processCommandApdu(selectSeos, null))
        assertEquals(NfcSessionInfo.SUCCEEDED, state.value)
        // READ BINARY is answered with 6D00, and the state turns to FAILED.
        assertArrayEquals(byteArrayOf(0x6D, 0x00), service.processCommandApdu(readBinary, null))
        assertEquals(NfcSessionInfo.FAILED, state.value)
        idle(500) // reader idle past the timeout: the first transaction ends
        assertArrayEquals(ok, service.processCommandApdu(selectSeos, null)) // second transaction
        idle(500) // series complete: its HCE session ends, the lease is held back for the back-off
        assertEquals(listOf(NfcSessionInfo.STARTED, NfcSessionInfo.FAILED), service.openings)
        assertEquals(NfcSessionInfo.ENDED, state.value)
        // One SIMPLE event is recorded for the completed HCE session.
        assertEquals(listOf(Event.EventType.SIMPLE), events.map { it.type })
        // Within the 2000 ms back-off, a new SELECT gets no answer.
        assertNull(service.processCommandApdu(selectSeos, null))
        // Exactly the back-off later, the lease can be taken again.
        idle(2000)
        assertArrayEquals(ok, service.processCommandApdu(selectSeos, null))
    }

    @Test
    fun afterTheLinkIsLostTheSeriesEndsAndTheRestOfTheBackOffIsKept() {
        setUp()
        val service = service()
        assertArrayEquals(ok, service.processCommandApdu(selectSeos, null))
        // A lost link ends the series at once, without waiting for a second transaction.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        // Long enough for the series to be seen as ended, yet still inside the back-off.
        idle(750)
        assertEquals(NfcSessionInfo.LINK_LOST, ApduState.forService(service).value)
        assertEquals(listOf(Event.EventType.SIMPLE), events.map { it.type }) // the HCE session completed
        assertNull(service.processCommandApdu(selectSeos, null)) // 2000 - 750 ms still held back
        idle(1250)
        assertArrayEquals(ok, service.processCommandApdu(selectSeos, null))
    }

    @Test
    fun trafficIsRejectedUnlessKeysAndNfcAllowIt() {
        // Each case re-initialises the API and builds a new service. An unpersonalised endpoint,
        // an attempt lambda answering false, or missing HCE with the screen-off flag false all
        // give null.
        setUp(personalized = false)
        assertNull(service().processCommandApdu(selectSeos, null))
        setUp(attempt = false)
        assertNull(service().processCommandApdu(selectSeos, null))
        setUp(hce = false, screenOff = false)
        assertNull(service().processCommandApdu(selectSeos, null))
        // Without HCE, the service still answers once the screen-off flag is set.
        setUp(hce = false, screenOff = true)
        val service = service()
        assertArrayEquals(ok, service.processCommandApdu(selectSeos, null))
        // another service while the first holds the lease
        assertNull(service().processCommandApdu(selectSeos, null))
    }
}
