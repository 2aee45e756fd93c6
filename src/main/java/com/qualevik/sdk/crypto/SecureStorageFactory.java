package com.qualevik.sdk.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.qualevik.sdk.crypto.storage.FileSecureStorage;
import com.qualevik.sdk.crypto.cipher.AesCryptography;
import com.qualevik.sdk.crypto.cipher.LegacyCryptography;
import com.qualevik.sdk.crypto.util.ByteCodec;
import com.qualevik.sdk.crypto.keystore.AndroidSecureKeyStore;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecureStorageFactory {

    /**
     * Returns a Secure Storage implementation that uses AES cryptography.
     * The secret key is an AES key kept in the default shared preferences.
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
        // The stored key is always read from and written to this one preference entry, so every
        // storage and keystore built here shares the same AES key across app runs.
        String key2 = preferences.getString("daon.cipher.2", null);

        if (key2 != null) {
            // The entry holds the encoded form of the raw key bytes; decoding must mirror the
            // encoding used when the key was stored.
            byte[] raw = ByteCodec.decode(key2);
            secretKey = new SecretKeySpec(raw, "AES");
        } else {
            //Create and store a new key as one does not yet exist
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                // A 256-bit key gives 32 raw bytes, which is the length later decoded back into
                // the key spec.
                keyGen.init(256);
                secretKey = keyGen.generateKey();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("daon.cipher.2", ByteCodec.encode(secretKey.getEncoded()));
                // The write is synchronous, so the key is persisted before it is returned and a
                // second call in the same process finds it.
                editor.commit();
            } catch (Exception e) {
                // If generation or storage fails the exception is swallowed and the method returns
                // null, so callers receive a storage or keystore built with a null key.
                e.printStackTrace();
            }
        }

        return secretKey;
    }
}
