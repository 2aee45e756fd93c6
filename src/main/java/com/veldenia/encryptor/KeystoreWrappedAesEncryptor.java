package com.veldenia.encryptor;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyInfo;

import com.veldenia.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Encryptor encrypts your files using AES.  The secret AES key is stored at the specified location
 * "wrapped" by an asymmetric RSA key pair.
 * The RSA key pair is kept in the Android KeyStore, which is only used on API 18 and up.
 */
public class KeystoreWrappedAesEncryptor extends AesEncryptor {

    /**
     * Provider name for the Android KeyStore. The KeyStore lookup and the RSA generator must use
     * the same provider, or the pair made under keyAlias is not found later.
     */
    static final String PROVIDER = "AndroidKeyStore";
    /**
     * Used for both wrapping and unwrapping; the two must match, or a stored key file cannot be
     * unwrapped.
     */
    static final String CIPHER_TRANS_RSA = "RSA/ECB/PKCS1Padding";

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    protected File secretKeyFile;

    public KeystoreWrappedAesEncryptor(String keyAlias, File keyDir) {
        super(keyAlias);
        // The key file is named from the alias. For example, alias "a" gives keyDir/a.key, so
        // instances with the same alias and directory share one file.
        secretKeyFile = new File(keyDir, keyAlias + ".key");
    }

    public static boolean isEncryptorSupported() {
        // Matches the class rule that the Android KeyStore is only used on API 18 and up.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public void generateKey(Context context) throws GeneralSecurityException, IOException {
        // Generate asymmetric RSA key pair, used to wrap AES secret key
        KeyPair keyPair = makeKeyPair(context);

        // Make the symmetric AES key that will actually encrypt content
        SecretKey secretKey = makeSecretKey();

        // Wrap and save the secretKey on persistent storage
        byte [] wrappedKey = wrapSecretKey(keyPair.getPublic(), secretKey);
        // The RSA pair must exist before wrapping. Calling this again replaces the pair under
        // keyAlias and overwrites the key file, so content encrypted under the earlier AES key can
        // no longer be decrypted.
        saveWrappedKey(context, wrappedKey);
    }

    protected Date getCertEndDate() {
        Calendar end = Calendar.getInstance();
        // The certificate is valid for 100 years from the moment the pair is generated.
        end.add(Calendar.YEAR, 100);
        return end.getTime();
    }

    protected Date getCertStartDate() {
        return Calendar.getInstance().getTime();
    }

    protected KeyStore.PrivateKeyEntry getPrivateKey()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
                   UnrecoverableEntryException {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        // The Android KeyStore takes no stream or password, but it must be loaded before any
        // lookup.
        ks.load(null);

        // The RSA keypair is created by generateKey, so if it doesn't exist that's an error.
        if (!ks.containsAlias(keyAlias)) {
            // The alias is checked first so a missing pair reports its name instead of a null
            // entry.
            throw new KeyStoreException("No such key '" + keyAlias + "'");
        }

        // The cast holds for entries made by makeKeyPair. The Android KeyStore takes no protection
        // parameter here.
        return (KeyStore.PrivateKeyEntry)ks.getEntry(keyAlias, null);
    }

    /**
     * Returns the java (raw, unwrapped) AES secret key.
     *
     * @return
     * @throws GeneralSecurityException
     * @throws IOException
     */
    @Override
    protected SecretKey getSecretKey() throws GeneralSecurityException, IOException {
        // Nothing is cached, so every call reads the file and unwraps again through the KeyStore.
        return unwrapSecretKey(loadWrappedKey());
    }

    @Override
    public boolean isSupported() {
        // Only supported on API 18 and up
        return isEncryptorSupported();
    }

    /**
     * Read the key from persistent key file storage
     *
     * @return
     * @throws IOException
     */
    byte[] loadWrappedKey() throws IOException {
        // The file layout is a 4-byte big-endian length followed by that many wrapped bytes, as
        // written by saveWrappedKey. A missing file throws FileNotFoundException.
        DataInputStream in = null;
        Exception thrownException = null;

        try {
            in = new DataInputStream(new FileInputStream(secretKeyFile));
            int keyLen = in.readInt();
            byte [] key = new byte[keyLen];
            in.readFully(key);
            return key;
        } catch (Exception e) {
            thrownException = e;
            // The exception is kept so it reaches closeStream along with the stream, then it is
            // rethrown unchanged.
            throw e;
        } finally {
            StreamUtils.closeStream(in, thrownException);
        }
    }

    protected void logKeyInfo(KeyPair keyPair) {
        // This stays null when the answer is unknown, so the log shows null rather than false.
        Boolean isInsideSecureHardware = null;

        try {
            KeyFactory factory = KeyFactory.getInstance(keyPair.getPrivate().getAlgorithm(), PROVIDER);
            // KeyInfo is only available from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyInfo keyInfo = factory.getKeySpec(keyPair.getPrivate(), KeyInfo.class);
                logger.debug("KeyInfo {}", keyInfo);
                isInsideSecureHardware = keyInfo.isInsideSecureHardware();
            } else {
                logger.debug("Can't get KeyInfo on this OS");
            }
        } catch (Exception e) {
            // This is logging only. A failure here never stops key generation.
            logger.debug("Can't make KeyFactory ({})", e.getMessage());
        }

        logger.debug("isInsideSecureHardware: {}", isInsideSecureHardware);
    }

    /**
     * Generates a new encrypting Cipher from the specified key, with a random 12-byte IV.
     *
     * @param transformation cipher transformation name
     * @param secretKey
     * @return
     */
    @Override
    protected Cipher makeEncryptCipher(String transformation, SecretKey secretKey)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        // Each encrypt cipher gets a new IV. writeCipherHeader stores it so readCipherHeader can
        // rebuild the matching decrypt cipher.
        byte[] iv = genBytes(12);
        IvParameterSpec parameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
        return cipher;
    }

    /**
     * Create RSA key pair
     * @param context
     *
     * @return
     */
    protected KeyPair makeKeyPair(Context context) throws GeneralSecurityException {

        // The private key is created inside the Android KeyStore under keyAlias, the same alias
        // getPrivateKey later looks up.
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA", PROVIDER);
        keyPairGen.initialize(
                new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setStartDate(getCertStartDate())
                .setEndDate(getCertEndDate())
                .setSubject(new X500Principal("CN=Sensory"))
                .setSerialNumber(BigInteger.ONE)
                .build()
        );

        KeyPair keyPair = keyPairGen.generateKeyPair();
        logKeyInfo(keyPair);

        return keyPair;
    }

    /**
     * Generate java key (AES)
     *
     * @return
     * @throws NoSuchAlgorithmException
     */
    protected SecretKey makeSecretKey() throws GeneralSecurityException {
        // The generator is not initialized, so the provider's default AES key size applies.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        return generator.generateKey();
    }

    @Override
    protected Cipher readCipherHeader(String transformation, SecretKey secretKey, DataInputStream in)
        throws GeneralSecurityException, IOException {
        // Read IV bytes
        int gcmIvLen = in.readInt();
        byte[] iv = new byte[gcmIvLen];
        // The header is an int length followed by the IV, mirroring writeCipherHeader. It must be
        // read before any encrypted content.
        in.readFully(iv);

        // Make Cipher that can Decrypt from the InputStream
        Cipher cipher = Cipher.getInstance(transformation);
        IvParameterSpec parameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
        return cipher;
    }

    /**
     * Write the wrapped AES secret key to persistent storage
     *
     * @param context
     * @param wrappedKey
     * @throws IOException
     */
    protected void saveWrappedKey(Context context, byte[] wrappedKey) throws IOException {
        Exception thrownException = null;
        DataOutputStream out = null;
        try {
            // Any existing key file is overwritten.
            out = new DataOutputStream(new FileOutputStream(secretKeyFile));
            out.writeInt(wrappedKey.length);
            out.write(wrappedKey);
        } catch (Exception e) {
            thrownException = e;
            throw e;
        } finally {
            StreamUtils.closeStream(out, thrownException);
        }
    }

    /**
     * Unwrap the AES key with the private RSA key from the KeyStore.
     *
     * @param wrappedKey
     * @return
     */
    protected SecretKey unwrapSecretKey(byte[] wrappedKey) throws GeneralSecurityException, IOException {

        KeyStore.PrivateKeyEntry privateKey = getPrivateKey();

        Cipher cipher = Cipher.getInstance(CIPHER_TRANS_RSA);
        // This needs the pair from makeKeyPair. If generateKey never ran, getPrivateKey throws
        // KeyStoreException.
        cipher.init(Cipher.UNWRAP_MODE, privateKey.getPrivateKey());

        return (SecretKey)cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }

    /**
     * Wrap the java (raw, unwrapped) AES secret key.
     *
     * @param publicKey
     * @param secretKey
     * @return
     * @throws GeneralSecurityException
     * @throws IOException
     */
    protected byte[] wrapSecretKey(PublicKey publicKey, SecretKey secretKey)
        throws GeneralSecurityException, IOException {

        Cipher cipher = Cipher.getInstance(CIPHER_TRANS_RSA);
        cipher.init(Cipher.WRAP_MODE, publicKey);
        return cipher.wrap(secretKey);
    }

    /**
     * Write the IV bytes to the file (prepended to the encrypted content)
     * @param cipher
     * @param out
     * @throws GeneralSecurityException
     * @throws IOException
     */
    @Override
    protected void writeCipherHeader(Cipher cipher, DataOutputStream out)
            throws GeneralSecurityException, IOException {
        // Written before the encrypted content. For example, a 12-byte IV gives a header of 4 + 12
        // = 16 bytes.
        byte[] iv = getSpecIV(getParameterSpec(cipher));
        out.writeInt(iv.length);
        out.write(iv);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Base fields go first, then the key file path. The Parcel constructor must read them in
        // the same order.
        super.writeToParcel(parcel, flags);
        parcel.writeString(secretKeyFile.toString());
    }

    // Implementation to receive instances of Parcelable that contain a KeystoreWrappedAesEncryptor
    public static final Parcelable.Creator<KeystoreWrappedAesEncryptor> CREATOR
            = new Parcelable.Creator<KeystoreWrappedAesEncryptor>() {

        public KeystoreWrappedAesEncryptor createFromParcel(Parcel in) {
            return new KeystoreWrappedAesEncryptor(in);
        }

        public KeystoreWrappedAesEncryptor[] newArray(int size) {
            return new KeystoreWrappedAesEncryptor[size];
        }
    };

    public KeystoreWrappedAesEncryptor(Parcel in) {
        super(in);
        // Read only after super(in) has consumed the base fields.
        secretKeyFile = new File(in.readString());
    }

}
