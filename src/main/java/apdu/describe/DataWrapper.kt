package apdu.describe

/** Bytes of a known kind. */
interface DataWrapper {
    val data: ByteArray
    /**
     * Tells how [data] is to be read.
     */
    val dataType: DataType

    enum class DataType
}
