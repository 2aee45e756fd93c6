/*
 * An event of type NEGATIVE_ONE with no values, whose numbers always map the companion's eventKey
 * to -1.
 */
package apdu.describe

internal class NegativeOneEvent : ParameterizedEvent(Event.EventType.NEGATIVE_ONE) {
    override val numbers: Map<String, Number>
        get() = mapOf(eventKey to -1)

    companion object {
        var eventKey: String = HiddenStrings.decodeWithTable("", '\u0090', '\u00da', '\u0001')
            private set

        init {
            // This overrides the initializer value above, and because the setter is private, this
            // value stays fixed afterwards.
            eventKey = HiddenStrings.decodeWithTable("", 'F', '\u00f8', '\u0002')
        }
    }
}
