/*
 * A base event that stores its type and the vararg pairs it is given as a values map, and has
 * empty numbers unless a subclass overrides them.
 */
package apdu.describe

open class ParameterizedEvent(
        override val type: Event.EventType,
        vararg entries: Pair<String, Any>
) : Event {
    final override val values: Map<String, Any>

    override val numbers: Map<String, Number>
        get() = emptyMap()

    init {
        // toMap keeps the last pair for a repeated key, so a call with ("a" to 1) and ("a" to 2)
        // stores 2.
        values = entries.toMap()
    }
}
