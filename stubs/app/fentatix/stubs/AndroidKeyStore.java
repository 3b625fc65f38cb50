/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric doesn't have: a java.security.Provider
 * named "AndroidKeyStore" with a KeyStore whose entries live in memory and an AES KeyGenerator that
 * takes KeyGenParameterSpec's alias and size and keeps the key it makes under that alias. The keys
 * are plain JDK keys, so Vault's wrapping runs through the JDK's AES/GCM.
 */
package app.fentatix.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {

    /** The phone's keys, by alias. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "stand-in for the phone's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Installs the provider once, as the phone has it. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        /**
         * Hands back a plain SecretKeySpec whose bytes can be read, unlike the phone's
         * AndroidKeyStore, whose secret keys give null from getEncoded.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates here");
        }
        @Override public void engineStore(OutputStream out, char[] password) {
            throw new UnsupportedOperationException("the keys never leave the phone");
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // Only the alias and key size are taken. The purposes, block modes and paddings the
            // spec names are not enforced, unlike the phone's keystore, which refuses any use the
            // spec did not allow.
            KeyGenParameterSpec s = (KeyGenParameterSpec) spec;
            alias = s.getKeystoreAlias();
            bits = s.getKeySize();
            if (r != null) random = r;
        }
        @Override protected void engineInit(SecureRandom r) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
        }
        @Override protected void engineInit(int keySize, SecureRandom r) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec names the key");
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
