/*
 * Forwards Bluetooth mode changes and timeouts to at most one listener. setListener replaces any
 * earlier listener, and when no listener is set, both dispatch methods do nothing.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

open class BluetoothModeNotifier {
    interface BluetoothModeListener {
        fun onBluetoothModeChanged(oldMode: BluetoothMode?, newMode: BluetoothMode?)

        fun onTimeout()
    }

    private var listener: BluetoothModeListener? = null


    /**
     * Takes non-null modes even though the listener interface accepts nulls.
     */
    fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        val listener = this.listener
        if (listener != null) {
            listener.onBluetoothModeChanged(oldMode, newMode)
        }
    }

    fun dispatchTimeout() {
        val listener = this.listener
        if (listener != null) {
            listener.onTimeout()
        }
    }

    fun setListener(listener: BluetoothModeListener) {
        this.listener = listener
    }

    fun clearListener() {
        listener = null
    }
}
