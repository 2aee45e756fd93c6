package apdu.describe

/**
 * Simple DataWrapper implementation.
 */
open class TypedBytes(override val data: ByteArray, override val dataType: DataWrapper.DataType) :
    DataWrapper
