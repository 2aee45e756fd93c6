package apdu.describe

/** A statistics event: its type, and values and numbers by name. */
interface Event {
    val type: EventType
    val values: Map<String, Any>
    val numbers: Map<String, Number>

    /**
     * A function form of [type], giving the same value.
     */
    fun type(): EventType = type

    enum class EventType {
        /**
         * Renaming a constant changes its [eventName] and so which server filter entry matches it.
         */
        EMPTY, ERROR, WITH_KEY_COUNT, MIGRATION, NEGATIVE_ONE, SIMPLE;

        /** The name the server's event filter lists. */
        fun eventName(): String = name
    }
}
