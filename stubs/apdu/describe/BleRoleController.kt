// Stand-in for the device-side Bluetooth role controllers of the mobile-keys SDK (the BLE scanner and the
// peripheral that serves readers): they would drive the radio, which a host has not got. Here a role only
// keeps its state, prepared, running or not, and registers itself in its component registry.
package apdu.describe

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

abstract class BleRoleController(componentRegistry: ComponentRegistry) {
    init {
        componentRegistry.register(this)
    }

    @Volatile
    private var running = false

    var context: Context? = null
    var scanConfig: ScanConfiguration? = null

    fun prepare(context: Context, scanConfig: ScanConfiguration?) {
        this.context = context
        this.scanConfig = scanConfig
    }

    open fun start() {
        running = true
    }

    open fun stop() {
        running = false
    }

    fun pause() {
        running = false
    }

    fun isRunning() = running

    /** Stops the role and then calls [onDone]. */
    fun shutdown(onDone: () -> Unit) {
        stop()
        onDone()
    }
}
