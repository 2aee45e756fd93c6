/*
 * Subclasses Android's BluetoothGattServerCallback to handle connection changes, service
 * registration, characteristic and descriptor reads and writes, write execution and notification
 * delivery. GattErrors turns status and state codes into readable text, and request arguments are
 * packed into Object arrays. The class is open, so a subclass can override single callbacks and
 * call super to keep this handling.
 */
package apdu.describe

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService

import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.common.tools.HexUtils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

// Each callback only checks and gathers its arguments; nothing is sent back.
internal open class GattServerLogger : BluetoothGattServerCallback() {
    /**
     * The !! turns a null result from LoggerFactory into a NullPointerException when the object is
     * constructed.
     */
    private val logger: Logger = LoggerFactory.getLogger(GattServerLogger::class.java)!!

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        // newState goes through connectionStateToString and status through
        // gattConnectionStatusToMessage. Service and notification status use gattStatusToMessage
        // instead.
        arrayOf<Any?>(device.address, GattErrors.connectionStateToString(newState), GattErrors.gattConnectionStatusToMessage(status))
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        GattErrors.gattStatusToMessage(status)
    }

    override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
        arrayOf<Any?>(device, requestId, offset, characteristic)
    }

    override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
                                              preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
        // The written value is turned into hex text, while the descriptor write below keeps the
        // raw array.
        arrayOf<Any?>(device, requestId, characteristic, preparedWrite, responseNeeded, offset, HexUtils.toHex(value))
    }

    override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
        arrayOf<Any?>(device, requestId, offset, descriptor)
    }

    override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
                                          preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
        arrayOf<Any?>(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value)
    }

    override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
        arrayOf<Any?>(device, requestId, execute)
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        GattErrors.gattStatusToMessage(status)
    }
}
