package apdu.describe

/** A series of NFC transactions; its end is recorded in the statistics event sink. */
class HceSession(private val eventSink: EventSink?) {
    /**
     * Without a sink the end goes unrecorded and nothing fails.
     */
    fun complete() {
        eventSink?.recordEvent(SimpleEvent())
    }
}
