/*
 * Supplies an "AndroidKeyStore" security provider for JVM tests under Robolectric. Its RSA
 * generator makes a real key pair through the SunRsaSign provider and files the private key, with
 * a one-certificate chain, in a static map under the spec's alias. The KeyStore it registers reads
 * and deletes entries in that same map, so keys stay readable through any Store instance until
 * deleted. install() must run before either service is requested, and calling it again leaves the
 * provider already installed in place.
 */
package kr.co.weltalor.home2;

import android.security.KeyPairGeneratorSpec;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's "AndroidKeyStore" provider, which Robolectric (the host here) lacks: key pairs that
 * KeyPairGenerator.getInstance("RSA", "AndroidKeyStore") makes from a KeyPairGeneratorSpec are kept
 * under the spec's alias and read back through KeyStore.getInstance("AndroidKeyStore").
 * install() registers it as Android does at process start.
 */
public final class AndroidKeyStoreHost extends Provider {
    /**
     * Generator writes to this map and Store reads from it. ConcurrentHashMap lets key generation
     * and lookups on different threads share it, but it rejects null keys, so a spec without an
     * alias makes generateKeyPair throw a NullPointerException.
     */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public static void install() {
        Provider installed = Security.getProvider("AndroidKeyStore");
        // The class is compared, not just the name, so a provider of a different class registered
        // under this name is replaced, while a repeated call changes nothing.
        if (installed != null && installed.getClass() == AndroidKeyStoreHost.class) return;
        // Removal comes first because addProvider returns -1 and adds nothing while a provider of
        // the same name is installed.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreHost());
    }

    private AndroidKeyStoreHost() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore of the test host");
        // JCA finds services by "Type.Algorithm" keys and creates the named class reflectively
        // with a no-argument constructor, which is why Store and Generator are public static
        // nested classes.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            // Only a spec carries the alias under which the pair is filed, so initialization by
            // size alone is refused.
            throw new UnsupportedOperationException("a KeyPairGeneratorSpec is needed");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other spec type throws ClassCastException here. The spec is only read in
            // generateKeyPair, so initialize must be called first, or spec is still null there.
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // SunRsaSign is named explicitly so that this provider's own
                // "KeyPairGenerator.RSA" entry is not picked and called recursively.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // A key size of zero or less falls back to 2048 bits, so a spec with size 1024
                // gives a 1024-bit pair and one with size 0 gives a 2048-bit pair.
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                // A second pair under the same alias replaces the first entry. The chain holds a
                // single Cert wrapping the public key, so every certificate lookup in Store ends
                // at that key.
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new Cert(pair.getPublic())}));
                return pair;
            } catch (GeneralSecurityException e) {
                // Wrapped in an unchecked exception because generateKeyPair cannot declare checked
                // ones.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Stands for the self-signed certificate the device makes beside the key. */
    private static final class Cert extends Certificate {
        /**
         * Both getEncoded and getPublicKey return this key, so the encoded bytes are the public
         * key's own encoding.
         */
        private final PublicKey key;

        Cert(PublicKey key) {
            // This string is what getType() reports for the certificate.
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String sigProvider) {}
        @Override public String toString() { return "Cert " + key; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    /**
     * Every method works on the shared map. Entries only arrive through Generator, so the setters
     * throw, and load and store have nothing to read or write.
     */
    public static final class Store extends KeyStoreSpi {
        /**
         * The protection parameter is ignored, and an unknown alias yields null.
         */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) { return ENTRIES.get(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getPrivateKey() : null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificateChain() : null; }
        @Override public Certificate engineGetCertificate(String alias) { return ENTRIES.containsKey(alias) ? ENTRIES.get(alias).getCertificate() : null; }
        /**
         * No creation time is kept, so this is null for every alias.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        /**
         * Deleting an unknown alias does nothing.
         */
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        /**
         * The enumeration runs over the live key set, whose weakly consistent iterator never
         * throws ConcurrentModificationException. Entries added during the walk may or may not
         * appear.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        /**
         * Every entry is a private-key entry, so this matches containsAlias.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) {}
        /**
         * KeyStore throws from its other methods until load() has been called, so this no-op lets
         * load(null, null) succeed.
         */
        @Override public void engineLoad(java.io.InputStream stream, char[] password) {}
    }
}
