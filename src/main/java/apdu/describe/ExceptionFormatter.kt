package apdu.describe

/** One line for an exception in a log: its type and message. */
object ExceptionFormatter {
    /**
     * A null message prints as "null", as in "IOException: null".
     */
    fun format(e: Exception): String = "${e.javaClass.simpleName}: ${e.message}"
}
