/*
 * Runs the README flow with a storage and a key store both built by the factory for the
 * Robolectric application. It prints each result instead of asserting it, so the test passes
 * unless a call throws.
 */
package com.qualevik.sdk.crypto;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * The library's example (README): puts a secret into secure storage and reads it back, then signs it
 * with a key pair of the key store and verifies the signature.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] secret = "door code 4711".getBytes(StandardCharsets.UTF_8);

        SecureStorage storage = SecureStorageFactory.getStorageInstance(context);
        storage.write("door", secret);
        // read must return the bytes written under the same name, which are printed as UTF-8 text.
        System.out.println("wrote 'door code 4711' as 'door', read back: '"
                + new String(storage.read("door"), StandardCharsets.UTF_8) + "'");

        Bundle keyParams = new Bundle();
        // Without this entry the key store makes RSA pairs, as AndroidSecureKeyStoreTest shows;
        // "EC" makes an elliptic-curve pair for signing.
        keyParams.putString("key.property.algorithm", "EC");
        SecureKeyStore keyStore = SecureStorageFactory.getKeyStoreInstance(context, keyParams);
        keyStore.createKeyPair("signer");
        byte[] signature = keyStore.sign("signer", secret);
        System.out.println("key pair 'signer' (" + keyStore.getPublicKey("signer").getAlgorithm() + ") signed it: "
                + signature.length + " bytes");
        System.out.println("signature verified: " + keyStore.verify("signer", secret, signature));
        // The message differs from the signed one by a single digit, so the same signature is
        // expected to print false.
        System.out.println("signature verified for 'door code 4712': "
                + keyStore.verify("signer", "door code 4712".getBytes(StandardCharsets.UTF_8), signature));
    }
}
