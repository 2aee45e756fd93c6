/*
 * Seals LC messages under a file key with AES-GCM and opens them again. seal draws a fresh random
 * nonce, encrypts and puts the nonce in front of the result; open splits that prefix off and
 * decrypts the rest with it. Both go through crypt, which turns any cipher or key failure into a
 * FILE_INVALID StorageException.
 */
package com.telmerex.mobile.sdk.r;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and MACs LC messages with a file's key (mode ENCRYPTED_MACED_FILE_KEYS): AES-GCM, the
 * 12-byte nonce ahead of the ciphertext and its 16-byte tag.
 */
public final class LcMessageCipher {

    private static final int NONCE_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private LcMessageCipher() {
    }

    /**
     * A 10-byte message seals to 12 + 10 + 16 = 38 bytes: nonce, ciphertext, tag.
     */
    public static byte[] seal(byte[] fileKey, byte[] message) throws StorageException {
        byte[] nonce = new byte[NONCE_LENGTH];
        // GCM with one key and a repeated nonce loses both secrecy and authenticity, so every seal
        // draws a new nonce.
        RANDOM.nextBytes(nonce);
        byte[] sealed = crypt(Cipher.ENCRYPT_MODE, fileKey, nonce, message, 0, message.length);
        byte[] result = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, result, NONCE_LENGTH, sealed.length);
        return result;
    }

    /** The plain message; a message not sealed with this key fails as FILE_INVALID. */
    public static byte[] open(byte[] fileKey, byte[] sealed) throws StorageException {
        // Input under 12 bytes holds no whole nonce to copy; longer input that is still too short
        // for the tag fails inside crypt instead.
        if (sealed.length < NONCE_LENGTH) {
            throw StorageException.of(ErrorCode.FILE_INVALID, "LC message is not authentic");
        }
        return crypt(Cipher.DECRYPT_MODE, fileKey, Arrays.copyOf(sealed, NONCE_LENGTH), sealed, NONCE_LENGTH,
                sealed.length - NONCE_LENGTH);
    }

    private static byte[] crypt(int mode, byte[] fileKey, byte[] nonce, byte[] data, int offset, int length)
            throws StorageException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(fileKey, "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw StorageException.of(ErrorCode.FILE_INVALID, "LC message is not authentic");
        }
    }
}
