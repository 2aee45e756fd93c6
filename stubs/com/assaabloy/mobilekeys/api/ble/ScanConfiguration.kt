// Stand-in for the mobile-keys SDK's ScanConfiguration (com.assaabloy, no registry serves it): the Bluetooth
// mode and the lock service codes to look for. A change of mode is told to the mode listener that is set.
package com.assaabloy.mobilekeys.api.ble

import blekeys.ModeEvents.ModeListener
import java.util.UUID

class ScanConfiguration(private var mode: BluetoothMode, private val lockServiceCodes: Map<Int, UUID>) {
    @Volatile
    private var modeListener: ModeListener? = null

    fun bluetoothMode() = mode

    fun lockServiceCodeUuids() = lockServiceCodes

    /** Clears the mode listener. */
    fun clearModeListener() {
        modeListener = null
    }

    /** Sets the listener told of each later change of mode. */
    fun setModeListener(listener: ModeListener) {
        modeListener = listener
    }

    fun setBluetoothMode(newMode: BluetoothMode) {
        val oldMode = mode
        mode = newMode
        modeListener?.onModeChanged(oldMode, newMode)
    }
}
