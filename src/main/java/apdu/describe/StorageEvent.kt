package apdu.describe

/** The stored keys could not be written or read. */
internal class StorageEvent(val failure: Type) : ParameterizedEvent(Event.EventType.ERROR) {
    /**
     * Decrypt is the read side and encrypt the write side.
     */
    enum class Type { DECRYPT_FAILED, ENCRYPT_FAILED }
}
