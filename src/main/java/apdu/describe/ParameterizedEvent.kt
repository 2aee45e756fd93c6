package apdu.describe

internal open class ParameterizedEvent(
        override val type: Event.EventType,
        vararg entries: Pair<String, Any>
) : Event {
    override val values: Map<String, Any>

    override val numbers: Map<String, Number>
        get() = emptyMap()

    init {
        values = entries.toMap()
    }
}
