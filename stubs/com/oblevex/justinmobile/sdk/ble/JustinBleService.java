package com.oblevex.justinmobile.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;

import com.oblevex.justinmobile.obscured.ActionFilters;
import com.oblevex.justinmobile.obscured.HexUtils;

import java.util.List;

/**
 * Stand-in for the JustIN mobile SDK's BLE service (outside code): the GATT link to the lock in
 * range (BleLock, a device stand-in). Link events reach the SDK's commands as the service's
 * com.oblevex.bluetooth broadcasts, lock notifications as hex EXTRA_DATA.
 */
public class JustinBleService {

    private final Context context;
    private final BleLock lock;
    private boolean connected;

    JustinBleService(Context context, BleLock lock) {
        this.context = context;
        this.lock = lock;
    }

    void connect() {
        connected = true;
        broadcast(ActionFilters.ACTION_GATT_CONNECTED, null);
    }

    void disconnect() {
        if (connected) {
            connected = false;
            broadcast(ActionFilters.ACTION_GATT_DISCONNECTED, null);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return connected ? lock.getServices() : null;
    }

    public void enableCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (connected && enabled && characteristic != null) {
            broadcast(ActionFilters.ACTION_GATT_WROTE_DESCRIPTOR, null);
            answer(lock.subscribe(characteristic.getUuid()));
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!connected || characteristic == null) {
            return false;
        }
        final byte[] reply = lock.write(characteristic.getUuid(), characteristic.getValue());
        broadcast(ActionFilters.ACTION_DATA_WRITE_FINISHED, null);
        answer(reply);
        return true;
    }

    private void answer(byte[] notification) {
        if (notification == null) {
            disconnect();
        } else {
            broadcast(ActionFilters.ACTION_DATA_AVAILABLE, HexUtils.toHex(notification));
        }
    }

    private void broadcast(String action, String data) {
        final Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (data != null) {
            intent.putExtra(ActionFilters.EXTRA_DATA, data);
        }
        context.sendBroadcast(intent);
    }
}
