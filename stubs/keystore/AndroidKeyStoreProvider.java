/*
 * Registers one Service per type and algorithm, and each Service's supplier builds a fresh inner
 * object on each request. All of these objects share the provider's alias map. The AES and
 * key-pair generators write an Entry for each key they make, Store reads, replaces and deletes
 * entries, and InfoFactory finds a key's KeyInfo by scanning for that very key object. The
 * attestation root pair is made once per provider, when a key is first asked for with a challenge,
 * and then signs every attested leaf.
 */
package keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * STAND-IN for the device's Android Keystore service and its JCA provider "AndroidKeyStore", which Robolectric
 * lacks. Keys are made in software from the KeyGenParameterSpec (or legacy KeyPairGeneratorSpec) that the caller
 * passes: alias, algorithm, key size or curve, certificate subject, serial and validity, purposes, digests,
 * paddings, block modes and authentication settings (reported through KeyInfo, not enforced at use), and an attestation challenge,
 * which gives a chain of a leaf carrying the challenge in the attestation extension and a stand-in root.
 * Keys live in memory by alias for the life of the provider; nothing is inside secure hardware. A secret key given
 * with a KeyProtection is imported as it is (KeyStore.setEntry).
 * Offers KeyStore "AndroidKeyStore", KeyGenerator "AES", KeyPairGenerator and KeyFactory (KeyInfo) "RSA" and "EC".
 */
public final class AndroidKeyStoreProvider extends java.security.Provider {

    public static final String NAME = "AndroidKeyStore";
    static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private KeyPair attestationRoot;
    private X509Certificate attestationRootCertificate;

    /** Registers a fresh, empty key store in place of any earlier one: each test starts a newly installed app. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android Keystore");
        putService(new Spi("KeyStore", NAME, Store::new));
        putService(new Spi("KeyGenerator", "AES", SecretKeyGenerator::new));
        for (String algorithm : new String[] {"RSA", "EC"}) {
            putService(new Spi("KeyPairGenerator", algorithm, () -> new PairGenerator(algorithm)));
            putService(new Spi("KeyFactory", algorithm, InfoFactory::new));
        }
    }

    private final class Spi extends Service {
        private final Supplier<Object> maker;

        Spi(String type, String algorithm, Supplier<Object> maker) {
            super(AndroidKeyStoreProvider.this, type, algorithm, AndroidKeyStoreProvider.class.getName(), null, null);
            this.maker = maker;
        }

        @Override
        public Object newInstance(Object parameter) {
            return maker.get();
        }
    }

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final KeyInfo info;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain, KeyInfo info) {
            this.key = key;
            this.chain = chain;
            this.info = info;
        }
    }

    private static KeyGenParameterSpec checkSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    private static KeyInfo keyInfo(KeyGenParameterSpec spec, int keySize) {
        return new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED, keySize,
                spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(),
                spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                spec.isDigestsSpecified() ? spec.getDigests() : new String[0], spec.getBlockModes(),
                spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                spec.getUserAuthenticationType(), false, spec.isUserAuthenticationValidWhileOnBody(),
                spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE, spec.getMaxUsageCount());
    }

    private final class SecretKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = checkSpec(params);
            this.random = random;
            int size = spec.getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
            }
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
            byte[] material = new byte[size / 8];
            (random != null ? random : new SecureRandom()).nextBytes(material);
            // The key is a plain SecretKeySpec, so its getEncoded gives the key bytes, unlike the
            // Android Keystore, whose keys give null there.
            SecretKey key = new SecretKeySpec(material, KeyProperties.KEY_ALGORITHM_AES);
            entries.put(spec.getKeystoreAlias(), new Entry(key, null, keyInfo(spec, size)));
            return key;
        }
    }

    private final class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyPairGeneratorSpec) {
                // The legacy spec allows every purpose and any digest or padding, as on a device
                KeyPairGeneratorSpec legacy = (KeyPairGeneratorSpec) params;
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(legacy.getKeystoreAlias(),
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                                | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setCertificateSubject(legacy.getSubjectDN())
                        .setCertificateSerialNumber(legacy.getSerialNumber())
                        .setCertificateNotBefore(legacy.getStartDate())
                        .setCertificateNotAfter(legacy.getEndDate());
                if (legacy.getKeySize() != -1) {
                    builder.setKeySize(legacy.getKeySize());
                }
                if (legacy.getAlgorithmParameterSpec() != null) {
                    builder.setAlgorithmParameterSpec(legacy.getAlgorithmParameterSpec());
                }
                params = builder.build();
            }
            spec = checkSpec(params);
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                KeyPairGenerator software = KeyPairGenerator.getInstance(algorithm);
                AlgorithmParameterSpec params = spec.getAlgorithmParameterSpec();
                int size = spec.getKeySize();
                if (params != null) {
                    software.initialize(params);
                } else if ("EC".equals(algorithm)) {
                    // Any size but 384 or 521, such as 224, gives a P-256 key here. The Android
                    // Keystore instead makes a P-224 key for 224 and rejects sizes it does not
                    // support.
                    software.initialize(new ECGenParameterSpec(size == 384 ? "secp384r1" : size == 521 ? "secp521r1" : "secp256r1"));
                } else {
                    software.initialize(size == -1 ? 2048 : size);
                }
                KeyPair pair = software.generateKeyPair();
                Certificate[] chain = certificateChain(pair);
                entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), chain, keyInfo(spec, keySize(pair.getPublic()))));
                return pair;
            } catch (Exception e) {
                throw new ProviderException("Key pair generation failed", e);
            }
        }

        private Certificate[] certificateChain(KeyPair pair) throws Exception {
            byte[] challenge = spec.getAttestationChallenge();
            if (challenge == null) {
                return new Certificate[] {certificate(spec.getCertificateSubject(), pair.getPublic(),
                        spec.getCertificateSubject(), pair.getPrivate(), null)};
            }
            synchronized (AndroidKeyStoreProvider.this) {
                if (attestationRoot == null) {
                    KeyPairGenerator rootGenerator = KeyPairGenerator.getInstance("EC");
                    rootGenerator.initialize(new ECGenParameterSpec("secp256r1"));
                    attestationRoot = rootGenerator.generateKeyPair();
                    X500Principal root = new X500Principal("CN=Android Keystore stand-in attestation root");
                    attestationRootCertificate = certificate(root, attestationRoot.getPublic(), root, attestationRoot.getPrivate(), null);
                }
            }
            // KeyDescription: versions, software security level, the challenge, no unique id, no authorizations
            byte[] keyDescription = new DERSequence(new ASN1Encodable[] {
                    new ASN1Integer(300), new ASN1Enumerated(0), new ASN1Integer(300), new ASN1Enumerated(0),
                    new DEROctetString(challenge), new DEROctetString(new byte[0]), new DERSequence(), new DERSequence()
            }).getEncoded();
            // The chain here is only the leaf and a root made in software, unlike a device, whose
            // attestation chain rises through intermediate certificates to the platform's
            // attestation root.
            return new Certificate[] {certificate(spec.getCertificateSubject(), pair.getPublic(),
                    attestationRootCertificate.getSubjectX500Principal(), attestationRoot.getPrivate(), keyDescription),
                    attestationRootCertificate};
        }

        @SuppressWarnings("deprecation")
        private X509Certificate certificate(X500Principal subject, PublicKey publicKey, X500Principal issuer,
                                            PrivateKey signer, byte[] attestation) throws Exception {
            X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
            generator.setSerialNumber(spec.getCertificateSerialNumber());
            generator.setSubjectDN(subject);
            generator.setIssuerDN(issuer);
            generator.setNotBefore(spec.getCertificateNotBefore());
            generator.setNotAfter(spec.getCertificateNotAfter());
            generator.setPublicKey(publicKey);
            generator.setSignatureAlgorithm("EC".equals(signer.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
            if (attestation != null) {
                generator.addExtension(ATTESTATION_OID, false, attestation);
            }
            return generator.generate(signer);
        }
    }

    private static int keySize(PublicKey key) {
        if (key instanceof java.security.interfaces.RSAKey) {
            return ((java.security.interfaces.RSAKey) key).getModulus().bitLength();
        }
        return ((java.security.interfaces.ECKey) key).getParams().getCurve().getField().getFieldSize();
    }

    private final class InfoFactory extends KeyFactorySpi {

        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (KeyInfo.class.equals(keySpec)) {
                for (Entry entry : entries.values()) {
                    // Only RSA and EC keys get a KeyInfo here, and only when the caller passes the
                    // same key object that the generator stored. The provider offers no
                    // SecretKeyFactory, unlike the Android Keystore, which also reports KeyInfo
                    // for its AES keys.
                    if (entry.key == key) {
                        return keySpec.cast(entry.info);
                    }
                }
            }
            throw new InvalidKeySpecException("Not a key of this key store, or not a KeyInfo request");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made by the key generators of this key store");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are made by the key generators of this key store");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            throw new InvalidKeyException("Keys are made by the key generators of this key store");
        }
    }

    private final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = entries.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key instanceof SecretKey) {
                return new KeyStore.SecretKeyEntry((SecretKey) entry.key);
            }
            return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry) || !(protection instanceof KeyProtection)) {
                throw new KeyStoreException("The stand-in only imports secret keys with a KeyProtection");
            }
            // The KeyProtection's settings are not kept: the entry has no KeyInfo, unlike the
            // Android Keystore, which binds the imported key to those settings.
            entries.put(alias, new Entry(((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Private keys and certificates cannot be imported here, unlike the Android Keystore,
            // which accepts a private key with its chain and also keeps certificate entries.
            throw new KeyStoreException("The stand-in only keeps keys made by its generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The stand-in only keeps keys made by its generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("The stand-in only keeps keys made by its generators");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                if (entry.getValue().chain != null && entry.getValue().chain[0].equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android Keystore cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("The Android Keystore loads from no stream");
            }
        }
    }
}
