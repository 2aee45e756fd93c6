package apdu.describe

internal class NegativeOneEvent : ParameterizedEvent(Event.EventType.NEGATIVE_ONE) {
    override val numbers: Map<String, Number>
        get() = mapOf(eventKey to -1)

    companion object {
        var eventKey: String = yysyyy.b0064d0064ddd0064("", '\u0090', '\u00da', '\u0001')
            private set

        init {
            eventKey = yysyyy.b0064d0064ddd0064("", 'F', '\u00f8', '\u0002')
        }
    }
}
