/*
 * Plain JUnit tests of the card-side helpers: encryption and decryption with CipherEngine's XOR
 * and rotate algorithms, and the reason codes of its errors. They also check that
 * SecureRandomSource writes only into the range it is given and that ObjectFactory refuses the
 * call. The transform helper first sets the key with updateBlock, then runs processBlock into an
 * output buffer of the same size and checks that it reports the whole input length.
 */
package apdu.describe

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class CardApiTest {
    /**
     * Twelve ASCII bytes: XOR with a two-byte key must change them, and a second pass with the
     * same key must restore them.
     */
    private val plain = "open door 12".toByteArray()

    /**
     * updateBlock must come before processBlock; cipherEngineErrors expects processBlock on an
     * engine with no key to fail with 0x6985.
     */
    private fun CipherEngine.transform(key: ByteArray, input: ByteArray): ByteArray {
        updateBlock(key, 0, key.size.toShort())
        val out = ByteArray(input.size)
        assertEquals(input.size.toShort(), processBlock(input, 0, input.size.toShort(), out, 0))
        return out
    }

    @Test
    fun cipherEnginesTransformAndRevert() {
        val xor = CipherEngine.create(CipherEngine.ALG_XOR, false)
        val sealed = xor.transform(byteArrayOf(0x5A, 0x13), plain)
        assertFalse(sealed.contentEquals(plain))
        assertArrayEquals(plain, xor.transform(byteArrayOf(0x5A, 0x13), sealed))
        val rotate = CipherEngine.create(CipherEngine.ALG_ROTATE, false)
        // The rotate engine turns each byte left by the key's bit count: with key 3, 0x61 (0110
        // 0001) becomes 0x0B (0000 1011), and 0x30 (0011 0000) becomes 0x81 (1000 0001).
        assertArrayEquals(byteArrayOf(0x0B, 0x81.toByte()), rotate.transform(byteArrayOf(3), byteArrayOf(0x61, 0x30)))
        val buffer = byteArrayOf(0, 0x61, 0x30)
        // With key 5, 0x61 becomes 0x2C and 0x30 becomes 0x06; cryptBytes changes the two bytes
        // from index 1 in place and leaves index 0 untouched.
        rotate.updateBlock(byteArrayOf(5), 0, 1)
        rotate.cryptBytes(buffer, 2, 1)
        assertArrayEquals(byteArrayOf(0, 0x2C, 0x06), buffer)
    }

    @Test
    fun cipherEngineErrors() {
        // Reason 3 is expected both for XOR created with the second flag true and for the unknown
        // algorithm number 9.
        assertEquals(3.toShort(), assertThrows(CardException::class.java) { CipherEngine.create(CipherEngine.ALG_XOR, true) }.reason)
        assertEquals(3.toShort(), assertThrows(CardException::class.java) { CipherEngine.create(9, false) }.reason)
        val xor = CipherEngine.create(CipherEngine.ALG_XOR, false)
        // Calling processBlock on a fresh engine, before any key is set, raises status word
        // 0x6985.
        assertEquals(0x6985.toShort(), assertThrows(StatusWordException::class.java) { xor.processBlock(plain, 0, 1, ByteArray(1), 0) }.reason)
        // A zero-length key is refused, and so is a rotate key of 8.
        assertThrows(CardException::class.java) { xor.updateBlock(plain, 0, 0) }
        assertThrows(CardException::class.java) { CipherEngine.create(CipherEngine.ALG_ROTATE, false).updateBlock(byteArrayOf(8), 0, 1) }
    }

    /**
     * The seed is taken from part of a larger array. generateRandom must fill only the 32 bytes
     * from index 4 and leave four zero bytes on each side; a negative length surfaces as
     * NegativeArraySizeException.
     */
    @Test
    fun secureRandomSourceFillsOnlyTheRangeGiven() {
        val source = SecureRandomSource()
        source.seedRandom(byteArrayOf(9, 1, 2, 3), 1, 3)
        val buffer = ByteArray(40)
        source.generateRandom(buffer, 4, 32)
        assertArrayEquals(ByteArray(4), buffer.copyOfRange(0, 4))
        assertArrayEquals(ByteArray(4), buffer.copyOfRange(36, 40))
        assertFalse(buffer.copyOfRange(4, 36).contentEquals(ByteArray(32)))
        assertThrows(NegativeArraySizeException::class.java) { source.generateRandom(buffer, 0, -1) }
    }

    @Test
    fun objectFactoryReportsFunctionNotSupported() {
        // The expected status word is 0x6A81, matching the test's name.
        val e = assertThrows(StatusWordException::class.java) { ObjectFactory.newObject(1, "value", 0) }
        assertEquals(0x6A81.toShort(), e.reason)
    }
}
