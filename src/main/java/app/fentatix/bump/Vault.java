/*
 * Persists one 32-byte data key across launches by encrypting it with an AES key that lives in the
 * Android Keystore under a fixed alias. The encrypted result goes into private preferences as
 * base64. key() does the unwrap at most once per process and caches the outcome, including null,
 * in two static fields. setKey writes or forgets the stored copy and updates the same fields, so
 * later key() calls see the change without rereading. Both methods hold the class lock, so the
 * cache and preferences change together.
 */
package app.fentatix.bump;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps the data key in preferences, wrapped with AES-GCM under a key held in the Android
 * Keystore.
 */
final class Vault {

    private static final String PREFS = "vault";
    private static final String ALIAS = "tot-bump-vault";
    private static final String TAG = "BumpVault";
    private static byte[] key; // the unwrapped data key, cached once read
    /**
     * Separates "not yet looked" from "looked and found nothing"; key alone is null in both cases.
     */
    private static boolean read;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static KeyStore keystore() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore takes a null load parameter; the entries live outside the app.
        ks.load(null);
        return ks;
    }

    /**
     * Unwraps the stored data key, or answers null when there is none, the Keystore key is
     * missing, or it will not open.
     */
    static synchronized byte[] key(Context c) {
        if (read) return key;
        // Set before any failure path, so a failed unwrap is not retried: key() keeps answering
        // null until setKey runs.
        read = true;
        String wrapped = prefs(c).getString("key", null);
        if (wrapped == null) return key = null;
        try {
            SecretKey k = (SecretKey) keystore().getKey(ALIAS, null);
            if (k == null) {
                Log.i(TAG, "the data key was sealed on another phone");
                return key = null;
            }
            // IV in the first 12 bytes, then ciphertext and tag.
            byte[] box = Base64.decode(wrapped, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, box, 0, 12));
            // GCM checks the tag here, so a wrong key or altered bytes throws AEADBadTagException,
            // which the catch below turns into null.
            return key = cipher.doFinal(box, 12, box.length - 12);
        } catch (GeneralSecurityException | IOException e) {
            Log.w(TAG, "the data key wouldn't open: " + e);
            return key = null;
        }
    }

    /** Wraps and keeps a 32-byte data key; null forgets it and deletes the Keystore key. */
    static synchronized void setKey(Context c, byte[] material) {
        try {
            if (material == null) {
                // commit writes synchronously and reports failure, and the Keystore entry is
                // deleted only after the preference is gone.
                if (!prefs(c).edit().remove("key").commit()) throw new IllegalStateException("could not forget the data key");
                KeyStore ks = keystore();
                if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
                key = null;
                // Marks the cache as read with a null key, so key() answers null without touching
                // preferences.
                read = true;
                return;
            }
            if (material.length != 32) {
                throw new IllegalArgumentException(
                    "a data key is 32 bytes, not " + material.length);
            }
            KeyStore ks = keystore();
            SecretKey k =
                ks.containsAlias(ALIAS)
                    ? (SecretKey) ks.getKey(ALIAS, null)
                    : null;
            if (k == null) {
                KeyGenerator gen =
                    KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                gen.init(
                    new KeyGenParameterSpec.Builder(
                            ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                k = gen.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the Keystore picks a random one, which getIV reads back.
            cipher.init(Cipher.ENCRYPT_MODE, k);
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(material);
            // For a 32-byte key the box is 12 IV + 32 ciphertext + 16 tag = 60 bytes, which is 80
            // base64 characters.
            byte[] box = new byte[iv.length + ct.length];
            if (iv.length != 12) {
                throw new IllegalStateException("the keystore gave a " + iv.length + "-byte IV");
            }
            System.arraycopy(iv, 0, box, 0, 12);
            System.arraycopy(ct, 0, box, 12, ct.length);
            if (!prefs(c).edit().putString("key", Base64.encodeToString(box, Base64.NO_WRAP)).commit()) {
                throw new IllegalStateException("could not keep the data key");
            }
            // The copy keeps later changes to the caller's array out of the cache.
            key = material.clone();
            read = true;
        } catch (GeneralSecurityException | IOException e) {
            // Checked failures become unchecked. If one happens before the preference write, the
            // previously stored key and the cache stay as they were.
            throw new IllegalStateException("the keystore wouldn't keep the data key: " + e, e);
        }
    }
}
