package com.qualevik.sdk.crypto.cipher;

import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LegacyCryptography extends AesCryptography	{

	private String password;

	/**
	 * Constructor to initialize a newly created Cryptography object.
	 * @param pwd Password used to derive the encryption key.
	 */
	public LegacyCryptography(String pwd) {
		this.password = pwd;
		Log.i("DAON", "Legacy cryptography");
	}
	
	/**
	 * Encrypt the given InputStream and write to the given OutputStream.
	 * <p>
	 * The output is produced in the format [iv]+[salt]+[encrypted_data].
	 * @param input InputStream to be encrypted.
	 * @param output OutputStream the encrypted data will be written to.
	 * @param secretKey NOT USED.
	 * @return The digest of the written data.
	 */
	@Override
	public byte[] encrypt(InputStream input, OutputStream output, SecretKey secretKey) throws Exception {

		try	{

			//Generate a secure random salt
	        SecureRandom random = new SecureRandom();
	        // The salt is stored beside the ciphertext, so decrypt must read exactly these 32
	        // bytes after the 16-byte IV.
	        byte[] salt = new byte[32];
	        random.nextBytes(salt);

			//Generate an AES secret key from the app supplied password
	        SecretKey derivedKey = getSecretKey(password, salt);
	        // The derived key is rewrapped as an AES spec because the factory returns a PBKDF2 key
	        // that the cipher will not accept directly.
	        SecretKeySpec key = new SecretKeySpec(derivedKey.getEncoded(), "AES");
	        
	        //Generate a secure random initialization vector
	        byte[] iv = new byte[16];
	        random.nextBytes(iv);
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
	        
	        //Initialize the AES cipher
	        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
	        
	        //Construct a CipherInputStream to encrypt the input InputStream
			CipherInputStream cipherInput = new CipherInputStream(input, cipher);

	        //Construct a DigestOutputStream to provide the digest of the final output stream
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			DigestOutputStream digestOutput = new DigestOutputStream(output, messageDigest);
			
			//Writes the iv and salt to the stream in plain text
			digestOutput.write(iv, 0, iv.length);
			// The header passes through the digest stream, so the returned hash covers IV, salt
			// and ciphertext; for example a 10-byte input yields 16 + 32 + 16 = 64 hashed bytes.
			digestOutput.write(salt, 0, salt.length);
	
			copyStream(cipherInput, digestOutput);

			//Returns the digest
			return digestOutput.getMessageDigest().digest();
			
		} finally {
			
			// Both streams are always closed here, even on failure, so callers must not reuse them
			// afterwards.
			if (input != null)	{
				input.close();
			}
			if (output != null)	{
				output.close();
			}
		}
	}
	
	/**
	 * Decrypt the given InputStream and write to the given OutputStream.
	 * <p>
	 * The input is required to be in the format [iv]+[salt]+[encrypted_data].
	 * @param input InputStream to be decrypted.
	 * @param output OutputStream the decrypted data will be written to.
	 * @param secretKey NOT USED.
	 * @return The digest of the decrypted data.
	 */
	@Override
	public byte[] decrypt(InputStream input, OutputStream output, SecretKey secretKey) throws Exception {

		try	{
	        
	        //Read the initialization vector
	        byte[] iv = new byte[16];
	        // The header is read in full, also from a stream that gives fewer bytes a read; a
	        // stream shorter than the header is treated as invalid input.
	        DataInputStream header = new DataInputStream(input);
	        header.readFully(iv);

	        //Read the salt
	        byte[] salt = new byte[32];
	        header.readFully(salt);
			
			//Generate an AES secret key from the app supplied password
	        SecretKey derivedKey = getSecretKey(password, salt);
	        SecretKeySpec key = new SecretKeySpec(derivedKey.getEncoded(), "AES");
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
	        
	        //Initialize the AES cipher
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			
	        //Construct a CipherInputStream to decrypt the input InputStream
			CipherInputStream cipherInput = new CipherInputStream(input, cipher);
			
	        //Construct a DigestOutputStream to provide the digest of the final output stream
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			DigestOutputStream digestOutput = new DigestOutputStream(output, messageDigest);
			
			// Unlike encrypt, the digest here covers only the decrypted plaintext, since the
			// header was consumed from the input, not written.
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

}
