/*
 * Checks SimpleAesEncryptor under Robolectric by encrypting CONTENT into a byte array and
 * decrypting it back. The round trip is checked twice: with the same encryptor, and with a copy
 * rebuilt from a Parcel through CREATOR. The copy's ciphertext is fed through trickle, so decrypt
 * must cope with reads of one byte. The second test expects decrypt to throw AEADBadTagException
 * when one ciphertext bit is flipped or after generateKey runs again. It also expects encrypt to
 * throw FileNotFoundException for a name never given a key.
 */
package com.veldenia.encryptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class SimpleAesEncryptorTest {

    static final byte[] CONTENT = "door 3, level 2, valid until noon".getBytes(StandardCharsets.UTF_8);

    private final Context context = RuntimeEnvironment.getApplication();

    static byte[] encrypt(AesEncryptor encryptor, byte[] content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encryptor.encrypt(new ByteArrayInputStream(content), out);
        return out.toByteArray();
    }

    static byte[] decrypt(AesEncryptor encryptor, InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encryptor.decrypt(in, out);
        return out.toByteArray();
    }

    /** Hands out one byte a read, as a pipe or socket may. */
    public static InputStream trickle(byte[] data) {
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                // Caps each bulk read at one byte, while the end of the data still gives -1 from
                // super.read.
                return super.read(buffer, offset, Math.min(length, 1));
            }
        };
    }

    /** Encrypts, then decrypts with the encryptor itself and with its copy through a Parcel, fed one byte a read. */
    static <T extends AesEncryptor> void assertContentRoundTrips(T encryptor, Parcelable.Creator<T> creator) throws Exception {
        byte[] encrypted = encrypt(encryptor, CONTENT);
        Parcel parcel = Parcel.obtain();
        encryptor.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start what writeToParcel just
        // wrote; otherwise reading would begin past the written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();

        assertArrayEquals(CONTENT, decrypt(encryptor, new ByteArrayInputStream(encrypted)));
        assertArrayEquals(CONTENT, decrypt(copy, trickle(encrypted)));
    }

    @Test
    public void contentRoundTripsAlsoThroughParcelAndShortReads() throws Exception {
        SimpleAesEncryptor encryptor = new SimpleAesEncryptor("content", context.getFilesDir());
        encryptor.generateKey(context);

        assertContentRoundTrips(encryptor, SimpleAesEncryptor.CREATOR);
    }

    @Test
    public void tamperedContentOrAnotherKeyFails() throws Exception {
        SimpleAesEncryptor encryptor = new SimpleAesEncryptor("content", context.getFilesDir());
        encryptor.generateKey(context);
        byte[] encrypted = encrypt(encryptor, CONTENT);
        // Flips the lowest bit of the last byte; the same XOR with 1 below restores the original
        // ciphertext for the next check.
        encrypted[encrypted.length - 1] ^= 1;

        assertThrows(AEADBadTagException.class, () -> decrypt(encryptor, new ByteArrayInputStream(encrypted)));
        encrypted[encrypted.length - 1] ^= 1;
        // The test expects a second generateKey under the same name to replace the key, so the
        // restored ciphertext no longer authenticates.
        encryptor.generateKey(context);
        assertThrows(AEADBadTagException.class, () -> decrypt(encryptor, new ByteArrayInputStream(encrypted)));
        assertThrows(FileNotFoundException.class,
                () -> encrypt(new SimpleAesEncryptor("none", context.getFilesDir()), CONTENT));
    }
}
