package com.telmerex.mobile.sdk.session;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The card session's cipher: AES-128 in CBC mode with a zero IV over data zero-padded to 16-byte
 * blocks. A reader authenticates with one of the selected file's keys in two passes:
 * <ol>
 * <li>the card's challenge is its random RndB encrypted with the file key;</li>
 * <li>the reader answers with RndA and RndB rotated left by one byte, both encrypted with the file
 * key; the card checks RndB and answers with RndA rotated left, encrypted with the file key.</li>
 * </ol>
 * The session key is then RndA[0..3] RndB[0..3] RndA[12..15] RndB[12..15]; encrypt and decrypt
 * work with it.
 */
public class KeyCipher {

    /**
     * The AES block and key size in bytes. It is also the size of RndA, RndB and the session key.
     */
    private static final int BLOCK = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private byte[] fileKey;
    private byte[] challenge;
    private byte[] sessionKey;

    /** Starts an authentication with this file key; a previous session key is dropped. */
    public byte[] createChallenge(byte[] key) throws GeneralSecurityException {
        // Dropped first, so a failed new authentication never leaves the previous reader
        // authenticated.
        sessionKey = null;
        // Copied, so the caller cannot change the key between the two passes.
        fileKey = key.clone();
        challenge = new byte[BLOCK];
        RANDOM.nextBytes(challenge);
        // With NoPadding, a 16-byte input gives exactly one 16-byte block.
        return crypt(Cipher.ENCRYPT_MODE, fileKey, challenge);
    }

    /** Checks the reader's 32 bytes against the challenge and answers with the reader's RndA rotated. */
    public byte[] authenticate(byte[] data) throws GeneralSecurityException {
        if (challenge == null) {
            throw new GeneralSecurityException("No challenge is open");
        }
        byte[] rndB = challenge;
        // Single use: it is cleared before any check, so after a wrong answer the reader needs a
        // new challenge.
        challenge = null;
        // Input that is not a multiple of 16 bytes throws IllegalBlockSizeException. A 16-byte
        // input leaves a zero-filled second half to compare.
        byte[] plain = crypt(Cipher.DECRYPT_MODE, fileKey, data);
        byte[] rndA = Arrays.copyOf(plain, BLOCK);
        // Constant-time compare of the reader's second block with RndB rotated left by one byte.
        if (!MessageDigest.isEqual(Arrays.copyOfRange(plain, BLOCK, 2 * BLOCK), rotate(rndB))) {
            throw new GeneralSecurityException("The reader does not hold the file key");
        }
        // For example, RndA 00..0F and RndB 10..1F give 00 01 02 03 10 11 12 13 0C 0D 0E 0F 1C 1D
        // 1E 1F.
        byte[] key = new byte[BLOCK];
        System.arraycopy(rndA, 0, key, 0, 4);
        System.arraycopy(rndB, 0, key, 4, 4);
        System.arraycopy(rndA, 12, key, 8, 4);
        System.arraycopy(rndB, 12, key, 12, 4);
        sessionKey = key;
        return crypt(Cipher.ENCRYPT_MODE, fileKey, rotate(rndA));
    }

    /** True once a reader has authenticated with this file key. */
    public boolean isAuthenticatedWith(byte[] key) {
        // Also needs the same file key, so a change of key needs a new authentication.
        return sessionKey != null && key != null && MessageDigest.isEqual(fileKey, key);
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, sessionKey(), data);
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, sessionKey(), data);
    }

    private byte[] sessionKey() throws GeneralSecurityException {
        if (sessionKey == null) {
            throw new GeneralSecurityException("No reader is authenticated");
        }
        return sessionKey;
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The IV is zero on every call, so equal inputs under one key give equal outputs.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[BLOCK]));
        return cipher.doFinal(data);
    }

    private static byte[] rotate(byte[] block) {
        // copyOfRange pads one zero byte past the end, which the next line overwrites. For
        // example, 01 02 03 becomes 02 03 01.
        byte[] rotated = Arrays.copyOfRange(block, 1, block.length + 1);
        rotated[block.length - 1] = block[0];
        return rotated;
    }
}
