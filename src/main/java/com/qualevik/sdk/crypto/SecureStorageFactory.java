package com.qualevik.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import com.qualevik.sdk.crypto.storage.FileSecureStorage;
import com.qualevik.sdk.crypto.cipher.AesCryptography;
import com.qualevik.sdk.crypto.cipher.LegacyCryptography;
import com.qualevik.sdk.crypto.util.ByteCodec;
import com.qualevik.sdk.crypto.keystore.AndroidSecureKeyStore;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecureStorageFactory {

    /**
     * Returns a Secure Storage implementation that uses AES cryptography.
     * The secret key is an AES key kept in the Android KeyStore.
     */
    public static SecureStorage getStorageInstance(Context context) {
        return new FileSecureStorage(context, new AesCryptography(), getOrCreateSecretKey(context));
    }

    /**
     * Returns a Secure Storage implementation whose cryptography derives its keys
     * from the passcode with PBKDF2WithHmacSHA1. Without a passcode the default
     * implementation is returned.
     */
    public static SecureStorage getStorageInstance(Context context, String passcode) {
        // A null passcode is the only case that falls back; an empty passcode still selects the
        // passcode-derived cryptography.
        if (passcode == null) {
            return getStorageInstance(context);
        }
        // Passcode-derived cryptography ignores the supplied secret key when encrypting, but the
        // key is still created so both paths share the same constructor.
        return new FileSecureStorage(context, new LegacyCryptography(passcode), getOrCreateSecretKey(context));
    }

    /**
     * Returns a Secure KeyStore implementation that uses AES cryptography for keys kept in files.
     * @param keyParams Optional key properties (algorithm, size, curve, authentication, attestation challenge)
     * @throws NoSuchAlgorithmException If the requested algorithm is neither RSA nor EC
     */
    public static SecureKeyStore getKeyStoreInstance(Context context, Bundle keyParams) throws NoSuchAlgorithmException {
        return new AndroidSecureKeyStore(context, new AesCryptography(), getOrCreateSecretKey(context), keyParams);
    }

    /**
     * Returns a Secure KeyStore implementation whose cryptography for keys kept in files
     * depends on the passcode. Without a passcode the default implementation is returned.
     * @throws NoSuchAlgorithmException If the requested algorithm is neither RSA nor EC
     */
    public static SecureKeyStore getKeyStoreInstance(Context context, String passcode, Bundle keyParams) throws NoSuchAlgorithmException {
        // As above, only null selects the default; any non-null passcode, even empty, changes the
        // file format to include a salt.
        if (passcode == null) {
            return getKeyStoreInstance(context, keyParams);
        }
        return new AndroidSecureKeyStore(context, new LegacyCryptography(passcode), getOrCreateSecretKey(context), keyParams);
    }

    /**
     * Returns a cryptography implementation which uses AES with the supplied key.
     */
    public static Cryptography getCryptographyInstance() {
        return new AesCryptography();
    }

    /**
     * Returns a cryptography implementation which derives its keys from the passcode.
     */
    public static Cryptography getCryptographyInstance(String passcode) {
        return new LegacyCryptography(passcode);
    }

    private static SecretKey getOrCreateSecretKey(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        //Load the existing key if one already exists
        SecretKey secretKey = null;
        // The key is kept in the Android KeyStore under this name, so every storage and keystore
        // built here shares the same AES key across app runs. An earlier install kept the raw key
        // in the preference entry of the same name; it moves into the KeyStore as it is, so what
        // it encrypted stays readable.
        String encodedKey = preferences.getString("daon.cipher.2", null);

        if (encodedKey != null) {
            // The entry holds the encoded form of the raw key bytes; decoding must mirror the
            // encoding used when the key was stored.
            byte[] raw = ByteCodec.decode(encodedKey);
            secretKey = new SecretKeySpec(raw, "AES");
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (secretKey != null) {
                // The caller supplies each IV (a random one), so randomized encryption is not required
                keyStore.setEntry("daon.cipher.2", new KeyStore.SecretKeyEntry(secretKey),
                        new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .setRandomizedEncryptionRequired(false)
                                .build());
                preferences.edit().remove("daon.cipher.2").commit();
            } else if (!keyStore.containsAlias("daon.cipher.2")) {
                //Create a new key in the KeyStore as one does not yet exist
                KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGen.init(new KeyGenParameterSpec.Builder("daon.cipher.2", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                keyGen.generateKey();
            }
            secretKey = (SecretKey) keyStore.getKey("daon.cipher.2", null);
        } catch (Exception e) {
            // If the KeyStore fails the exception is swallowed: an earlier install's key is
            // returned from its preference entry, else null, so callers receive a storage or
            // keystore built with a null key.
            e.printStackTrace();
        }

        return secretKey;
    }
}
