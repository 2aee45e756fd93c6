package com.qualevik.sdk.crypto.cipher;

import com.qualevik.sdk.crypto.Cryptography;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

public class AesCryptography implements Cryptography	{
	
	/**
	 * Derive a 256-bit secret key from the password and salt using PBKDF2WithHmacSHA1
	 * with 1000 iterations.
	 * @param password Password the key is derived from.
	 * @param salt Salt used for the derivation.
	 * @return The derived {@code SecretKey}.
	 */
	@Override
	public SecretKey getSecretKey(String password, byte[] salt) throws Exception {
		// Each derivation costs 1000 HMAC-SHA1 rounds, and a 256-bit length yields a 32-byte AES
		// key; a null password throws here.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		return factory.generateSecret(spec);
	}
	
	/**
	 * Encrypt the given InputStream and write to the given OutputStream.
	 * <p>
	 * <b>Note</b>: The output is produced in the
	 * format [iv]+[encrypted_data].
	 * @param input InputStream to be encrypted.
	 * @param output OutputStream the encrypted data will be written to.
	 * @param secretKey AES key used for encryption
	 * @return The digest of the written data.
	 */
	@Override
	public byte[] encrypt(InputStream input, OutputStream output, SecretKey secretKey) throws Exception {

		try	{
			//Generate a secure random initialization vector
	        SecureRandom random = new SecureRandom();
	        byte[] iv = new byte[16];
	        random.nextBytes(iv);
	        // CBC with PKCS7 padding always adds 1 to 16 bytes, so ciphertext length is the input
	        // length rounded up to the next multiple of 16, e.g. 20 bytes become 32.
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
	        
	        //Initialize the AES cipher
	        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
	        
	        //Construct a CipherInputStream to encrypt the input InputStream
			CipherInputStream cipherInput = new CipherInputStream(input, cipher);

	        //Construct a DigestOutputStream to provide the digest of the final output stream
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			DigestOutputStream digestOutput = new DigestOutputStream(output, messageDigest);
			
			//Writes the iv to the stream in plain text
			digestOutput.write(iv, 0, iv.length);
	
			copyStream(cipherInput, digestOutput);

			//Returns the digest
			return digestOutput.getMessageDigest().digest();
			
		} finally {
			// Only the output is closed here; the input stays open for the caller, unlike decrypt
			// and the passcode-derived encrypt.
			if (output != null)	{
				output.close();
			}
		}
	}

	/**
	 * Reads through the cipher until end of stream, so padding is processed when the stream ends;
	 * a wrong key or corrupt data fails on that last read.
	 */
	protected void copyStream(CipherInputStream cipherInput, OutputStream output) throws Exception {

		byte[] buffer = new byte[1024];
		int total;
		while ((total = cipherInput.read(buffer)) != -1) {
			output.write(buffer, 0, total);
		}
		// Flushing pushes all buffered bytes through the digest stream before the digest is taken.
		output.flush();
	}
	
	/**
	 * Decrypt the given InputStream and write to the given OutputStream.
	 * <p>
	 * <b>Note</b>: The input is required to be
	 * in the format [iv]+[encrypted_data].
	 * @param input InputStream to be decrypted.
	 * @param output OutputStream the decrypted data will be written to.
	 * @param secretKey AES key used for decryption
	 * @return The digest of the decrypted data.
	 */
	@Override
	public byte[] decrypt(InputStream input, OutputStream output, SecretKey secretKey) throws Exception {
		
		try	{
	
	        //Read the initialization vector
	        byte[] iv = new byte[16];
	        // An input shorter than 16 bytes, including empty input, is rejected before any cipher
	        // is created.
	        new DataInputStream(input).readFully(iv);
	        
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
	        
	        //Initialize the AES cipher
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			
	        //Construct a CipherInputStream to decrypt the input InputStream
			CipherInputStream cipherInput = new CipherInputStream(input, cipher);
			
	        //Construct a DigestOutputStream to provide the digest of the final output stream
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			DigestOutputStream digestOutput = new DigestOutputStream(output, messageDigest);
			
			copyStream(cipherInput, digestOutput);

			//Returns the digest
			return digestOutput.getMessageDigest().digest();
			
		} finally {
			
			if (input != null)	{
				input.close();
			}
			if (output != null)	{
				output.close();
			}
		}
	}
	
	@Override
	public byte[] encrypt(byte[] data, SecretKey key) throws Exception { 
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The returned digest is discarded; only the encrypted bytes in the buffer are returned.
		encrypt(new ByteArrayInputStream(data), output, key);
		return output.toByteArray();
	}

	@Override
	public byte[] decrypt(byte[] data, SecretKey key) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		decrypt(new ByteArrayInputStream(data), output, key);
		return output.toByteArray();
	}
}
