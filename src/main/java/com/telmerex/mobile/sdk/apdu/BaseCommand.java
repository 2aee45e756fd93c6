package com.telmerex.mobile.sdk.apdu;

import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.keystore.KeyNotFoundException;
import com.telmerex.mobile.sdk.keystore.KeySet;
import com.telmerex.mobile.sdk.keystore.KeyStore2;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.session.KeyCipher;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The checks and MACs the APDU commands share. An APDU is its length byte (the count of the bytes
 * after it), the command code, then the command's data; a MACed APDU or response ends in an 8-byte
 * MAC over all bytes before it. Failed checks throw ApduException with status 2 (wrong length) or
 * 3 (wrong parameter).
 */
public class BaseCommand {

    private static final byte WRONG_LENGTH = 2;
    protected static final byte WRONG_PARAMETER = 3;
    protected static final int MAC_LENGTH = 8;
    protected static final int BLOCK = 16;

    /** The length byte is the expected one and the APDU holds exactly that many bytes after it. */
    protected static void checkLength(int expected, int lengthByte, int apduLength) throws ApduException {
        // Example: expected 12 accepts only a 13-byte APDU whose first byte is 12.
        checkLengthRange(expected, expected, lengthByte, apduLength);
    }

    protected static void checkLengthRange(int min, int max, int lengthByte, int apduLength) throws ApduException {
        if (lengthByte < min || lengthByte > max || apduLength != lengthByte + 1) {
            throw new ApduException(WRONG_LENGTH);
        }
    }

    /** The data length a command gives is the length of its data field. */
    protected static void checkDataLength(int length, int available) throws ApduException {
        if (length != available) {
            throw new ApduException(WRONG_LENGTH);
        }
    }

    /** The data length a command gives fits in its (padded) data field. */
    protected static void checkBounds(int length, int available) throws ApduException {
        if (length > available) {
            throw new ApduException(WRONG_LENGTH);
        }
    }

    /** length bytes from offset lie inside data of this size. */
    protected static void checkRange(int length, int offset, int dataSize) throws ApduException {
        // The sum is taken as a long so a large offset cannot wrap to a small value. A negative
        // offset is rejected.
        if (offset < 0 || (long) offset + length > dataSize) {
            throw new ApduException(WRONG_PARAMETER);
        }
    }

    /** The APDU's trailing MAC is the one over its other bytes. */
    protected static boolean verifyMac(KeyCipher cipher, byte[] apdu) throws GeneralSecurityException {
        // An APDU shorter than a MAC cannot carry one, so it fails.
        if (apdu.length < MAC_LENGTH) {
            return false;
        }
        byte[] mac = mac(cipher, Arrays.copyOf(apdu, apdu.length - MAC_LENGTH));
        // isEqual compares every byte whatever the position of the first difference.
        return MessageDigest.isEqual(mac, Arrays.copyOfRange(apdu, apdu.length - MAC_LENGTH, apdu.length));
    }

    /** The MAC over the response written so far. */
    protected static byte[] computeMac(KeyCipher cipher, ByteArrayOutputStream output) throws GeneralSecurityException {
        return mac(cipher, output.toByteArray());
    }

    /** The cipher's reader authenticated with one of the key set's keys. */
    protected static boolean isKeyAllowed(KeySet keySet, KeyCipher cipher) {
        // A null cipher is never allowed.
        return cipher != null && (cipher.isAuthenticatedWith(keySet.getReadOnlyKey())
                || cipher.isAuthenticatedWith(keySet.getReadWriteKey()) || cipher.isAuthenticatedWith(keySet.getWriteOnlyKey()));
    }

    /** The key set of the active file a reader selects by its key reference; status 1 if there is none. */
    protected static KeySet resolveKeySet(CardSession session, FileKeyRef keyRef, KeyCipher cipher, KeyStore2 keyStore)
            throws ApduException {
        try {
            return keyStore.getKeySet(keyRef, false);
        } catch (KeyNotFoundException e) {
            throw new ApduException((byte) 1);
        }
    }

    /** CBC-MAC: the first 8 bytes of the last block of the zero-padded data encrypted with the session key. */
    private static byte[] mac(KeyCipher cipher, byte[] data) throws GeneralSecurityException {
        // The data is rounded up to a multiple of 16, with at least 16 bytes: 0 or 13 bytes give
        // 16, and 33 bytes give 48.
        byte[] padded = Arrays.copyOf(data, Math.max(BLOCK, (data.length + BLOCK - 1) / BLOCK * BLOCK));
        byte[] encrypted = cipher.encrypt(padded);
        // The MAC is bytes 0 to 7 of the last 16-byte block. For example, 48 encrypted bytes yield
        // bytes 32 to 39.
        return Arrays.copyOfRange(encrypted, encrypted.length - BLOCK, encrypted.length - BLOCK + MAC_LENGTH);
    }
}
