/*
 * Bridges a subclass's own byte serialization (toBytes and fromBytes) to the storage forms
 * KeyCodec asks for: a single byte array, or an array of Base64-decoded chunks. encode turns the
 * serialized bytes into a string, splits it on a delimiter and Base64-decodes each piece. decrypt
 * goes the other way: it Base64-encodes each chunk, joins them and passes the bytes with loginId
 * to fromBytes. Failures are recorded as events on the current MobileKeys instance's event sink,
 * when there is one, and then rethrown as ApiException.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implementation of a key encoding that simplifies the process of implementing
 * new key encodings for storing keys.
 */
abstract class KeyStorageCodec : KeyCodec {
    private val log: Logger = LoggerFactory.getLogger(KeyStorageCodec::class.java)

    @Throws(ApiException::class)
    override fun encrypt(keyMaterial: KeyMaterial): ByteArray {
        try {
            return toBytes(keyMaterial)
        } catch (e: ApiException) {
            // Only an ApiException caused by InvalidKeyException records an InvalidKeyEvent, and
            // the exception is rethrown either way.
            if (e.cause is InvalidKeyException) {
                reportEvent(
                    InvalidKeyEvent()
                )
            }

            throw e
        }
    }

    override fun encode(keyMaterial: KeyMaterial): Array<ByteArray> {
        try {
            // String(ByteArray) and toByteArray use the platform default charset, so both
            // directions depend on it matching.
            val encryptedKey = String(toBytes(keyMaterial))
            val base64Array = encryptedKey.splitNonEmpty()

            return base64ToBytes(base64Array)
        } catch (e: UnsupportedEncodingException) {
            reportEvent(StorageEvent(StorageEvent.Type.DECRYPT_FAILED))
            throw ApiException(
                InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e
            )
        } catch (e: DecoderException) {
            reportEvent(StorageEvent(StorageEvent.Type.DECRYPT_FAILED))
            throw ApiException(
                InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e
            )
        } catch (e: ApiException) {
            reportEvent(StorageEvent(StorageEvent.Type.DECRYPT_FAILED))
            throw e
        }
    }

    override fun decrypt(encodedData: Array<ByteArray>, loginId: String): KeyMaterial {
        try {
            val base64s: List<String> = bytesToBase64(encodedData)
            // decrypt only rebuilds encode's input when this joining delimiter equals the one
            // splitNonEmpty splits on.
            val encryptedKey: String = base64s.join(StringDecoder.decodeB("", '¥', 'ß', 1.toChar()))

            return fromBytes(encryptedKey.toByteArray(), loginId)
        } catch (e: UnsupportedEncodingException) {
            reportEvent(StorageEvent(StorageEvent.Type.ENCRYPT_FAILED))
            throw ApiException(
                InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e
            )
        } catch (@Suppress("TooGenericExceptionCaught") e: ApiException) {
            reportEvent(StorageEvent(StorageEvent.Type.ENCRYPT_FAILED))
            throw e
        }
    }

    private fun List<String>.join(delimiter: String): String =
        joinToString(delimiter)

    private fun String.splitNonEmpty(): List<String> {
        val base64Array = split(StringDecoder.decodeB("", '\u009C','\u0003','\u0000'))

        // Only trailing empty pieces are dropped: with delimiter d, "AdBdd" gives [A, B], but
        // "AddB" keeps its middle empty piece.
        return base64Array.dropLastWhile { it.isEmpty() }
    }

    private fun base64ToBytes(base64Array: List<String>): Array<ByteArray> =
        base64Array.map { it.decode() }.toTypedArray()

    private fun bytesToBase64(encodedBytes: Array<ByteArray>) =
        encodedBytes.map { it.encode() }

    private fun ByteArray.encode(): String = Base64.toBase64String(this)

    private fun String.decode(): ByteArray = Base64.decode(this)

    /**
     * If mobileKeys is not a ConnectionSettings or has no eventSink, the event is silently
     * dropped.
     */
    private fun reportEvent(event: Event) {
        (MobileKeysApi.getInstance().mobileKeys as? ConnectionSettings)
            ?.eventSink?.recordEvent(event) ?: Unit
    }

}
