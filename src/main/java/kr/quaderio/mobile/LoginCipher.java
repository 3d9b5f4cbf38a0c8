/*
 * Encrypts and decrypts login records with AES-GCM, binding each record to a fixed AAD label.
 * encrypt returns an IV and ciphertext pair that decrypt takes back.
 */
package kr.quaderio.mobile;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class LoginCipher {
    static final byte[] AAD = "kr.quaderio.mobile.login.v1".getBytes(StandardCharsets.UTF_8);

    /**
     * The cipher generates the IV during init. Index 0 holds the IV and index 1 the ciphertext,
     * and both must be stored.
     */
    static byte[][] encrypt(SecretKey key, byte[] clear) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Authenticate the record against the fixed login context.
        cipher.updateAAD(AAD);
        return new byte[][] {cipher.getIV(), cipher.doFinal(clear)};
    }

    /**
     * doFinal throws if the key, the AAD, the IV or the data do not match, because GCM verifies
     * the 128-bit tag.
     */
    static byte[] decrypt(SecretKey key, byte[] iv, byte[] encrypted) throws Exception {
        if (iv.length != 12) throw new IllegalArgumentException("Invalid login record");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        return cipher.doFinal(encrypted);
    }
}
