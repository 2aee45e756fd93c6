// Stand-in for the mobile-keys SDK's BleScanService (com.assaabloy, no registry serves it): the SDK's Bluetooth
// scanning service, a device-side component; here a plain service that binds to nothing.
package com.assaabloy.mobilekeys.api.ble

import android.app.Service
import android.content.Intent

class BleScanService : Service() {
    override fun onBind(intent: Intent?) = null
}
