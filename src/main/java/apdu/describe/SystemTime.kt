package apdu.describe

import android.os.SystemClock

/** The time since boot, which sleep does not stop and clock changes do not move. */
object SystemTime {
    /**
     * Milliseconds counted from boot, so only differences between readings mean anything.
     */
    fun currentTime() = SystemClock.elapsedRealtime()
}
