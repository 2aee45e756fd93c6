package apdu.describe

import java.util.WeakHashMap

/** The reader-connection state of one service, as its reader sessions report it. */
class ApduState private constructor() {
    /** The last state reported. */
    @Volatile
    var value: Any? = null
        private set

    fun update(state: Any?) {
        value = state
    }

    companion object {
        /**
         * Weak keys let a state go once its service is unreachable; WeakHashMap is not
         * thread-safe, hence the lock.
         */
        private val states = WeakHashMap<Any, ApduState>()

        @JvmStatic
        fun forService(service: Any): ApduState = synchronized(states) { states.getOrPut(service) { ApduState() } }
    }
}
