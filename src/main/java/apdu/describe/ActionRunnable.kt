package apdu.describe

/**
 * Runnable implementation that executes a function.
 */
class ActionRunnable(private val action: () -> Unit) : Runnable {

    override fun run() {
        action.invoke()
    }
}
