package apdu.describe

import com.assaabloy.mobilekeys.api.MobileKeys
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean

// The parts the Bluetooth role controllers are built from (see BleKeyController).

/** The Bluetooth mode a controller is in, shared through [BleKeyController.ModeHolder]. */
class ModeState

/** The central role's scan callbacks. */
class ScanCallbacks

/** Guards the saving of keys that the central role receives. */
class SaveKeysSemaphore : Semaphore(1)

/** A flag such as "in progress". */
class FlagStore(value: Boolean) : AtomicBoolean(value)

/** Numbers the callbacks of the peripheral role's service. */
class CallbackIdGenerator

/** Opens the mobile keys for the Bluetooth roles. */
class KeysAccessor(val mobileKeys: MobileKeys) {
    /**
     * Empty until [initialize] runs; volatile, so a list set on one thread is seen on others.
     */
    @Volatile
    var keys = emptyList<com.assaabloy.mobilekeys.api.MobileKey>()
        private set

    /**
     * Replaces [keys] with what the mobile keys list now; call it again to refresh.
     */
    fun initialize() {
        keys = mobileKeys.listMobileKeys()
    }
}

/** The central role's connections reach the key controller through this component. */
class ConnectionListener(val controller: BleKeyController)
