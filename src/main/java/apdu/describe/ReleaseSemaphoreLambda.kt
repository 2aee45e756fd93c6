package apdu.describe

import java.util.concurrent.Semaphore
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class ReleaseSemaphoreLambda(@JvmField val semaphore: Semaphore) : Lambda<Unit>(0), Function0<Unit> {

    fun releaseSemaphore() {
        semaphore.release()
    }

    override fun invoke() {
        releaseSemaphore()
    }
}
