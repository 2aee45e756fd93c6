/*
 * Declares a card link that reports its connection state and a counter, transforms byte arrays and
 * can be closed.
 */
package apdu.describe

interface CardChannel {
    val address: String

    val payload: ByteArray

    val isConnected: Boolean
    val isOpen: Boolean

    val counter: Int

    fun transform(data: ByteArray): ByteArray

    fun close()
}
