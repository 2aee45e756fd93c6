package apdu.describe

/** How keys are turned into stored bytes and back. */
interface KeyCodec {
    fun encrypt(keyMaterial: KeyMaterial): ByteArray

    fun encode(keyMaterial: KeyMaterial): Array<ByteArray>

    fun decrypt(encodedData: Array<ByteArray>, loginId: String): KeyMaterial

    fun toBytes(keyMaterial: KeyMaterial): ByteArray

    fun fromBytes(bytes: ByteArray, loginId: String): KeyMaterial
}
