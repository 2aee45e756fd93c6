/*
 * An event of type SIMPLE that carries no values and no numbers.
 */
package apdu.describe

internal class SimpleEvent : ParameterizedEvent(Event.EventType.SIMPLE)
