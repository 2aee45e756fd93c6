package com.qualevik.sdk.crypto;

/**
 * Named data kept encrypted.
 */
public interface SecureStorage {

	/**
	 * Writing a name again replaces the data last stored under it.
	 */
	void write(String name, byte[] data) throws Exception;

	/**
	 * Returns the bytes last written under the name, decrypted.
	 */
	byte[] read(String name) throws Exception;
}
