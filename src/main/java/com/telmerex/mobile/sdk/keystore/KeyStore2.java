package com.telmerex.mobile.sdk.keystore;

import android.content.SharedPreferences;
import android.util.Base64;

import com.telmerex.mobile.sdk.ak.Deployment;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key sets of the device's deployed files and the files' data, which the card's readers read
 * and write. The data is kept encrypted (AES-CTR) with a key derived from the file's RW key and
 * storage id (HMAC-SHA256); data never written reads as zeros.
 */
public class KeyStore2 {

    /**
     * Asked on every lookup, so a file deployed or removed since the last call is seen.
     */
    private final Supplier<List<Deployment>> files;
    private final SharedPreferences storage;

    public KeyStore2(Supplier<List<Deployment>> files, SharedPreferences storage) {
        this.files = files;
        this.storage = storage;
    }

    /**
     * The key set of the deployed file named by this reference.
     *
     * @param includeInactive also a file the user has not activated
     */
    public KeySet getKeySet(FileKeyRef keyRef, boolean includeInactive) throws KeyNotFoundException {
        for (Deployment file : files.get()) {
            KeySet keySet = new KeySet(file);
            // Only a ready file matches, an inactive one only when includeInactive is set; the
            // first match in list order wins.
            if (file.isReady() && (includeInactive || file.isActive()) && keySet.isNamedBy(keyRef)) {
                return keySet;
            }
        }
        throw new KeyNotFoundException("No active file has this key reference");
    }

    /** Up to length bytes of the file's data from offset; fewer where the data ends. */
    public synchronized byte[] readData(KeySet keySet, int offset, int length) throws KeyDerivationException {
        byte[] data = load(keySet);
        // The end is kept at or after offset, so a negative length gives an empty array; 16 bytes
        // read at offset 10 for 10 give bytes 10 to 15. An offset past the end throws.
        return Arrays.copyOfRange(data, offset, Math.max(offset, Math.min(offset + length, data.length)));
    }

    public synchronized void writeData(KeySet keySet, int offset, byte[] bytes) throws KeyDerivationException {
        byte[] data = load(keySet);
        // The data never grows: bytes running past its size throw before anything is stored.
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        // The whole data is encrypted again and stored under the storage id; apply writes
        // asynchronously.
        storage.edit().putString(keySet.getStorageId(), Base64.encodeToString(crypt(keySet, data), Base64.NO_WRAP)).apply();
    }

    private byte[] load(KeySet keySet) throws KeyDerivationException {
        String stored = storage.getString(keySet.getStorageId(), null);
        // Nothing stored yet reads as data_size zero bytes.
        return stored == null ? new byte[keySet.getDataSize()] : crypt(keySet, Base64.decode(stored, Base64.NO_WRAP));
    }

    private static byte[] crypt(KeySet keySet, byte[] data) throws KeyDerivationException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keySet.getReadWriteKey(), "HmacSHA256"));
            // AES-128 key: the first 16 of the 32 HMAC-SHA256 bytes over the storage id, keyed
            // with the RW key.
            byte[] dataKey = Arrays.copyOf(mac.doFinal(keySet.getStorageId().getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // CTR with the same key and IV is its own inverse, so load and writeData share crypt.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dataKey, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KeyDerivationException("No data key for " + keySet.getStorageId(), e);
        }
    }
}
