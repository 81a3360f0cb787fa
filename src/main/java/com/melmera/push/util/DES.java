/*
 * Encrypts and decrypts strings with single DES in ECB mode with PKCS5 padding, with UTF-8 text
 * and Base64 ciphertext. Both directions build their Cipher through one helper, so they always
 * agree on mode and key.
 */
package com.melmera.push.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES of a text with a key (its first 8 bytes), carried as Base64.
 */
public class DES {
    public static String encryptDES(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptDES(String text, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // DESKeySpec throws InvalidKeyException when the key has fewer than 8 UTF-8 bytes and
        // ignores any bytes past the eighth, so "abcdefgh1" and "abcdefgh2" give the same key.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }
}
