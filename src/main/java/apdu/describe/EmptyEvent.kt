package apdu.describe

/**
 * An event with a type and an empty parameter listing.
 */
internal class EmptyEvent: ParameterizedEvent(Event.EventType.EMPTY)
