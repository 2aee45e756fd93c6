/*
 * Tests the keystore-wrapped encryptor with the helpers of SimpleAesEncryptorTest: a content round
 * trip after key generation, then failure on altered ciphertext and after its AndroidKeyStore
 * entry is removed.
 */
package com.veldenia.encryptor;

import static com.veldenia.encryptor.SimpleAesEncryptorTest.CONTENT;
import static com.veldenia.encryptor.SimpleAesEncryptorTest.assertContentRoundTrips;
import static com.veldenia.encryptor.SimpleAesEncryptorTest.decrypt;
import static com.veldenia.encryptor.SimpleAesEncryptorTest.encrypt;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class KeystoreWrappedAesEncryptorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void contentRoundTripsUnderTheWrappedKey() throws Exception {
        KeystoreWrappedAesEncryptor encryptor = new KeystoreWrappedAesEncryptor("wrapped", context.getFilesDir());
        encryptor.generateKey(context);

        assertContentRoundTrips(encryptor, KeystoreWrappedAesEncryptor.CREATOR);
    }

    @Test
    public void tamperedContentOrMissingKeyPairFails() throws Exception {
        KeystoreWrappedAesEncryptor encryptor = new KeystoreWrappedAesEncryptor("wrapped", context.getFilesDir());
        encryptor.generateKey(context);
        byte[] encrypted = encrypt(encryptor, CONTENT);
        // Flipping one bit at byte 20 of the output makes decryption fail its authentication check
        // with AEADBadTagException.
        encrypted[20] ^= 1;

        assertThrows(AEADBadTagException.class, () -> decrypt(encryptor, new ByteArrayInputStream(encrypted)));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore has to be loaded before use; AndroidKeyStore takes null as its load
        // parameter.
        keyStore.load(null);
        keyStore.deleteEntry("wrapped");
        // With the "wrapped" entry gone, encryption fails with KeyStoreException.
        assertThrows(KeyStoreException.class, () -> encrypt(encryptor, CONTENT));
    }
}
