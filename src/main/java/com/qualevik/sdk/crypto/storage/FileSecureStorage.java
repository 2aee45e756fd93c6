package com.qualevik.sdk.crypto.storage;

import android.content.Context;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.crypto.SecretKey;

/**
 * Secure Storage in the app's private files, one file a name, encrypted with the given cryptography and key.
 */
public class FileSecureStorage implements SecureStorage {

	protected Context context;
	protected Cryptography cryptography;
	protected SecretKey secretKey;

	public FileSecureStorage(Context context, Cryptography cryptography, SecretKey secretKey) {
		this.context = context;
		this.cryptography = cryptography;
		this.secretKey = secretKey;
	}

	@Override
	public void write(String name, byte[] data) throws Exception {
		// MODE_PRIVATE without MODE_APPEND truncates, so each write replaces the whole file for
		// that name. A name holding a path separator throws IllegalArgumentException.
		cryptography.encrypt(new ByteArrayInputStream(data), context.openFileOutput(name, Context.MODE_PRIVATE), secretKey);
	}

	@Override
	public byte[] read(String name) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The whole decrypted content is held in memory. A name never written throws
		// FileNotFoundException from openFileInput.
		cryptography.decrypt(context.openFileInput(name), output, secretKey);
		return output.toByteArray();
	}
}
