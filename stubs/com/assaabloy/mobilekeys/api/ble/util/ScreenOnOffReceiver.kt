// Stand-in for the mobile-keys SDK's ScreenOnOffReceiver (com.assaabloy, no registry serves it): tells its
// listener when the screen goes on or off.
package com.assaabloy.mobilekeys.api.ble.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class ScreenOnOffReceiver(private val listener: ScreenOnOffListener, private val context: Context) : BroadcastReceiver() {
    interface ScreenOnOffListener {
        fun onScreenOff()

        fun onScreenOn()
    }

    private var registered = false

    fun register() {
        context.registerReceiver(this, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })
        registered = true
    }

    /** Unregisters what register() registered; nothing when nothing is. */
    fun unRegister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> listener.onScreenOn()
            Intent.ACTION_SCREEN_OFF -> listener.onScreenOff()
        }
    }
}
