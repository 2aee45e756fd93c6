package com.qualevik.sdk.crypto;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts streams and byte arrays with a secret key.
 */
public interface Cryptography {

	SecretKey getSecretKey(String password, byte[] salt) throws Exception;

	byte[] encrypt(InputStream input, OutputStream output, SecretKey secretKey) throws Exception;

	byte[] decrypt(InputStream input, OutputStream output, SecretKey secretKey) throws Exception;

	byte[] encrypt(byte[] data, SecretKey key) throws Exception;

	byte[] decrypt(byte[] data, SecretKey key) throws Exception;
}
