package apdu.describe

/** A key could not be used to encrypt the stored keys. */
internal class InvalidKeyEvent : ParameterizedEvent(Event.EventType.ERROR)
