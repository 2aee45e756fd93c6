package com.veldenia.encryptor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This Encryptor encrypts your files using AES.  The secret AES key is stored at the specified key location.
 */
public class SimpleAesEncryptor extends AesEncryptor {

    protected File secretKeyFile;

    public SimpleAesEncryptor(String keyAlias, File keyDir) {
        super(keyAlias);
        // The key file is named from the alias, so instances with the same alias and directory
        // share one file.
        secretKeyFile = new File(keyDir, keyAlias + ".key");
    }

    public static boolean isEncryptorSupported() {
        // Needs only javax.crypto and file access, so there is no API level check.
        return true;
    }

    @Override
    public void generateKey(Context context) throws GeneralSecurityException, IOException {
        // Make the symmetric AES key that will actually encrypt content
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // The generator is not initialized, so the provider's default size applies. Saving
        // overwrites any earlier key, which makes content encrypted under it unreadable.
        SecretKey secretKey = generator.generateKey();

        // Save the secretKey on persistent storage
        saveSecretKey(context, secretKey);
    }

    /**
     * Returns the java (raw, unwrapped) AES secret key.
     *
     * @return
     * @throws GeneralSecurityException
     * @throws IOException
     */
    @Override
    protected SecretKey getSecretKey() throws GeneralSecurityException, IOException {
        DataInputStream in = null;
        Exception thrownException = null;

        try {
            in = new DataInputStream(new FileInputStream(secretKeyFile));
            // The file layout is a 4-byte length followed by the raw key bytes, as written by
            // saveSecretKey.
            int keyLen = in.readInt();
            byte[] key = new byte[keyLen];
            in.readFully(key);

            // The key size follows the stored length. For example, 16 bytes gives AES-128.
            return new SecretKeySpec(key, 0, keyLen, "AES");
        } catch (Exception e) {
            thrownException = e;
            throw e;
        } finally {
            StreamUtils.closeStream(in, thrownException);
        }
    }

    @Override
    public boolean isSupported() {
        return isEncryptorSupported();
    }

    /**
     * Generates a new encrypting Cipher from the specified key, with a random 12-byte IV.
     *
     * @param transformation cipher transformation name
     * @param secretKey   AES key for encrypting
     * @return
     */
    @Override
    protected Cipher makeEncryptCipher(String transformation, SecretKey secretKey)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        // Each encrypt cipher gets a new IV, which writeCipherHeader stores for decryption.
        byte[] iv = genBytes(12);
        IvParameterSpec parameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
        return cipher;
    }

    @Override
    protected Cipher readCipherHeader(String transformation, SecretKey secretKey, DataInputStream in)
            throws GeneralSecurityException, IOException {

        // Read IV bytes
        int gcmIvLen = in.readInt();
        byte[] iv = new byte[gcmIvLen];
        // The header is an int length followed by the IV. It must be read before any encrypted
        // content.
        in.readFully(iv);

        // Get Cipher that can Decrypt
        Cipher cipher = Cipher.getInstance(transformation);
        IvParameterSpec parameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
        return cipher;
    }

    /**
     * Write the AES secret key to persistent storage
     *
     * @param context
     * @param secretKey
     * @throws IOException
     */
    protected void saveSecretKey(Context context, SecretKey secretKey) throws IOException {
        Exception thrownException = null;
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(secretKeyFile));

            // The raw key bytes are written as they are, without wrapping.
            byte[] encodedKey = secretKey.getEncoded();
            out.writeInt(encodedKey.length);
            out.write(encodedKey);
        } catch (Exception e) {
            thrownException = e;
            throw e;
        } finally {
            StreamUtils.closeStream(out, thrownException);
        }
    }

    /**
     * Write the IV bytes to the file (prepended to the encrypted content)
     * @param cipher
     * @param out
     * @throws GeneralSecurityException
     * @throws IOException
     */
    @Override
    protected void writeCipherHeader(Cipher cipher, DataOutputStream out)
            throws GeneralSecurityException, IOException {
        // For example, a 12-byte IV gives a header of 4 + 12 = 16 bytes before the content.
        byte[] iv = getSpecIV(getParameterSpec(cipher));
        out.writeInt(iv.length);
        out.write(iv);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Base fields go first, then the key file path, matching the read order in the Parcel
        // constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeString(secretKeyFile.toString());
    }

    // Implementation to receive instances of Parcelable that contain a SimpleAesEncryptor
    public static final Parcelable.Creator<SimpleAesEncryptor> CREATOR
            = new Parcelable.Creator<SimpleAesEncryptor>() {

        public SimpleAesEncryptor createFromParcel(Parcel in) {
            return new SimpleAesEncryptor(in);
        }

        public SimpleAesEncryptor[] newArray(int size) {
            return new SimpleAesEncryptor[size];
        }
    };

    public SimpleAesEncryptor(Parcel in) {
        super(in);
        secretKeyFile = new File(in.readString());
    }

}
