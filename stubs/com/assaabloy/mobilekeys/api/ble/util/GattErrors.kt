// Stand-in for the mobile-keys SDK's GattErrors (com.assaabloy, no registry serves it): names of Android's
// Bluetooth connection states and GATT status codes, for logs.
package com.assaabloy.mobilekeys.api.ble.util

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

object GattErrors {
    @JvmStatic
    fun connectionStateToString(state: Int) = when (state) {
        BluetoothProfile.STATE_DISCONNECTED -> "disconnected"
        BluetoothProfile.STATE_CONNECTING -> "connecting"
        BluetoothProfile.STATE_CONNECTED -> "connected"
        BluetoothProfile.STATE_DISCONNECTING -> "disconnecting"
        else -> "unknown state $state"
    }

    /** The status of a connection change: GATT_SUCCESS or an HCI error code (Bluetooth Core, vol. 1, part F). */
    @JvmStatic
    fun gattConnectionStatusToMessage(status: Int) = when (status) {
        BluetoothGatt.GATT_SUCCESS -> "success"
        0x08 -> "connection timeout"
        0x13 -> "remote user terminated connection"
        0x16 -> "connection terminated by local host"
        0x3E -> "connection failed to be established"
        0x85 -> "GATT error"
        else -> "connection status $status"
    }

    @JvmStatic
    fun gattStatusToMessage(status: Int) = when (status) {
        BluetoothGatt.GATT_SUCCESS -> "success"
        BluetoothGatt.GATT_READ_NOT_PERMITTED -> "read not permitted"
        BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> "write not permitted"
        BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> "insufficient authentication"
        BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> "request not supported"
        BluetoothGatt.GATT_INVALID_OFFSET -> "invalid offset"
        BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> "insufficient encryption"
        BluetoothGatt.GATT_CONNECTION_CONGESTED -> "connection congested"
        BluetoothGatt.GATT_FAILURE -> "failure"
        else -> "GATT status $status"
    }
}
