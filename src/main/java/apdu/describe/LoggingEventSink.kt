/*
 * Implements EventSink by logging only each recorded event's type at debug level. Type, name and
 * count records and flush calls do nothing.
 */
package apdu.describe

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class LoggingEventSink : EventSink {
    private val mLogger: Logger = LoggerFactory.getLogger(LoggingEventSink::class.java)
    override fun recordType(type: Event.EventType) {
    }

    override fun recordName(name: String) {
    }

    override fun recordCount(name: String, value: Int) {
    }

    override fun recordEvent(event: Event) {
        mLogger.debug("event {}", event.type)
    }

    override fun flush() {
    }
}
