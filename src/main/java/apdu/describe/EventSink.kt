/*
 * Receives event types, names, counted keys and whole events, then flushes them.
 */
package apdu.describe

interface EventSink {
    fun recordType(type: Event.EventType)
    fun recordName(name: String)
    fun recordCount(key: String, count: Int)
    fun recordEvent(event: Event)
    fun flush()
}
