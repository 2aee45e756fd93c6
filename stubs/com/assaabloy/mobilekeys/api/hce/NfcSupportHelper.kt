// Stand-in for the mobile-keys SDK's NfcSupportHelper (com.assaabloy, no registry serves it).
package com.assaabloy.mobilekeys.api.hce

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter

object NfcSupportHelper {
    /** Card emulation is possible: the device has it, and NFC is switched on. */
    @JvmStatic
    fun isNfcHceEnabled(context: Context) =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION) &&
            NfcAdapter.getDefaultAdapter(context)?.isEnabled == true
}
