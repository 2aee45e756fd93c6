/*
 * Lets one token at a time hold a slot, with a cooldown measured on the injected clock. A new
 * token gets the slot only while none is held and the cooldown has passed. Only the same object,
 * compared by identity and not equals, can release the slot, and release starts a blockedFor
 * cooldown.
 */
package apdu.describe

internal class TokenHolder(
        private val clock: Clock = ClockImpl()) {

    private var token: Any? = null
    private var expiresAt = 0L
    private var acquiredAt = 0L

    @Synchronized
    fun tryAcquire(newToken: Any): Boolean {
        val now = clock.elapsedTime
        return when {
            // Holding no token is not enough: after release(t, 500) at time 100, any acquire
            // before time 600 fails.
            token == null && now >= expiresAt -> {
                token = newToken
                acquiredAt = now
                true
            }
            else -> {
                checkExpiry(now)
                false
            }
        }
    }

    @JvmOverloads
    @Synchronized
    fun release(expectedToken: Any, blockedFor: Long = 0): Boolean =
            if (token === expectedToken) {
                // This runs before token is cleared, so the cooldown is already in place before
                // another caller can acquire.
                expiresAt = clock.elapsedTime + blockedFor
                token = null
                true
            } else {
                false
            }

    fun isToken(expectedToken: Any) = token === expectedToken

    private fun checkExpiry(now: Long) {
        // Throws only when the cooldown has passed and the token has been held for more than 20000
        // clock units. For example, with acquiredAt 1000 and expiresAt 0, now 21000 returns and
        // now 21001 throws.
        if (now < expiresAt || now <= acquiredAt + 20000L) {
            return
        }
        throw IllegalStateException(
                HiddenStrings.decodeWithTable("", '\u0006', '\u00cc', '\u0001') + now +
                        HiddenStrings.decodeWithChars("", '\u000b', '\u0003') + acquiredAt +
                        HiddenStrings.decodeWithTable("", '\u00e4', '\u0097', '\u0003') + expiresAt +
                        HiddenStrings.decodeWithTable("", '\u0092', ' ', '\u0003') + token)
    }
}
