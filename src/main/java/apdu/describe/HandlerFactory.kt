/*
 * Each call creates a new Handler bound to the calling thread's Looper.
 */
package apdu.describe

import android.os.Handler

internal object HandlerFactory : () -> Handler {
    override fun invoke(): Handler {
        return Handler()
    }
}
