/*
 * Flags devices below Android N whose manufacturer or brand matches a decoded name, ignoring case;
 * invoke lets the object serve as a () -> Boolean.
 */
package apdu.describe

import android.os.Build

object LegacyDeviceCheck : () -> Boolean {

    fun isLegacyDevice(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.N && listOf(
            Build.MANUFACTURER,
            Build.BRAND
        ).any { it.equals(StringDecoder.decodeA("",'U','\u0005'), ignoreCase = true) }

    override fun invoke(): Boolean {
        return isLegacyDevice()
    }

}
