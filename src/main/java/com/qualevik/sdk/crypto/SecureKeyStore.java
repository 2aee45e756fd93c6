package com.qualevik.sdk.crypto;

import java.security.PublicKey;
import java.util.Date;

import javax.crypto.SecretKey;

/**
 * Keys kept by name: secret keys and key pairs, and the operations done with them.
 */
public interface SecureKeyStore {

	void createSecretKey(String keyName) throws Exception;

	void createKeyPair(String keyName) throws Exception;

	byte[] sign(String keyName, byte[] data) throws Exception;

	boolean verify(String alias, byte[] data, byte[] signatureBytes) throws Exception;

	byte[] encrypt(String keyName, byte[] data) throws Exception;

	byte[] decrypt(String keyName, byte[] data) throws Exception;

	boolean removeKey(String keyName) throws Exception;

	boolean hasKey(String alias) throws Exception;

	PublicKey getPublicKey(String alias) throws Exception;

	SecretKey getSecretKey(String alias) throws Exception;

	boolean isStoredInHardware(String alias) throws Exception;

	Date getDate(String keyName) throws Exception;

	String getKeyAttestationData(String keyName) throws Exception;
}
