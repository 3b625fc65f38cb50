/*
 * Sets a 32-byte key through the page's bridge and reads it back with vaultKey twice: once from
 * Vault's cache, and once after Vault's static read flag is cleared by reflection. It then checks
 * that the alias tot-bump-vault sits in the installed keystore until the empty string is set.
 * Finally, a 16-byte key is refused with IllegalArgumentException and the key stays empty.
 */
package app.fentatix.bump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.fentatix.stubs.AndroidKeyStore;

import java.lang.reflect.Field;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The photo key, kept wrapped under a key in the phone's keystore. */
@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    @Test public void keyIsKeptWrappedReadBackAndForgotten() throws Exception {
        AndroidKeyStore.install();
        MainActivity.Bridge page = LaunchTest.bridge(LaunchTest.launch(null).get());
        byte[] key = new byte[32];
        // The bytes 0, 7, 14… pass 127 and wrap, so the key holds negative bytes too: i = 31 gives
        // 217, kept as -39.
        for (int i = 0; i < 32; i++) key[i] = (byte) (i * 7);
        String b64 = Base64.encodeToString(key, Base64.NO_WRAP);

        page.vaultSetKey(b64);
        assertEquals(b64, page.vaultKey());
        // As after a restart: nothing cached, so the key is unwrapped from the kept copy
        Field read = Vault.class.getDeclaredField("read");
        read.setAccessible(true);
        read.setBoolean(null, false);
        assertEquals(b64, page.vaultKey());

        KeyStore phone = KeyStore.getInstance("AndroidKeyStore");
        phone.load(null);
        assertTrue(phone.containsAlias("tot-bump-vault"));
        page.vaultSetKey("");
        assertEquals("", page.vaultKey());
        assertFalse(phone.containsAlias("tot-bump-vault"));

        assertThrows(IllegalArgumentException.class,
            () -> page.vaultSetKey(Base64.encodeToString(new byte[16], Base64.NO_WRAP)));
        assertEquals("", page.vaultKey());
    }
}
