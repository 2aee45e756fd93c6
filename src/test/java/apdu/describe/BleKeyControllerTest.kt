/*
 * Robolectric tests of how BleKeyController runs its Bluetooth roles. start() initialises
 * MobileKeysApi with one key and a ScanConfiguration in the given mode, then builds the controller
 * and applies the mode. The tests then fetch the roles from ComponentRegistry by class name, so
 * each lookup returns whichever MobileKeyBleController or CentralController was registered last.
 * The tests drive the controller through setBluetoothMode, NFC state, screen and Bluetooth
 * broadcasts, onStart and stopAndWait. Broadcasts and the stop callback arrive through the main
 * looper, so their effects show only after it is idled. The last test runs BleScanningService
 * itself through an early self-stop and a second start.
 */
package apdu.describe

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleKeyControllerTest {
    /**
     * An empty subclass of BleScanningService that Robolectric builds in the last test; it adds no
     * behaviour.
     */
    class ScanService : BleScanningService()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A personalised endpoint with no date and a single key, shared by every test; only the
     * Bluetooth mode differs between starts.
     */
    private val keys = MobileKeysImpl(EndpointInfo(true, null), listOf(MobileKey("room 12")))
    /**
     * Set by start(); the tests later call setBluetoothMode on this same object and expect the
     * controller to follow each change.
     */
    private lateinit var scanConfiguration: ScanConfiguration
    private lateinit var controller: BleKeyController

    private fun start(mode: BluetoothMode) {
        // Service code 0x1234 maps to a fresh random UUID; the peripheral test expects exactly
        // [0x1234] to reach connectionParams.lockServiceCodes.
        scanConfiguration = ScanConfiguration(mode, mapOf(0x1234 to UUID.randomUUID()))
        // The API is initialised before the controller is built, with NFC parameters whose attempt
        // lambda always answers true.
        MobileKeysApi.getInstance().initialize(
            keys, ReaderConnectionController(NfcParameters({ true }, false, 1, 0, 0), scanConfiguration)
        )
        // The controller gets a new ComponentRegistry instance, while peripheral() and central()
        // read through the static ComponentRegistry.lookup.
        controller = BleKeyController(app, scanConfiguration, ComponentRegistry(), keys)
        // as BleScanningService starts its scanner
        controller.reapplyMode()
        // After both calls, the tests expect each role of the chosen mode to be registered and
        // findable by class name.
        controller.refreshMode()
    }

    /**
     * Each call looks the role up again, so after a mode change it can return a different
     * instance; switchesBetweenModes relies on this to tell the dual and the lone peripheral
     * apart.
     */
    private fun peripheral() = ComponentRegistry.lookup(MobileKeyBleController::class.java.name) as MobileKeyBleController
    private fun central() = ComponentRegistry.lookup(CentralController::class.java.name) as CentralController
    /**
     * Registered receivers run only when the main looper handles the queued broadcast, so the
     * looper is idled right after sending.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every test starts with host card emulation reported as present on the package manager.
     */
    @Before
    fun nfcAvailable() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
    }

    /**
     * Peripheral mode is expected to bring up the advertiser, HCE session and state, and to
     * register a BluetoothStateChangeReceiver; a STATE_OFF broadcast then stops the peripheral.
     */
    @Test
    fun peripheralModeStartsThePeripheralThroughItsStartupTask() {
        start(BluetoothMode.PERIPHERAL)
        val peripheral = peripheral()
        assertTrue(peripheral.isRunning())
        assertTrue(peripheral.started)
        assertEquals(listOf(0x1234), peripheral.connectionParams.lockServiceCodes)
        assertNotNull(peripheral.state)
        assertNotNull(peripheral.hceSession)
        assertTrue(peripheral.advertiser!!.advertising)
        // The receiver is matched by type among all receivers registered on the application.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is BluetoothStateChangeReceiver })
        // Bluetooth switched off: the peripheral stops
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertFalse(peripheral.isRunning())
        assertFalse(peripheral.started)
    }

    /**
     * Steps through peripheral, central, dual, central and peripheral in turn; each
     * setBluetoothMode is expected to take effect without idling the looper.
     */
    @Test
    fun switchesBetweenModes() {
        start(BluetoothMode.PERIPHERAL)
        val peripheral = peripheral()
        scanConfiguration.setBluetoothMode(BluetoothMode.CENTRAL)
        assertFalse(peripheral.isRunning())
        val central = central()
        assertTrue(central.isRunning())
        // central to dual: the peripheral role joins, and waits for the screen
        scanConfiguration.setBluetoothMode(BluetoothMode.DUAL)
        // In dual mode, a ConnectionListener bound to this very controller is registered as well.
        assertTrue(ComponentRegistry.lookup(ConnectionListener::class.java.name).let { (it as ConnectionListener).controller === controller })
        val dualPeripheral = peripheral()
        assertFalse(dualPeripheral.isRunning())
        assertTrue(central.isRunning())
        // dual back to central: only the peripheral role is shut down
        scanConfiguration.setBluetoothMode(BluetoothMode.CENTRAL)
        assertTrue(central.isRunning())
        assertFalse(dualPeripheral.isRunning())
        // then peripheral, its screen receiver gone with dual; a stop calls back once it is down
        scanConfiguration.setBluetoothMode(BluetoothMode.PERIPHERAL)
        val lonePeripheral = peripheral()
        assertTrue(lonePeripheral.isRunning())
        var done = false
        // The callback is posted rather than called directly, so done turns true only after the
        // main looper is idled.
        controller.stopAndWait { done = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done)
        assertFalse(lonePeripheral.isRunning())
    }

    /**
     * In dual mode the central always runs, and the peripheral runs only while NFC is unavailable
     * or the screen is off; onStart then stops both roles.
     */
    @Test
    fun dualModeRunsThePeripheralWhileTheScreenIsOffAndPausesForAKeyOperation() {
        start(BluetoothMode.DUAL)
        val central = central()
        val peripheral = peripheral()
        assertTrue(central.isRunning())
        assertFalse(peripheral.isRunning())
        // NFC off: the peripheral stands in for it
        controller.onNfcChanged()
        assertTrue(peripheral.isRunning())
        broadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(peripheral.isRunning()) // stays while NFC is off
        // The adapter is switched on without telling the controller; the SCREEN_ON that follows is
        // what makes the peripheral stop.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        broadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertFalse(peripheral.isRunning())
        // With NFC on, screen off and screen on alone start and stop the peripheral.
        broadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertTrue(peripheral.isRunning())
        broadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertFalse(peripheral.isRunning())
        broadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The screen is off here, so the peripheral is running when onStart is called; both roles
        // are expected to stop.
        controller.onStart()
        assertFalse(central.isRunning())
        assertFalse(peripheral.isRunning())
    }

    /**
     * The central stops at once, but the callback waits for the main looper; stopAndWait also
     * drops the mode listener, so a later setBluetoothMode has no effect.
     */
    @Test
    fun stopAndWaitCallsBackOnceEveryRoleHasShutDown() {
        start(BluetoothMode.DUAL)
        var done = false
        controller.stopAndWait { done = true }
        assertFalse(central().isRunning())
        assertFalse(done) // on the main thread, later
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done)
        // the mode listener is gone: a later change of mode starts nothing
        scanConfiguration.setBluetoothMode(BluetoothMode.CENTRAL)
        assertFalse(central().isRunning())
    }

    /**
     * The first start stops the service for lack of Bluetooth permissions. Once the permissions,
     * the LE feature and a central-mode configuration are in place, a second start is expected to
     * run the central.
     */
    @Test
    fun scanningServiceStartedAgainAfterAnEarlyStopScans() {
        val service = Robolectric.buildService(ScanService::class.java).create().get()
        service.onStartCommand(null, 0, 1) // no Bluetooth permission yet: the service stops itself
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        MobileKeysApi.getInstance().initialize(keys, ReaderConnectionController(
            NfcParameters({ true }, false, 1, 0, 0), ScanConfiguration(BluetoothMode.CENTRAL, emptyMap())))
        // the service looks its registry up by a hidden name, which answers "" here; no central of an earlier case
        @Suppress("UNCHECKED_CAST")
        val components = ComponentRegistry::class.java.getDeclaredField("components")
            .apply { isAccessible = true }.get(null) as MutableMap<String, Any>
        components[""] = ComponentRegistry()
        // Removing any central left by an earlier test means the lookup below can only find one
        // the service created.
        components.remove(CentralController::class.java.name)
        // Start id 2 marks a second start of the same service instance.
        service.onStartCommand(null, 0, 2)
        assertTrue(central().isRunning())
    }
}
