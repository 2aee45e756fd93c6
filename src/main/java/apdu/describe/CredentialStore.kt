package apdu.describe

/** The lease on the credentials: one reader session at a time holds it. [TokenHolder] keeps it. */
internal class CredentialStore(private val holder: TokenHolder = TokenHolder()) {
    /**
     * Asks the holder whether [token] is the one holding the lease.
     */
    fun isToken(token: Any) = holder.isToken(token)

    /**
     * Passes on the holder's answer, so the caller sees a failed attempt.
     */
    fun acquire(token: Any) = holder.tryAcquire(token)

    /** Gives the lease back; nobody gets it for the next [blockedFor] milliseconds. */
    fun release(token: Any, blockedFor: Long) = holder.release(token, blockedFor)
}
