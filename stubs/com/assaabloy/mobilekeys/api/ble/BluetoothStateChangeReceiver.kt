// Stand-in for the mobile-keys SDK's BluetoothStateChangeReceiver (com.assaabloy, no registry serves it): tells
// its listener when Bluetooth is switched on or off.
package com.assaabloy.mobilekeys.api.ble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class BluetoothStateChangeReceiver(private val listener: Listener, private val context: Context) : BroadcastReceiver() {
    fun interface Listener {
        fun onBluetoothStateChanged(enabled: Boolean)
    }

    fun register() {
        context.registerReceiver(this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> listener.onBluetoothStateChanged(true)
            BluetoothAdapter.STATE_OFF -> listener.onBluetoothStateChanged(false)
        }
    }
}
