/*
 * A runnable example rather than a check: it creates an encryptor for the alias "example" in the
 * app's files directory and generates its key. It then streams a UTF-8 text through encrypt and
 * the result back through decrypt, printing each step. No assertion compares the decrypted text
 * with the original.
 */
package com.veldenia.encryptor;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The library's example (README): generates a key, encrypts a text and decrypts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AesEncryptorExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String text = "room 101, valid until noon";

        AesEncryptor encryptor = new SimpleAesEncryptor("example", context.getFilesDir());
        // The key must exist before encrypt or decrypt is called.
        encryptor.generateKey(context);
        System.out.println("key 'example' generated, supported: " + encryptor.isSupported());

        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        encryptor.encrypt(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), encrypted);
        // The printed size is that of the encrypted output, not of the text.
        System.out.println("encrypted '" + text + "': " + encrypted.size() + " bytes");

        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        encryptor.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
        System.out.println("decrypted: '" + decrypted.toString(StandardCharsets.UTF_8.name()) + "'");
    }
}
