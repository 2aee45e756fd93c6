/*
 * Starts a BLE session for a MobileKeyBleController when run, storing each part it creates back on
 * the controller. It resets the controller, stores the context and scan configuration, and marks
 * it not started. It then builds BleConnectionParams from the lock service codes in the API's
 * current scan configuration. Finally it creates the controller state, the HCE session, the open
 * session, the advertiser and the Bluetooth state receiver, in that order.
 */
package apdu.describe

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

class BleStartupTask : Runnable {
    @JvmField
    val controller: MobileKeyBleController

    @JvmField
    val context: Context

    @JvmField
    val scanConfiguration: ScanConfiguration?

    constructor(controller: MobileKeyBleController, context: Context, scanConfiguration: ScanConfiguration?) {
        this.controller = controller
        this.context = context
        this.scanConfiguration = scanConfiguration
    }

    override fun run() {
        controller.resetState()
        controller.context = context
        controller.started = false
        controller.scanConfig = scanConfiguration
        val mobileKeysApi = MobileKeysApi.getInstance()
        val readerConnectionController = mobileKeysApi.readerConnectionController
        // Only the keys of the lock service code map are kept, in the map's iteration order.
        val lockServiceCodes = readerConnectionController.scanConfiguration.lockServiceCodeUuids().keys.toList()
        controller.connectionParams = BleConnectionParams(lockServiceCodes)
        // connectionParams must already be assigned, since both createSession here and openSession
        // below read it from the controller.
        controller.state = KeysController.createSession(
            context,
            controller.connectionParams,
            controller.syncTime,
            controller
        )
        // The !! throws NullPointerException if connectionSettings is null at this point, ending
        // the task before any session, advertiser or receiver is created.
        val connectionSettings = controller.connectionSettings!!
        val eventSink = connectionSettings.eventSink
        val hceSession = HceSession(eventSink)
        controller.hceSession = hceSession
        val sessionManager = controller.sessionManager
        val openSession = sessionManager.openSession(controller.connectionParams, context, controller, controller.syncTime)
        // The session is started before it is stored on the controller; the advertiser below
        // follows the same order.
        openSession.start()
        controller.session = openSession
        val advertiser = BleAdvertiser(context, controller)
        advertiser.start()
        controller.advertiser = advertiser
        val stateChangeReceiver = BluetoothStateChangeReceiver(controller, context)
        stateChangeReceiver.register()
        controller.receiver = stateChangeReceiver
    }
}
