/*
 * Plain JUnit tests of TokenHolder, whose clock lambda reads the mutable now field. One owner may
 * hold the token at a time, and a release by anyone else is refused. After a release with a
 * back-off, no one can acquire until that many milliseconds have passed. A lease held for more
 * than 20000 ms makes the next acquire throw.
 */
package apdu.describe

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TokenHolderTest {
    private var now = 1_000L
    private val holder = TokenHolder { now }
    private val first = Any()
    private val second = Any()

    @Test
    fun oneHolderAtATimeAndTheBackOffAfterRelease() {
        assertTrue(holder.tryAcquire(first))
        assertTrue(holder.isToken(first))
        assertFalse(holder.tryAcquire(second))
        assertFalse(holder.release(second))
        // Released at 1000 with a 500 ms back-off: at 1499 a new acquire is still refused, and at
        // 1500 it is granted.
        assertTrue(holder.release(first, 500))
        assertFalse(holder.isToken(first))
        now += 499
        assertFalse(holder.tryAcquire(second))
        now += 1
        assertTrue(holder.tryAcquire(second))
    }

    @Test
    fun aLeaseHeldPastTwentySecondsIsAnError() {
        assertTrue(holder.tryAcquire(first))
        // At exactly 20000 ms the attempt is only refused; one millisecond more and it throws
        // IllegalStateException.
        now += 20_000
        assertFalse(holder.tryAcquire(second))
        now += 1
        assertThrows(IllegalStateException::class.java) { holder.tryAcquire(second) }
    }
}
