/*
 * Tests the factory's storage, key store and cryptography instances against the Robolectric
 * application's files directory and default preferences. A storage built without a passcode writes
 * ciphertext to a file named after the entry and leaves no "daon.cipher.2" preference. A raw key
 * found in that preference, as an earlier install left it, still reads old data and is then
 * removed. Passcode storage and passcode-based cryptography only round-trip with the same
 * passcode.
 */
package com.qualevik.sdk.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qualevik.sdk.crypto.cipher.AesCryptography;
import com.qualevik.sdk.crypto.cipher.AesCryptographyTest;
import com.qualevik.sdk.crypto.storage.FileSecureStorage;
import com.qualevik.sdk.crypto.util.ByteCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.SecretKey;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] data = "reservation 88, room 214".getBytes(StandardCharsets.UTF_8);

    @Test
    public void storageKeepsDataEncryptedUnderTheSharedAppKey() throws Exception {
        SecureStorageFactory.getStorageInstance(context).write("booking", data);

        // The entry name is used directly as the file name under getFilesDir(), so the raw file
        // can be read here.
        byte[] onDisk = Files.readAllBytes(new File(context.getFilesDir(), "booking").toPath());
        // ISO-8859-1 maps every byte to exactly one character, so any ciphertext can be searched
        // for the plaintext fragment.
        assertFalse(new String(onDisk, StandardCharsets.ISO_8859_1).contains("room 214"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("daon.cipher.2", null));
        // A storage made with a null passcode must read what the no-passcode storage wrote.
        assertArrayEquals(data, SecureStorageFactory.getStorageInstance(context, null).read("booking"));
    }

    @Test
    public void earlierInstallsRawKeyLeavesThePreferencesAndStillReads() throws Exception {
        SecretKey oldKey = AesCryptographyTest.newKey();
        // An earlier install's state is rebuilt here: the raw key, encoded with ByteCodec, is
        // placed in the preference, and data is written directly under that key.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("daon.cipher.2", ByteCodec.encode(oldKey.getEncoded())).commit();
        new FileSecureStorage(context, new AesCryptography(), oldKey).write("booking", data);

        assertArrayEquals(data, SecureStorageFactory.getStorageInstance(context).read("booking"));
        // The first read must both decrypt with the old key and remove the preference. The second
        // read then shows the data is still readable once the preference is gone.
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("daon.cipher.2", null));
        assertArrayEquals(data, SecureStorageFactory.getStorageInstance(context).read("booking"));
    }

    @Test
    public void passcodeStorageNeedsTheSamePasscode() throws Exception {
        SecureStorageFactory.getStorageInstance(context, "").write("booking", data);

        assertArrayEquals(data, SecureStorageFactory.getStorageInstance(context, "").read("booking"));
        try {
            // A wrong passcode either throws or yields other bytes. Either way it must never give
            // back the plaintext.
            assertFalse(Arrays.equals(data, SecureStorageFactory.getStorageInstance(context, "9999").read("booking")));
        } catch (Exception wrongPadding) {
            // CBC without a MAC: a wrong key shows as a padding failure or as other bytes
        }
    }

    @Test
    public void keyStoreInstanceMakesKeysWithTheParameters() throws Exception {
        Bundle params = new Bundle();
        params.putString("key.property.algorithm", "EC");
        SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(context, "1234", params);

        keyStore.createKeyPair("device");

        assertTrue(keyStore.verify("device", data, keyStore.sign("device", data)));
        // A key store made with a null passcode must still see the alias created under passcode
        // "1234".
        assertTrue(SecureStorageFactory.getKeyStoreInstance(context, null).hasKey("device"));
    }

    @Test
    public void cryptographyInstancesRoundTrip() throws Exception {
        Cryptography aes = SecureStorageFactory.getCryptographyInstance();
        SecretKey key = AesCryptographyTest.newKey();
        // The passcode-based instance round-trips with a null key, since LegacyCryptographyTest
        // shows it decrypts from the passcode alone.
        Cryptography legacy = SecureStorageFactory.getCryptographyInstance("pass");

        assertArrayEquals(data, aes.decrypt(aes.encrypt(data, key), key));
        assertArrayEquals(data, legacy.decrypt(legacy.encrypt(data, null), null));
    }
}
