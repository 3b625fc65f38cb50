package app.fentatix.bump;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys derived from a family's 32-byte secret: one for the server, one for sealing documents and
 * one for naming.
 */
public final class Sealed {

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder UNB64 = Base64.getUrlDecoder();

    /** The key derived for the server, base64url without padding. */
    public final String serverKey;

    private final byte[] seal;
    private final byte[] namer;

    public Sealed(String secret) {
        byte[] masterKey = UNB64.decode(secret);
        if (masterKey.length != 32) {
            throw new IllegalArgumentException("a family's secret is 32 bytes, not " + masterKey.length);
        }
        // Each label yields an independent key. Changing a label changes every value derived from
        // existing secrets.
        serverKey = B64.encodeToString(hkdf(masterKey, "server"));
        seal = hkdf(masterKey, "seal");
        namer = hkdf(masterKey, "name");
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] part : parts) mac.update(part);
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 unavailable", e);
        }
    }

    /** HKDF-SHA256 with a zero salt, one 32-byte block of output. */
    private static byte[] hkdf(byte[] ikm, String info) {
        // Extract step; an all-zero 32-byte key is how a missing salt is treated.
        byte[] prk = hmac(new byte[32], ikm);
        // Expand step with counter byte 1 gives one 32-byte block, the whole output. The label
        // becomes, for example, "tot-bump seal".
        return hmac(prk, ("tot-bump " + info).getBytes(StandardCharsets.UTF_8), new byte[] { 1 });
    }

    /** The first 16 bytes of an HMAC of the account under the naming key, base64url. */
    public String name(String account) {
        // 16 bytes encode to 22 base64url characters.
        return B64.encodeToString(Arrays.copyOf(hmac(namer, account.getBytes(StandardCharsets.UTF_8)), 16));
    }

    /** Opens an "e1." document: AES-GCM under the seal key, with {@code aad} as associated data. */
    public String open(String aad, String sealed) throws GeneralSecurityException {
        if (!sealed.startsWith("e1.")) {
            throw new GeneralSecurityException("not a sealed document");
        }
        // After "e1." come a 12-byte nonce, then the ciphertext with a 16-byte tag.
        byte[] blob = UNB64.decode(sealed.substring(3));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(seal, "AES"), new GCMParameterSpec(128, blob, 0, 12));
        // The aad must match what was used when sealing; otherwise doFinal fails the tag check
        // with a GeneralSecurityException.
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] plain = cipher.doFinal(blob, 12, blob.length - 12);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
