/*
 * Encrypts and decrypts streams with AES-GCM, leaving the key and the header format to subclasses.
 * encrypt takes the key from getSecretKey, has the subclass build an encrypting cipher and write
 * its header, then streams the content through transform. decrypt has the subclass read that
 * header back into a decrypting cipher and streams the rest the same way. The key alias is the
 * only state held here, and it is all the parcel carries.
 */
package com.veldenia.encryptor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base of the Encryptors: encrypts content with AES-GCM under the secret key that the subclass keeps.
 * The encrypted form is the subclass's cipher header followed by the ciphertext and its tag.
 */
public abstract class AesEncryptor implements Parcelable {

    static final String CIPHER_TRANS_AES = "AES/GCM/NoPadding";

    protected String keyAlias;

    protected AesEncryptor(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    protected AesEncryptor(Parcel in) {
        // This read must match writeToParcel, which writes the alias and nothing else.
        keyAlias = in.readString();
    }

    public abstract void generateKey(Context context) throws GeneralSecurityException, IOException;

    public abstract boolean isSupported();

    protected abstract SecretKey getSecretKey() throws GeneralSecurityException, IOException;

    protected abstract Cipher makeEncryptCipher(String transformation, SecretKey secretKey)
            throws GeneralSecurityException;

    protected abstract Cipher readCipherHeader(String transformation, SecretKey secretKey, DataInputStream in)
            throws GeneralSecurityException, IOException;

    protected abstract void writeCipherHeader(Cipher cipher, DataOutputStream out)
            throws GeneralSecurityException, IOException;

    /**
     * Encrypts the content of in to out. Neither stream is closed.
     */
    public void encrypt(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
        Cipher cipher = makeEncryptCipher(CIPHER_TRANS_AES, getSecretKey());
        DataOutputStream dataOut = new DataOutputStream(out);
        // The header goes out before any ciphertext because decrypt reads it first to rebuild the
        // cipher.
        writeCipherHeader(cipher, dataOut);
        transform(cipher, in, dataOut);
    }

    /**
     * Decrypts what encrypt wrote. A wrong key or altered content throws AEADBadTagException.
     */
    public void decrypt(InputStream in, OutputStream out) throws GeneralSecurityException, IOException {
        DataInputStream dataIn = new DataInputStream(in);
        // The header read and transform share one DataInputStream, so the content is read from the
        // byte right after the header.
        transform(readCipherHeader(CIPHER_TRANS_AES, getSecretKey(), dataIn), dataIn, out);
    }

    private static void transform(Cipher cipher, InputStream in, OutputStream out)
            throws GeneralSecurityException, IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            // update can return null when no output is ready yet, so only non-null parts are
            // written.
            byte[] part = cipher.update(buffer, 0, count);
            if (part != null) {
                out.write(part);
            }
        }
        // doFinal emits what remains, with the tag when encrypting; when decrypting, a tag that
        // does not match throws here.
        out.write(cipher.doFinal());
        out.flush();
    }

    protected byte[] genBytes(int length) throws GeneralSecurityException {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * Wraps the IV the cipher was initialised with, for a subclass that needs it as a parameter
     * spec.
     */
    protected IvParameterSpec getParameterSpec(Cipher cipher) {
        return new IvParameterSpec(cipher.getIV());
    }

    protected byte[] getSpecIV(IvParameterSpec spec) {
        return spec.getIV();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(keyAlias);
    }
}
