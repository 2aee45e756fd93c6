/*
 * Supplies elapsed time to Clock callers through SystemTime.currentTime().
 */
package apdu.describe

class ClockImpl : Clock {
    override fun getElapsedTime() = SystemTime.currentTime()
}
