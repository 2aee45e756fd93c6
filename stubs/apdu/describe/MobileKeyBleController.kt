// Stand-in for the mobile-keys SDK's peripheral role (the phone serving lock readers over Bluetooth, used
// beside NFC), device-side: see BleRoleController. Starting it runs BleStartupTask; its session, advertiser
// and key-session state are plain stand-ins too.
package apdu.describe

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver

class MobileKeyBleController(
    componentRegistry: ComponentRegistry,
    val callbackIds: CallbackIdGenerator,
    val isInProgress: FlagStore,
    val keysAccessor: KeysAccessor,
    val modeHolder: BleKeyController.ModeHolder
) : BleRoleController(componentRegistry), BluetoothStateChangeReceiver.Listener {
    val syncTime = SystemTime.currentTime()
    val sessionManager = SessionManager()
    var started = false
    lateinit var connectionParams: BleConnectionParams
    var state: ControllerState? = null
    var connectionSettings: ConnectionSettings? = keysAccessor.mobileKeys as? ConnectionSettings
    var hceSession: HceSession? = null
    var session: PeripheralSession? = null
    var advertiser: BleAdvertiser? = null
    var receiver: BluetoothStateChangeReceiver? = null

    override fun start() {
        if (isRunning()) return
        super.start()
        BleStartupTask(this, context ?: throw IllegalStateException("not prepared"), scanConfig).run()
    }

    override fun stop() {
        super.stop()
        receiver?.let { context?.unregisterReceiver(it) }
        resetState()
    }

    fun resetState() {
        session?.stop()
        advertiser?.stop()
        hceSession?.complete()
        started = false
        state = null
        session = null
        advertiser = null
        receiver = null
        hceSession = null
    }

    override fun onBluetoothStateChanged(enabled: Boolean) {
        if (!enabled) stop()
    }

    /** The peripheral's session with lock readers. */
    class PeripheralSession(val params: BleConnectionParams, val controller: MobileKeyBleController) {
        fun start() {
            controller.started = true
        }

        fun stop() {
            controller.started = false
        }
    }

    class SessionManager {
        fun openSession(params: BleConnectionParams, context: Context, controller: MobileKeyBleController, syncTime: Long) =
            PeripheralSession(params, controller)
    }
}

/** The key-session state of a peripheral: its connection settings and the time the keys were synchronised. */
class ControllerState(val params: BleConnectionParams, val syncTime: Long)

object KeysController {
    fun createSession(context: Context, params: BleConnectionParams, syncTime: Long, controller: MobileKeyBleController) =
        ControllerState(params, syncTime)
}

/** The peripheral's Bluetooth advertisement. */
class BleAdvertiser(val context: Context, val controller: MobileKeyBleController) {
    var advertising = false
        private set

    fun start() {
        advertising = true
    }

    fun stop() {
        advertising = false
    }
}
