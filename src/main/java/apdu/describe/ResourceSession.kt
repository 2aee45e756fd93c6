package apdu.describe

import com.google.common.io.Closer
import java.io.Closeable

/** Closes, in reverse order, what was registered with it. */
internal class ResourceSession : Closeable {
    private val closer = Closer.create()

    /**
     * Returns the resource so registration can wrap its creation; register(a) then register(b)
     * closes b first.
     */
    fun <T : Closeable> register(resource: T): T = closer.register(resource)

    /**
     * Closer closes every resource even if one throws, then rethrows the first failure.
     */
    override fun close() = closer.close()
}
