package apdu.describe

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread. */
object MainThreadPoster {
    /**
     * Created on the first post, from any thread; either way it is bound to the main looper.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Queued, so the work runs later even when posted from the main thread.
     */
    fun post(runnable: Runnable) {
        handler.post(runnable)
    }
}
