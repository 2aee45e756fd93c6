package apdu.describe

/** The keys a [KeyCodec] stores. */
class KeyMaterial(val bytes: ByteArray)
