// Stand-in for the mobile-keys SDK's ReaderConnectionController (com.assaabloy, no registry serves it): the
// settings of the connections to lock readers, over NFC and over Bluetooth.
package com.assaabloy.mobilekeys.api

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.hce.NfcParameters

class ReaderConnectionController(val nfcParameters: NfcParameters, val scanConfiguration: ScanConfiguration)
