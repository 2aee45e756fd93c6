/*
 * Declares a filter that turns an iterable of nullable events into an optional list.
 */
package apdu.describe

interface EventMapper {
    fun filter(events: Iterable<Event?>) : List<Event?>?
}
