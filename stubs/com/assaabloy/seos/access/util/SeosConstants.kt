// Stand-in for the Seos SDK's SeosConstants (com.assaabloy, no registry serves it). The applet AID here is this
// project's own stand-in value, a proprietary unregistered AID (category F, ISO 7816-5), not the vendor's.
package com.assaabloy.seos.access.util

object SeosConstants {
    private val SEOS_APPLET_AID = byteArrayOf(0xF0.toByte(), 0x53, 0x45, 0x4F, 0x53)

    @JvmStatic
    fun getSeosAppletAid(): ByteArray = SEOS_APPLET_AID.copyOf()
}
