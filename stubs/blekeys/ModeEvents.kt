// Stand-in for blekeys.ModeEvents (a mobile-keys SDK internal, no registry serves it): the listener told of a
// change of Bluetooth mode.
package blekeys

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

class ModeEvents {
    interface ModeListener {
        fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode)
    }
}
