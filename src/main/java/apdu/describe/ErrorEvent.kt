/*
 * Turns an optional ApiException and an optional sequence number into an error event with two
 * parameters, a message and an error-code name, while its numbers always report a single count.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.util.Collections

class ErrorEvent(exception: ApiException?, sequence: Int?)
    : ParameterizedEvent(Event.EventType.ERROR, *buildPairs(exception, sequence)) {

    constructor(exception: ApiException?) : this(exception, null)

    override val numbers: Map<String, Number> get() = Collections.singletonMap(COUNT_KEY, 1)

    companion object {
        private val ERROR_CODE_KEY: String =
            StringDecoder.decode("", '\u00c1', '\u0000')
        private val MESSAGE_KEY: String =
            StringDecoder.decodeWithKey("", 'r', '\u00fb', '\u0001')
        private val COUNT_KEY: String =
            StringDecoder.decodeWithKey("", '\u0089', '0', '\u0002')

        // When a sequence is given it is placed between two StringDecoder fragments ahead of the
        // exception's detailed message. With both arguments null, the message and the code are
        // both empty strings.
        private fun buildPairs(exception: ApiException?, sequence: Int?) = arrayOf(
            MESSAGE_KEY to StringBuilder().append(sequence?.run {
                "${StringDecoder.decode("", '\u009a', '\u0004')}$this${StringDecoder.decode("", '\u0098', '\u0001')}"
            } ?: "").append(exception?.detailedMessage() ?: "").toString(),
            ERROR_CODE_KEY to (exception?.errorCode?.name ?: "")
        )
    }
}
