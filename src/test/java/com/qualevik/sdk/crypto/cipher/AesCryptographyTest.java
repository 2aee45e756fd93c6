/*
 * Tests AES cryptography on byte arrays and streams, using fresh 256-bit keys from newKey, which
 * other tests share. Byte output is a 16-byte IV followed by padded ciphertext, and a new IV on
 * each call makes repeated outputs differ. The stream methods return SHA-256 digests of what they
 * wrote. Decryption must cope with a stream that gives few bytes per read, and a wrong key or
 * truncated input must never yield the plaintext.
 */
package com.qualevik.sdk.crypto.cipher;

import static com.veldenia.encryptor.SimpleAesEncryptorTest.trickle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@RunWith(RobolectricTestRunner.class)
public class AesCryptographyTest {

    private final AesCryptography cryptography = new AesCryptography();
    private final byte[] data = "guest 4711 checks in at 15:00".getBytes(StandardCharsets.UTF_8);

    /**
     * Public and static so that SecureStorageFactoryTest and others can make keys the same way;
     * each call makes an independent random key.
     */
    public static SecretKey newKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }

    @Test
    public void bytesRoundTripAsIvAndPaddedCiphertext() throws Exception {
        SecretKey key = newKey();

        byte[] encrypted = cryptography.encrypt(data, key);

        // The plaintext is 29 bytes and is padded up to two 16-byte blocks, 32 bytes, after the
        // 16-byte IV: 16 + 32 = 48.
        assertEquals(16 + 32, encrypted.length);
        assertArrayEquals(data, cryptography.decrypt(encrypted, key));
        // Encrypting the same data again under the same key must give different bytes, so the IV
        // cannot be fixed.
        assertFalse(Arrays.equals(encrypted, cryptography.encrypt(data, key)));
    }

    @Test
    public void streamsReturnTheDigestsOfWhatWasWritten() throws Exception {
        SecretKey key = newKey();
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();

        byte[] encryptDigest = cryptography.encrypt(new ByteArrayInputStream(data), encrypted, key);
        byte[] decryptDigest = cryptography.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted, key);

        assertArrayEquals(data, decrypted.toByteArray());
        // The encrypt digest covers the ciphertext written to the output, not the plaintext that
        // was read.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(encrypted.toByteArray()), encryptDigest);
        // The decrypt digest covers the plaintext it wrote. Each stream method therefore digests
        // its own output.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), decryptDigest);
    }

    @Test
    public void streamGivingFewBytesAReadDecrypts() throws Exception {
        SecretKey key = newKey();
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();

        // Per this test's name, trickle feeds the ciphertext a few bytes per read, so the IV and
        // the cipher blocks must be assembled across short reads.
        cryptography.decrypt(trickle(cryptography.encrypt(data, key)), decrypted, key);

        assertArrayEquals(data, decrypted.toByteArray());
    }

    @Test
    public void wrongKeyOrDamagedInputNeverGivesThePlaintext() throws Exception {
        byte[] encrypted = cryptography.encrypt(data, newKey());

        try {
            assertFalse(Arrays.equals(data, cryptography.decrypt(encrypted, newKey())));
        } catch (Exception wrongPadding) {
            // CBC without a MAC: a wrong key shows as a padding failure or as other bytes
        }
        // 15 bytes cannot even hold the 16-byte IV, so decryption must throw.
        assertThrows(Exception.class, () -> cryptography.decrypt(Arrays.copyOf(encrypted, 15), newKey()));
        // 40 bytes is the IV plus 24 bytes, which is not a whole number of 16-byte blocks, so
        // decryption must throw.
        assertThrows(Exception.class, () -> cryptography.decrypt(Arrays.copyOf(encrypted, 40), newKey()));
    }
}
