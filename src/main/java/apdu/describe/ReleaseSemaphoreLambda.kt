/*
 * A zero-argument lambda that releases one permit on the held semaphore each time it is invoked.
 */
package apdu.describe

import java.util.concurrent.Semaphore
import kotlin.jvm.internal.Lambda

class ReleaseSemaphoreLambda(@JvmField val semaphore: Semaphore) : Lambda<Unit>(0), () -> Unit {

    fun releaseSemaphore() {
        semaphore.release()
    }

    override fun invoke() {
        releaseSemaphore()
    }
}
