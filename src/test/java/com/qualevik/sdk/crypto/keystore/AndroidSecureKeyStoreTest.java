/*
 * Tests the key store built from AES cryptography, a fresh 256-bit AES key and a parameter Bundle
 * read under "key.property.*" names. Without an algorithm it makes RSA pairs of the given size,
 * "EC" makes ECDSA pairs on the named curve, and other algorithms are refused when the store is
 * built. Secret keys are created only once, and a challenge passed at creation appears in the
 * attestation chain. With SDK_INT forced below Marshmallow, keys live as files in the app's files
 * directory.
 */
package com.qualevik.sdk.crypto.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.qualevik.sdk.crypto.cipher.AesCryptography;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@RunWith(RobolectricTestRunner.class)
public class AndroidSecureKeyStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] data = "room 214, 18:00".getBytes(StandardCharsets.UTF_8);

    /**
     * Each call builds a store with a new random AES key. A null params gives the defaults used in
     * the secret-key and attestation tests.
     */
    private AndroidSecureKeyStore store(Bundle params) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return new AndroidSecureKeyStore(context, new AesCryptography(), generator.generateKey(), params);
    }

    @Test
    public void rsaKeyPairSignsVerifiesEncryptsAndIsRemoved() throws Exception {
        Bundle params = new Bundle();
        // No algorithm is set, so an RSA pair is made; the size entry fixes the modulus length
        // checked below at 1024 bits.
        params.putInt("key.property.size", 1024);
        AndroidSecureKeyStore store = store(params);

        store.createKeyPair("pair");

        assertTrue(store.hasKey("pair"));
        assertEquals(1024, ((RSAPublicKey) store.getPublicKey("pair")).getModulus().bitLength());
        assertNotNull(store.getDate("pair"));
        assertFalse(store.isStoredInHardware("pair"));
        byte[] signature = store.sign("pair", data);
        assertTrue(store.verify("pair", data, signature));
        assertFalse(store.verify("pair", "room 215, 18:00".getBytes(StandardCharsets.UTF_8), signature));
        // The pair is also used for public-key encryption: data encrypted under the alias must
        // decrypt back to itself.
        assertArrayEquals(data, store.decrypt("pair", store.encrypt("pair", data)));

        assertTrue(store.removeKey("pair"));
        assertFalse(store.hasKey("pair"));
        // After removal, calls on the alias return null or false instead of throwing.
        assertNull(store.sign("pair", data));
        assertFalse(store.verify("pair", data, signature));
        assertNull(store.getDate("pair"));
    }

    @Test
    public void ecKeyPairUsesTheCurveAndEcdsa() throws Exception {
        Bundle params = new Bundle();
        params.putString("key.property.algorithm", "EC");
        params.putString("key.property.curve", "secp384r1");
        AndroidSecureKeyStore store = store(params);

        store.createKeyPair("ec");

        // A field size of 384 bits confirms the curve named in the parameters was used.
        assertEquals(384, ((ECPublicKey) store.getPublicKey("ec")).getParams().getCurve().getField().getFieldSize());
        // With EC keys, the store reports ECDSA over SHA-256 as its signature algorithm.
        assertEquals("SHA256withECDSA", store.getSignatureAlgorithm());
        assertTrue(store.verify("ec", data, store.sign("ec", data)));
    }

    @Test
    public void unknownAlgorithmIsRefused() {
        Bundle params = new Bundle();
        params.putString("key.property.algorithm", "DSA");
        // The refusal comes from the constructor already, before any key is created.
        assertThrows(NoSuchAlgorithmException.class, () -> store(params));
    }

    @Test
    public void secretKeyIsCreatedOnceAndEncrypts() throws Exception {
        AndroidSecureKeyStore store = store(null);

        store.createSecretKey("secret");
        SecretKey key = store.getSecretKey("secret");
        // Creating the same alias again keeps the existing key, so the encoded bytes compared
        // below are unchanged.
        store.createSecretKey("secret");

        assertTrue(store.hasKey("secret"));
        assertArrayEquals(key.getEncoded(), store.getSecretKey("secret").getEncoded());
        AesCryptography cryptography = new AesCryptography();
        assertArrayEquals(data, cryptography.decrypt(cryptography.encrypt(data, key), key));
        assertNull(store.getSecretKey("other"));
    }

    @Test
    public void attestationChainCarriesTheChallenge() throws Exception {
        byte[] challenge = "nonce-7f3a".getBytes(StandardCharsets.UTF_8);
        Bundle params = new Bundle();
        params.putByteArray("key.property.attestation.challenge", challenge);
        AndroidSecureKeyStore store = store(params);
        store.createKeyPair("attested");

        JSONArray chain = new JSONArray(store.getKeyAttestationData("attested"));

        // The attestation data is a JSON array of Base64 certificates. Here it holds two, with the
        // leaf for the key's public key first.
        assertEquals(2, chain.length());
        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(chain.getString(0), Base64.DEFAULT)));
        assertEquals(store.getPublicKey("attested"), leaf.getPublicKey());
        // The raw extension bytes are read as ISO-8859-1 so each byte is one character and the
        // ASCII challenge can be found in them.
        String extension = new String(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17"), StandardCharsets.ISO_8859_1);
        assertTrue(extension.contains("nonce-7f3a"));

        AndroidSecureKeyStore plain = store(null);
        plain.createKeyPair("plain");
        // Without a challenge, and for an alias that does not exist, no attestation data is
        // returned.
        assertNull(plain.getKeyAttestationData("plain"));
        assertNull(plain.getKeyAttestationData("missing"));
    }

    @Test
    public void belowMarshmallowKeysAreEncryptedFiles() throws Exception {
        // SDK_INT is set to LOLLIPOP_MR1 by reflection so the store takes its path for versions
        // before Marshmallow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        AndroidSecureKeyStore store = store(null);

        store.createKeyPair("pair");
        store.createSecretKey("secret");

        // On this path the private key of a pair is kept in a file named after the alias plus
        // ".private".
        File privateFile = new File(context.getFilesDir(), "pair.private");
        assertTrue(privateFile.exists());
        assertNotNull(store.getDate("pair"));
        assertTrue(store.verify("pair", data, store.sign("pair", data)));
        assertArrayEquals(data, store.decrypt("pair", store.encrypt("pair", data)));
        // Asking for a secret key under a pair's alias gives null.
        assertNull(store.getSecretKey("pair"));
        // 32 bytes is a 256-bit AES key.
        assertEquals(32, store.getSecretKey("secret").getEncoded().length);
        assertTrue(store.removeKey("secret"));
        assertFalse(store.hasKey("secret"));
        assertTrue(store.removeKey("pair"));
        // Removing the pair also deletes its private-key file.
        assertFalse(privateFile.exists());
    }
}
