/*
 * Runs BLE key scanning as an abstract Android service that can also be switched in and out of the
 * foreground. Each start command first applies the notification extras. A stored notification lets
 * later plain starts return to the foreground. Start commands and the static stopScanning share
 * the companion's running flag, so setup happens once per run and stopping happens once. On the
 * first start that passes the permission, initialization and BLE checks, the service looks up a
 * ComponentRegistry and builds a BleKeyController through the overridable createScanner, using
 * scanConfiguration and mobileKeys.
 */
package apdu.describe

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import java.util.concurrent.atomic.AtomicBoolean

import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BleScanningService : Service() {
    companion object {
        /**
         * This is the id passed to every startForeground call in this class, and the init block
         * assigns the same value again.
         */
        private var notificationId: Int = 432
        @JvmField
        var extraNotification: String = StringDecoder.decode("", 159.toChar(), 197.toChar(), 3.toChar())
        @JvmField
        var extraStopForeground: String = StringDecoder.decode("", 178.toChar(), 125.toChar(), 1.toChar())
        /**
         * The flag lives in the companion, so all instances share it. It is true from the first
         * start that passes the checks until stopScanning runs or a later check fails.
         */
        private val running = AtomicBoolean()
        private val logger: Logger = LoggerFactory.getLogger(BleScanningService.Companion::class.java)

        init {
            // the extra keys are assigned a second time once the logger exists
            extraNotification = StringDecoder.decodeShort("", 92.toChar(), 1.toChar())
            extraStopForeground = StringDecoder.decodeShort("", 57.toChar(), 3.toChar())
            notificationId = 432
        }

        @JvmStatic
        fun stopScanning(context: Context) {
            // if the service was active, stop it
            val wasRunning = running.compareAndSet(true, false)
            logger
            // A repeat call, or a call made before any successful start, finds the flag already
            // false and returns here. The stop and the component toggle therefore happen at most
            // once per run.
            if (!wasRunning) return
            context.stopService(Intent(context, BleScanService::class.java))
            // disable scan service as an android component
            AndroidComponentUtil.toggleComponent(
                context, BleScanService::class.java, false
            )
        }
    }

    private var componentRegistry: ComponentRegistry? = null
    private var keyController: BleKeyController? = null
    /**
     * The notification is kept so that a later start command carrying neither extra can put the
     * service back in the foreground.
     */
    private var foregroundNotification: Notification? = null

    /**
     * Binding is not supported, so the service works only through start commands.
     */
    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        keyController?.stopAndWait { stopSelf() }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            val notification = it.getParcelableExtra<Notification>(extraNotification)
            // If an intent carries both extras, the notification extra is checked first and wins.
            if (notification != null) {
                foregroundNotification = notification
                startForeground(notificationId, notification)
            } else if (it.hasExtra(extraStopForeground)) {
                stopForeground(true)
                foregroundNotification = null
            } else {
                // A local copy lets the mutable property be smart-cast to non-null.
                val foregroundNotification = foregroundNotification
                if (foregroundNotification != null) {
                    startForeground(notificationId, foregroundNotification)
                }
            }
        }
        // NOTE: StartCommand can be called multiple times
        // -> ensure we only initialize the service once
        val starting: Boolean = running.compareAndSet(false, true)
        // These checks run on every start command, not only the first. A later start that fails
        // them clears the flag and stops the service even after setup.
        if (!BleSupportHelper.hasBlePermission(this) ||
            !MobileKeysApi.getInstance().isInitialized ||
            !BleSupportHelper.supportsBle(this)
        ) {
            running.set(false)
            stopSelf()
            return 1
        }
        // Only the call that changed the flag from false to true builds a scanner, so repeated
        // start commands reuse the existing controller.
        if (starting) {
            val componentRegistry =
                ComponentRegistry.lookup(StringDecoder.decode("", 53.toChar(), 209.toChar(), 1.toChar())) as ComponentRegistry
            this.componentRegistry = componentRegistry
            val scanConfig = scanConfiguration
            val scanner = createScanner(scanConfig, componentRegistry)
            scanner.reapplyMode()
            scanner.refreshMode()
            // The controller is stored only after both mode calls return, so if either throws,
            // keyController keeps its previous value.
            keyController = scanner
        }
        return 1 // START_STICKY
    }

    /**
     * Subclasses can override this factory. By default it gets the application context and the
     * mobileKeys property.
     */
    open fun createScanner(
        scanConfig: ScanConfiguration,
        componentRegistry: ComponentRegistry
    ): BleKeyController {
        return BleKeyController(
            applicationContext,
            scanConfig,
            componentRegistry,
            mobileKeys
        )
    }

    /**
     * scanConfiguration reads its value through this method, so overriding it also changes the
     * configuration the scanner receives.
     */
    open fun getReaderConnectionController(): ReaderConnectionController =
        MobileKeysApi.getInstance().readerConnectionController

    open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    open val scanConfiguration: ScanConfiguration
        /**
         * Returns the ScanConfiguration of the reader connection controller.
         */
        get() =
            getReaderConnectionController().scanConfiguration
}
