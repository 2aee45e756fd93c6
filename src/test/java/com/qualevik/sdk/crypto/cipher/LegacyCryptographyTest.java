/*
 * Tests the passcode-based legacy cryptography. Its output is a 16-byte IV, then a 32-byte salt,
 * then padded ciphertext, and the passcode alone decrypts it whatever key is passed. The stream
 * digest covers the whole output, including that header. Decryption must handle short reads, and
 * another passcode or a cut header must not give the plaintext.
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

@RunWith(RobolectricTestRunner.class)
public class LegacyCryptographyTest {

    private final byte[] data = "guest 4711 checks in at 15:00".getBytes(StandardCharsets.UTF_8);

    @Test
    public void passcodeAloneDecryptsIvSaltAndCiphertext() throws Exception {
        byte[] encrypted = new LegacyCryptography("2468").encrypt(data, null);

        // The 29-byte plaintext pads to 32, so the output is 16 IV + 32 salt + 32 ciphertext = 80
        // bytes.
        assertEquals(16 + 32 + 32, encrypted.length);
        // A random AES key is passed that played no part in encryption, yet decryption succeeds,
        // so only the passcode is used.
        assertArrayEquals(data, new LegacyCryptography("2468").decrypt(encrypted, AesCryptographyTest.newKey()));
    }

    @Test
    public void streamDigestCoversIvSaltAndCiphertext() throws Exception {
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();

        byte[] digest = new LegacyCryptography("2468").encrypt(new ByteArrayInputStream(data), encrypted, null);

        // The digest is of every byte written, so it includes the IV and salt along with the
        // ciphertext.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(encrypted.toByteArray()), digest);
    }

    @Test
    public void streamGivingFewBytesAReadDecrypts() throws Exception {
        LegacyCryptography cryptography = new LegacyCryptography("2468");
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();

        cryptography.decrypt(trickle(cryptography.encrypt(data, null)), decrypted, null);

        assertArrayEquals(data, decrypted.toByteArray());
    }

    @Test
    public void otherPasscodeOrShortHeaderFails() throws Exception {
        byte[] encrypted = new LegacyCryptography("2468").encrypt(data, null);

        try {
            assertFalse(Arrays.equals(data, new LegacyCryptography("1357").decrypt(encrypted, null)));
        } catch (Exception wrongPadding) {
            // CBC without a MAC: a wrong key shows as a padding failure or as other bytes
        }
        // 40 bytes ends inside the 48-byte IV-and-salt header, so decryption must throw.
        assertThrows(Exception.class, () -> new LegacyCryptography("2468").decrypt(Arrays.copyOf(encrypted, 40), null));
    }
}
