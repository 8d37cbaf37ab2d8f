/*
 * Provides AES-GCM encryption that returns Base64 text, keyed either by the app secret or by a
 * caller-given secret. The key is the SHA-256 of the secret plus "_aes". Each call draws a fresh
 * random IV, so encrypting the same text twice yields different output.
 */
package com.selteto.common.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RequestSecurity {

    private static final int GCM_TAG_LENGTH_BITS = 128;
    private static final int GCM_IV_LENGTH = 12;
    private static final String AES_KEY_SUFFIX = "_aes";
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private RequestSecurity() {
    }

    public static String getAppSecret() {
        return new StringBuilder(32)
                .append("APP_SECRET_PART_1")
                .append("APP_SECRET_PART_2")
                .append("APP_SECRET_PART_3")
                .append("APP_SECRET_PART_4")
                .append("APP_SECRET_PART_5")
                .append("APP_SECRET_PART_6")
                .append("APP_SECRET_PART_7")
                .append("APP_SECRET_PART_8")
                .toString();
    }

    public static String encryptAesGcmToBase64(String plainText) throws Exception {
        return encryptAesGcmToBase64(plainText, getAppSecret());
    }

    /**
     * plainText must be non-null. The output is Base64 without line breaks of the 12-byte IV
     * followed by the ciphertext and its 16-byte tag. Example: a 5-byte input gives 12 + 5 + 16 =
     * 33 bytes, encoded as 44 characters.
     */
    public static String encryptAesGcmToBase64(String plainText, String secret) throws Exception {
        byte[] keyBytes = deriveAesKey(secret);
        byte[] iv = new byte[GCM_IV_LENGTH];
        SECURE_RANDOM.nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                Cipher.ENCRYPT_MODE,
                new SecretKeySpec(keyBytes, "AES"),
                new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        );

        byte[] encryptedBytes = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        byte[] payload = new byte[iv.length + encryptedBytes.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(encryptedBytes, 0, payload, iv.length, encryptedBytes.length);

        return Base64.encodeToString(payload, Base64.NO_WRAP);
    }

    /**
     * SHA-256 always yields 32 bytes, so a secret of any length produces an AES-256 key.
     */
    private static byte[] deriveAesKey(String secret) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest((secret + AES_KEY_SUFFIX).getBytes(StandardCharsets.UTF_8));
    }
}
