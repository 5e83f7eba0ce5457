/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding. Both methods turn the
 * key string into a 32-byte AES key through buildKey. encrypt puts a fresh random 16-byte IV in
 * front of the ciphertext and Base64-encodes the pair without line breaks. decrypt reverses those
 * steps. Both return null on any exception, including null input.
 */
package com.quanozo.saassdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密，结果为Base64字符串(前16字节为IV)
 */
public class AESUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AESUtils() {
    }

    private static SecretKeySpec buildKey(String key) throws Exception {
        // Any key string, whatever its length, is hashed to 32 bytes, so AES-256 is used. The same
        // string must be passed to both methods.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    /**
     * 加密，失败返回null
     */
    public static String encrypt(String content, String key) {
        try {
            // A new random IV on each call means encrypting the same text twice gives different
            // output.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, buildKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // Output is the IV followed by the ciphertext. For example, 5 bytes of text pad to 16,
            // so 32 bytes are Base64-encoded.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密，失败返回null
     */
    public static String decrypt(String content, String key) {
        try {
            byte[] data = Base64.decode(content, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 decoded bytes are the IV and the rest is ciphertext. Input that decodes
            // to fewer than 16 bytes throws here and returns null.
            cipher.init(Cipher.DECRYPT_MODE, buildKey(key), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
