/*
 * Runs the Bluetooth key roles chosen by the scan configuration's mode: central, peripheral, or
 * both (DUAL). registerMode builds the role controllers, enableMode prepares them, applyMode
 * starts them and stopAndWait shuts them down, so a role must be registered before anything else
 * touches it. In DUAL mode the peripheral role does not start with the central one. Instead, the
 * screen and NFC callbacks start it only while NFC cannot be used, and stop it once NFC can. Both
 * controllers share one ModeHolder.
 */
package apdu.describe

import android.content.Context
import blekeys.ModeEvents.ModeListener
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.BluetoothMode.CENTRAL
import com.assaabloy.mobilekeys.api.ble.BluetoothMode.DUAL
import com.assaabloy.mobilekeys.api.ble.BluetoothMode.PERIPHERAL
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver.ScreenOnOffListener
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import java.util.concurrent.Semaphore

class BleKeyController(
    private val context: Context,
    private val scanConfiguration: ScanConfiguration,
    private val componentRegistry: ComponentRegistry,
    private val mobileKeys: MobileKeys
) : KeyModeListener, ModeListener, ScreenOnOffListener {

    /**
     * A mutable box passed to both controllers so they share one state value, which starts as
     * null.
     */
    data class ModeHolder(var state: ModeState? = null)

    private var modeHolder = ModeHolder()
    /**
     * Set only when a peripheral role is registered while the configuration reports DUAL. Every
     * stopAndWait unregisters it first.
     */
    private var screenReceiver: ScreenOnOffReceiver? = null
    /**
     * These are lateinit and set only by registerMode. Using a role before registering it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var peripheralController: MobileKeyBleController
    private lateinit var centralController: CentralController

    /**
     * Central is paused. In DUAL the peripheral is stopped rather than paused, because the screen
     * and NFC callbacks bring it back with their own prepare and start.
     */
    override fun onStart() {
        if (getBluetoothMode().central) {
            centralController.pause()
        }
        if (getBluetoothMode().peripheral) {
            if (getBluetoothMode() == DUAL) {
                peripheralController.stop()
            } else {
                peripheralController.pause()
            }
        }
    }

    override fun onStop() {
    }

    override fun onScreenOff() {
        if (getBluetoothMode() == DUAL) {
            val isRunning = peripheralController.isRunning()
            // The peripheral starts when HCE and the NFC predicate are on but NFC is not allowed
            // with the screen off, so BLE covers that gap. It is prepared again first because
            // onScreenOn stops it.
            if (!isRunning && NfcSupportHelper.isNfcHceEnabled(
                    context
                ) && isNfcPredicateEnabled() && !canAttemptNfcWithScreenOff()
            ) {
                peripheralController.prepare(context, scanConfiguration)
                peripheralController.start()
            }
        }
    }

    /**
     * When the screen is on and NFC is usable, the peripheral role is stopped, since in DUAL it
     * runs only as a fallback to NFC.
     */
    override fun onScreenOn() {
        if (getBluetoothMode() == DUAL && NfcSupportHelper.isNfcHceEnabled(
                context
            ) && isNfcPredicateEnabled()
        ) {
            peripheralController.stop()
        }
    }

    override fun onDualModeNfcRefresh() {
        if (getBluetoothMode() == DUAL) {
            if (peripheralController.isRunning()) {
                peripheralController.stop()
            }
        }
    }

    override fun onScanStopped() {
    }

    override fun onNfcChanged() {
        if (getBluetoothMode() == DUAL) {
            val isRunning = peripheralController.isRunning()
            if (!isRunning) {
                // && binds tighter than ||, so this starts the peripheral when HCE is off, or the
                // predicate is off, or screen-off NFC is barred and the screen is off. Example:
                // with HCE on, predicate on, screen-off NFC barred and the screen off, the result
                // is true.
                if (!NfcSupportHelper.isNfcHceEnabled(context) || !isNfcPredicateEnabled() || !canAttemptNfcWithScreenOff() && !ScreenState.isScreenOn(
                        context
                    )
                ) {
                    peripheralController.prepare(context, scanConfiguration)
                    peripheralController.start()
                }
            }
        }
    }

    override fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        if (oldMode != newMode) {
            // Going from CENTRAL to DUAL leaves the running central role alone and only adds the
            // peripheral controller, plus the screen receiver if the configuration already reports
            // DUAL.
            if (oldMode == CENTRAL && newMode == DUAL) {
                registerMode(PERIPHERAL)
                componentRegistry.register(ConnectionListener(this))
            } else {
                if (oldMode == DUAL && newMode == CENTRAL) {
                    // Going from DUAL to CENTRAL shuts down only the peripheral role and keeps
                    // this object as mode listener, because central stays up.
                    stopAndWait(PERIPHERAL, false)
                } else {
                    // Any other change tears down the old roles, then registers, prepares and
                    // starts those of the current mode.
                    stopAndWait(oldMode)
                    reapplyMode()
                    refreshMode()
                }
            }
        }
    }

    fun enableMode(bluetoothMode: BluetoothMode) {
        if (bluetoothMode.central) {
            centralController.prepare(
                context,
                scanConfiguration,
            )
        }
        if (bluetoothMode.peripheral) {
            // In DUAL the peripheral is not prepared here; onScreenOff and onNfcChanged prepare it
            // right before starting it.
            if (bluetoothMode == PERIPHERAL) {
                peripheralController.prepare(context, scanConfiguration)
            }
        }
    }

    /**
     * The default arguments are evaluated on each call, so the mode is read from the configuration
     * at call time.
     */
    fun stopAndWait(
        bluetoothMode: BluetoothMode = getBluetoothMode(),
        disableMode: Boolean = true,
        onDone: (() -> Unit)? = null
    ) {
        screenReceiver?.unRegister()
        if (disableMode) {
            scanConfiguration.clearModeListener()
        }
        // One permit per active role; each role gives it back once it has shut down.
        var count = 0
        if (bluetoothMode.peripheral) count++
        if (bluetoothMode.central) count++
        val semaphore = Semaphore(count)
        if (bluetoothMode.peripheral) {
            // Each acquire takes one permit before its shutdown, so all permits are held once
            // every role has been asked to stop. For example, a mode with both roles gives count
            // 2, and both permits are taken.
            semaphore.acquire()
            peripheralController.shutdown(ReleaseSemaphoreLambda(semaphore))
        }
        if (bluetoothMode.central) {
            semaphore.acquire()
            centralController.shutdown(ReleaseSemaphoreLambda(semaphore))
        }
        onDone?.let {
            // onDone is not run here; it is posted to the main thread with the semaphore and the
            // permit count.
            MainThreadPoster.post(SemaphoreTask(this@BleKeyController, semaphore, count, it))
        }
    }

    fun registerMode(bluetoothMode: BluetoothMode) {
        if (bluetoothMode.central) {
            // Each call builds fresh controllers that replace the old ones, and the shared
            // modeHolder goes into both.
            centralController = createCentralController(componentRegistry, mobileKeys)
        }
        if (bluetoothMode.peripheral) {
            peripheralController = createMobileKeyBleController(componentRegistry, mobileKeys)
            // The screen receiver depends on the configuration's current mode, not on the
            // argument.
            if (getBluetoothMode() == DUAL) {
                val receiver = ScreenOnOffReceiver(this, context)
                receiver.register()
                screenReceiver = receiver
            }
        }
    }

    fun applyMode(bluetoothMode: BluetoothMode = getBluetoothMode(), enableMode: Boolean = true) {
        if (enableMode) {
            scanConfiguration.setModeListener(this)
        }
        // Only one role starts here: central whenever the mode has it. So in DUAL the peripheral
        // is left to the screen and NFC callbacks.
        if (bluetoothMode.central) {
            centralController.start()
        } else {
            peripheralController.start()
        }
    }

    fun refreshMode() {
        val bluetoothMode = getBluetoothMode()
        applyMode(bluetoothMode, true)
    }

    fun reapplyMode() {
        // Registers and then prepares the roles, reading the mode from the configuration again
        // before preparing.
        val oldMode = getBluetoothMode()
        registerMode(oldMode)
        val newMode = getBluetoothMode()
        enableMode(newMode)
    }

    private fun getBluetoothMode(): BluetoothMode {
        return scanConfiguration.bluetoothMode()
    }

    fun getNfcParameters(): NfcParameters {
        // Reads from the MobileKeysApi singleton, not from the injected mobileKeys.
        return MobileKeysApi.getInstance().readerConnectionController.nfcParameters
    }

    private fun isNfcPredicateEnabled(): Boolean {
        return getNfcParameters().attemptNfcPredicate().attemptNfc()
    }

    private fun canAttemptNfcWithScreenOff(): Boolean {
        return getNfcParameters().attemptNfcWithScreenOff()
    }

    fun createCentralController(
        componentRegistry: ComponentRegistry,
        mobileKeys: MobileKeys
    ): CentralController {
        // This controller becomes the central role's key mode listener. The callbacks, semaphore,
        // flag and key accessor are new for each call, and only modeHolder is shared.
        val onKeyModeListener = this
        val scanCallbacks = ScanCallbacks()
        val saveKeysSemaphore = SaveKeysSemaphore()
        val isInProgress = FlagStore(false)
        val keysAccessor = KeysAccessor(mobileKeys)
        return CentralController(
            componentRegistry,
            onKeyModeListener,
            scanCallbacks,
            saveKeysSemaphore,
            isInProgress,
            keysAccessor,
            modeHolder
        )
    }

    fun createMobileKeyBleController(
        componentRegistry: ComponentRegistry,
        mobileKeys: MobileKeys
    ): MobileKeyBleController {
        // As in the central factory, the id generator, flag and key accessor are new for each
        // call, and only modeHolder is shared.
        val mobileKeyServiceCallbackIdGenerator = CallbackIdGenerator()
        val isInProgress = FlagStore(false)
        val keysAccessor = KeysAccessor(mobileKeys)
        return MobileKeyBleController(
            componentRegistry,
            mobileKeyServiceCallbackIdGenerator,
            isInProgress,
            keysAccessor,
            modeHolder
        )
    }
}
