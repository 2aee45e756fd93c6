// Stand-in for the mobile-keys SDK's BleSupportHelper (com.assaabloy, no registry serves it).
package com.assaabloy.mobilekeys.api.ble

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object BleSupportHelper {
    /** The runtime permissions Bluetooth LE scanning needs on this API level. */
    @JvmStatic
    fun hasBlePermission(context: Context): Boolean {
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return needed.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    @JvmStatic
    fun supportsBle(context: Context) = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
}
