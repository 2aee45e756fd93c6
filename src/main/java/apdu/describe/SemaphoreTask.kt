package apdu.describe

import java.util.concurrent.Semaphore

/** Runs [onDone] once all [permits] roles of a [BleKeyController] have shut down and given their permit back. */
internal class SemaphoreTask(
    @Suppress("UNUSED_PARAMETER") controller: BleKeyController,
    private val semaphore: Semaphore,
    private val permits: Int,
    private val onDone: () -> Unit
) : Runnable {
    override fun run() {
        // Blocks until every permit is free, then gives them straight back; onDone runs on this
        // thread.
        semaphore.acquire(permits)
        semaphore.release(permits)
        onDone()
    }
}
