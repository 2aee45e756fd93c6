package apdu.describe

import android.content.Context
import android.os.PowerManager

/**
 * Asks on each call, since the screen can change at any time.
 */
object ScreenState {
    /** The screen is on: NFC card emulation then works without the screen-off allowance. */
    fun isScreenOn(context: Context) = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
}
