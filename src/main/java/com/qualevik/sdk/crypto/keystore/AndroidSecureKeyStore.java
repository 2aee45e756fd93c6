/*
 * Keeps named keys for signing, verifying, RSA encryption and AES secret keys, keeping each key
 * either in the Android KeyStore or in app-private files. From Marshmallow on, keys are generated
 * inside the Android KeyStore; on older releases they are generated in software and written to
 * "<name>.public" and "<name>.private", each encrypted through the Cryptography with the shared
 * secret key. Lookups check those files first and fall back to the KeyStore entry of the same
 * alias. The constructor reads the algorithm, size, curve and authentication flag from the Bundle,
 * and later calls use them to generate and parse keys and to pick the signature algorithm.
 */
package com.qualevik.sdk.crypto.keystore;

import android.content.Context;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.util.VersionCheck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/*
 * AndroidKeyStore implementation.
 *
 * On M and later keys are generated inside the Android KeyStore.
 * Otherwise keys are generated in software and stored in app files,
 * encrypted with the supplied cryptography and secret key.
 */

public class AndroidSecureKeyStore implements SecureKeyStore {

	/**
	 * Context used to open, delete and date the key files.
	 */
	protected Context context;
	/**
	 * The algorithm is used both to generate new key pairs and to parse key files back, so key
	 * files written under "EC" only parse when this instance is also configured for "EC".
	 */
	protected String algorithm = "RSA";
	/**
	 * Used only for RSA; EC ignores it.
	 */
	protected int keySize = 2048;
	/**
	 * Used only for EC; RSA ignores it.
	 */
	protected String curve = "secp256r1";
    private boolean authRequired = false;
	/**
	 * Kept so that createKeyPair can read the attestation challenge later; null when no Bundle was
	 * given.
	 */
	private Bundle parameters;
	/**
	 * When null, every file read returns null and every file write is skipped.
	 */
	protected Cryptography cryptography;
	/**
	 * Key handed to the Cryptography for every key file; its implementation may ignore it.
	 */
	protected SecretKey secretKey;

    /**
     * Provides a secure keystore using the Android KeyStore (M+).
	 * Otherwise keys are stored in files encrypted with the given secret key.
     */

	public AndroidSecureKeyStore(Context context, Cryptography cryptography, SecretKey secretKey, Bundle keyParams) throws NoSuchAlgorithmException {
        this.context = context;
		this.cryptography = cryptography;
		this.secretKey = secretKey;
        this.parameters = keyParams;

        // Without a Bundle the field defaults stand: RSA, 2048 bits, secp256r1, no authentication.
        if (keyParams != null) {
            this.authRequired = keyParams.getBoolean("key.property.authentication.required", false);
            String algorithm = keyParams.getString("key.property.algorithm", "RSA");
            int size = keyParams.getInt("key.property.size", 2048);
            String curve = keyParams.getString("key.property.curve", "secp256r1");
            configure(algorithm, size, curve);
        }
    }

	/**
	 * The result follows this instance's configuration, not the key, so signing with a key made
	 * under another algorithm setting can fail.
	 */
	public String getSignatureAlgorithm()	{
		if ("EC".equals(algorithm)) {
			return "SHA256withECDSA";
		} else {	//RSA
			return "SHA256withRSA";
		}
	}

	/**
	 * Only "RSA" and "EC" are accepted, for example "DSA" makes the constructor throw; each branch
	 * changes just the setting that algorithm uses.
	 */
	private void configure(String algorithm, int keySize, String curve) throws NoSuchAlgorithmException {

		if ("RSA".equals(algorithm)) {
			this.algorithm = algorithm;
			this.keySize = keySize;
		} else if ("EC".equals(algorithm)) {
			this.algorithm = algorithm;
			this.curve = curve;
		} else {
			//RSA/EC expected
			throw new NoSuchAlgorithmException();
		}
	}

	@Override
	public void createSecretKey(String keyName) throws Exception {

		// Any existing key under this name, including a key pair, makes the call a no-op, so
		// repeated calls never replace a key.
		if (hasKey(keyName)) {
			return;
		}

		// On Marshmallow and later the AES key never leaves the KeyStore and obeys the
		// authentication flag.
		if (VersionCheck.isAtLeastMarshmallow()) {

			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyGenerator.init(new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(authRequired)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());

			keyGenerator.generateKey();

		} else {

			//Create into a file
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
			// On older releases a 256-bit AES key is made in software and written to
			// "<name>.private".
			keyGenerator.init(256);
			storeSecretKey(keyGenerator.generateKey(), keyName);
		}
	}

	@Override
    public void createKeyPair(String keyName) throws Exception {

		// An existing key under this name, secret or pair, keeps its material unchanged.
		if (hasKey(keyName)) {
			return;
		}

        Log.d("DAON", "Keystore: Algorithm: " + algorithm + ", Auth: " + authRequired);
		if (algorithm.equals("RSA")) {
			Log.d("DAON", "Size: " + keySize);
		} else {
			Log.d("DAON", "Curve: " + curve);
		}

        if (VersionCheck.isAtLeastMarshmallow()) {

            Log.d("DAON", "Keystore: M");

            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");

            KeyGenParameterSpec.Builder builder;
            // Only EC keys get a curve, and only RSA keys get a size and PKCS#1 paddings.
            if (algorithm.equals("EC")) {

                // When authentication is required, a successful unlock authorizes use of the key
                // for 5 * 60 = 300 seconds.
                builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec(curve))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(authRequired)
                        .setUserAuthenticationValidityDurationSeconds(5 * 60);

            } else {

                builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setKeySize(keySize)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setUserAuthenticationRequired(authRequired)
                        .setUserAuthenticationValidityDurationSeconds(5 * 60);
            }

            // The attestation challenge is set only on Nougat and later and only when the Bundle
            // carries one; getKeyAttestationData later reads the certificate chain this produces.
            if (VersionCheck.isAtLeastNougat()) {

                Log.d("DAON", "Keystore: N");

                byte[] challenge = (parameters != null)
						? parameters.getByteArray("key.property.attestation.challenge")
						: null;
                if (challenge != null) {
                    Log.d("DAON", "Keystore: N with attestation");
                    builder.setAttestationChallenge(challenge);
                }
            }

            generator.initialize(builder.build());
            generator.generateKeyPair();

        } else {

            Log.d("DAON", "Keystore: None");
            // Before Marshmallow the pair is made in software and both halves go to encrypted
            // files; if cryptography is null nothing is stored and the pair is lost.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            if (algorithm.equals("EC")) {
                generator.initialize(new ECGenParameterSpec(curve));
            } else {
                generator.initialize(keySize);
            }
            KeyPair keyPair = generator.generateKeyPair();
            storeKeyPair(keyPair, keyName);
        }
    }
    
    @Override
    public byte[] sign(String keyName, byte[] data) throws Exception {

		// The private key comes from the file first, then from the KeyStore; with neither, null is
		// returned instead of a signature.
		PrivateKey privateKey = getPrivateKey(keyName);
		if (privateKey == null) {
			return null;
		}

		Log.d("DAON", "Signing algorithm: " + getSignatureAlgorithm());
        Signature signature = Signature.getInstance(getSignatureAlgorithm());
        signature.initSign(privateKey, new SecureRandom());
        signature.update(data);
        return signature.sign();
    }

    @Override
	public boolean verify(String alias, byte[] data, byte[] signatureBytes) throws Exception {

		// A missing public key yields false, so "no key" and "bad signature" look the same to the
		// caller.
		PublicKey publicKey = getPublicKey(alias);
		if (publicKey == null) {
			return false;
		}

		Signature signature = Signature.getInstance(getSignatureAlgorithm());
		signature.initVerify(publicKey);
		signature.update(data);
		return signature.verify(signatureBytes);
	}

	@Override
	public byte[] encrypt(String keyName, byte[] data) throws Exception {

		// Returns null when no public key exists under the name.
		PublicKey publicKey = getPublicKey(keyName);
		if (publicKey == null) {
			return null;
		}

		// The RSA case uses PKCS#1 v1.5 padding, matching the encryption padding the KeyStore pair
		// is generated with.
		Cipher cipher = Cipher.getInstance("RSA".equals(algorithm)
				? "RSA/ECB/PKCS1Padding" : "DES");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}

	@Override
	public byte[] decrypt(String keyName, byte[] data) throws Exception {

		// Returns null when no private key exists under the name.
		PrivateKey privateKey = getPrivateKey(keyName);
		if (privateKey == null) {
			return null;
		}

        Cipher cipher = Cipher.getInstance("RSA".equals(algorithm)
				? "RSA/ECB/PKCS1Padding" : "DES");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal(data);
	}

    @Override
    public boolean removeKey(String keyName) throws Exception {

        //Try removing private key and public key from the file system
        if (context.deleteFile(keyName+".private")) {
            // A secret key has no public file
            context.deleteFile(keyName+".public");
            return true;
        }

        //Try removing the private key entry from Android KeyStore
        try {

            // Reached only when no private file was deleted; true means the KeyStore call returned
            // without a KeyStoreException, and other failures from load propagate.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(keyName);
            return true;

        } catch (NoSuchAlgorithmException | KeyStoreException e) {

            return false;
        }
    }

	@Override
    public boolean hasKey(String alias) throws Exception {

		//Check the file system
		if (readPrivateKey(alias) != null) {
			return true;
		}

		//Check the file system
		if (readSecretKey(alias) != null) {
			// Any private file that decrypts but does not parse as a private key counts as a
			// secret key.
			return true;
		}

		//Check Android KeyStore
        boolean hasKey = false;

        try {

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // A matching alias counts only when getKey also returns a key for it.
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                if (aliases.nextElement().equals(alias)) {
                    if (keyStore.getKey(alias, null) != null) {
                        hasKey = true;
                        break;
                    }
                }
            }
        }
        catch (NoSuchAlgorithmException | KeyStoreException e)	{
            //Fall through and return hasKey
        }

        return hasKey;
    }

	private PrivateKey getPrivateKey(String keyName) throws Exception {

		PrivateKey pk = readPrivateKey(keyName);
		if (pk != null) {
			return pk;
		}

		try {

			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			// The cast assumes the alias holds a key pair entry.
			return (PrivateKey)keyStore.getKey(keyName, null);

		} catch (NoSuchAlgorithmException | KeyStoreException e) {

			return null;
		}
	}

	@Override
	public PublicKey getPublicKey(String alias) throws Exception {

		PublicKey pk = readPublicKey(alias);
		if (pk != null) {
			return pk;
		}

		try {

			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);

			// KeyStore pairs expose their public key through the certificate stored with the
			// entry.
			Certificate cert = keyStore.getCertificate(alias);
			if (cert != null) {
				return cert.getPublicKey();
			}

		} catch (NoSuchAlgorithmException | KeyStoreException e) {

		}

		return null;
	}

	@Override
	public SecretKey getSecretKey(String alias) throws Exception {

		//Check the file system
		SecretKey sk = readSecretKey(alias);
		if (sk != null) {
			return sk;
		}

		//Check Android KeyStore
		try {

			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			// File keys take precedence; the KeyStore entry is used only when no readable file
			// exists.
			return (SecretKey)keyStore.getKey(alias, null);

		} catch (NoSuchAlgorithmException | KeyStoreException e) {

			return null;
		}
	}

	@Override
    public boolean isStoredInHardware(String alias) throws Exception {

        // Hardware backing is queried only on Marshmallow and later; older releases report false.
        if (VersionCheck.isAtLeastMarshmallow()) {
        	PrivateKey pk = getPrivateKey(alias);
			KeyFactory factory = KeyFactory.getInstance(pk.getAlgorithm(), "AndroidKeyStore");
			KeyInfo keyInfo = factory.getKeySpec(pk, KeyInfo.class);
			return keyInfo.isInsideSecureHardware();
        }
        return false;
    }

	@Override
	public Date getDate(String keyName) throws Exception {

		// File keys report the modification time of their private file; otherwise the KeyStore
		// creation date is used.
		Date d = getFileDate(keyName, "private");
		if (d != null) {
			return d;
		}

		try {

			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			return keyStore.getCreationDate(keyName);

		} catch (NoSuchAlgorithmException | KeyStoreException e) {

			return null;
		}
	}

	@Override
	public String getKeyAttestationData(String keyName) throws Exception {
		// Below Nougat, or when the alias has no certificate chain, the result is null.
		if (VersionCheck.isAtLeastNougat()) {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			Certificate[] chain = keyStore.getCertificateChain(keyName);
			if (chain != null) {
				String[] certs = new String[chain.length];
				int index = 0;
				for (Certificate cert : chain) {
					if (index == 0) {
						X509Certificate leafCertificate = (X509Certificate) cert;
						// Only the first (leaf) certificate is checked for this extension; without
						// it the whole chain is discarded and null returned.
						if (leafCertificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17") == null) {
							return null;
						}
					}
					byte[] data = cert.getEncoded();
					// Base64.DEFAULT inserts line breaks into each encoded certificate; the JSON
					// array keeps chain order, leaf first.
					certs[index] = new String(Base64.encode(data, Base64.DEFAULT));
					index++;
				}
				JSONArray json = new JSONArray(certs);
				return json.toString();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/*
	 * File-based private and secret key storage
	 */

	protected PublicKey readPublicKey(String keyName) {

    	if (keyName == null || cryptography == null) {
    		return null;
		}

    	PublicKey pk;

		try {

			// A missing file, failed decryption or unparsable bytes all end in the catch below and
			// return null.
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			cryptography.decrypt(openInput(keyName, "public"), output, secretKey);
			byte[] data = output.toByteArray();

			if (data == null) {
				return null;
			}

			KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(data);
			pk = keyFactory.generatePublic(publicKeySpec);

		} catch (Exception e) {

			pk = null;
		}


		return pk;
	}

	/**
	 * Decrypts "<name>.private" and parses it as PKCS#8 with the configured algorithm; any failure
	 * returns null.
	 */
	protected PrivateKey readPrivateKey(String keyName) {

		if (keyName == null || cryptography == null) {
			return null;
		}

		PrivateKey pk;

		try {

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			cryptography.decrypt(openInput(keyName, "private"), output, secretKey);
			byte[] data = output.toByteArray();

			if (data == null) {
				return null;
			}

			KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
			PKCS8EncodedKeySpec privateKeySpec =
					new PKCS8EncodedKeySpec(data);
			pk = keyFactory.generatePrivate(privateKeySpec);

		} catch (Exception e) {

			pk = null;
		}

		return pk;
	}

	private void storeKeyPair(KeyPair keyPair, String keyName) throws Exception {

		if (cryptography == null) {
			return;
		}

		PrivateKey privateKey = keyPair.getPrivate();
		PublicKey publicKey = keyPair.getPublic();

		//Store Public Key.
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(	publicKey.getEncoded());
		// The public file is written before the private one; both use the same cryptography and
		// secret key.
		cryptography.encrypt(new ByteArrayInputStream(x509EncodedKeySpec.getEncoded()), openOutput(keyName, "public"), secretKey);

		//Store Private Key.
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
		cryptography.encrypt(new ByteArrayInputStream(pkcs8EncodedKeySpec.getEncoded()), openOutput(keyName, "private"), secretKey);
	}

	private void storeSecretKey(SecretKey secret, String keyName) throws Exception {

		if (cryptography == null) {
			return;
		}

		//Store Secret Key.
		SecretKeySpec secretKeySpec = new SecretKeySpec(secret.getEncoded(), "AES");
		// The secret key shares the ".private" suffix with key-pair private keys, so readSecretKey
		// must tell the two apart.
		cryptography.encrypt(new ByteArrayInputStream(secretKeySpec.getEncoded()), openOutput(keyName, "private"), secretKey);
	}

	private SecretKey readSecretKey(String keyName) {

		if (keyName == null || cryptography == null) {
			return null;
		}

		SecretKey sk;

		try {

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Any decrypted content that does not parse as a private key becomes an AES key, with
			// no check on its length.
			cryptography.decrypt(openInput(keyName, "private"), output, secretKey);
			byte[] data = output.toByteArray();

			// A key pair's private file holds its private key, not a secret key
			if (readPrivateKey(keyName) != null) {
				return null;
			}

			sk = new SecretKeySpec(data, "AES");

		} catch (Exception e) {

			sk = null;
		}

		return sk;
	}

	/**
	 * MODE_PRIVATE replaces an existing file of the same name rather than appending.
	 */
	protected FileOutputStream openOutput(String keyName, String type) throws Exception {
		return context.openFileOutput(keyName+"."+type, Context.MODE_PRIVATE);
	}

	protected FileInputStream openInput(String keyName, String type) throws Exception {
		return context.openFileInput(keyName+"."+type);
	}

	/**
	 * Only checks that the file exists; the timestamp is its last modification, not its creation.
	 */
	private Date getFileDate(String keyName, String type) {
		Date d;
		File file = new File(context.getFilesDir(), keyName + "."+ type);
		if (file.exists()) {
			d = new Date(file.lastModified());
		} else {
			d = null;
		}
		return d;
	}
}
