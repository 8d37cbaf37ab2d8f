/*
 * Decrypts an app config blob into a UTF-8 string. decrypt checks the fixed prefix, splits out the
 * IV and ciphertext, and runs AES-GCM with a key from deriveKey. The key is a SHA-256 hash of
 * KEY_MATERIAL joined with the package name, so a blob decrypts only under the package name it was
 * made for.
 */
package com.selteto.common.security;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AppConfigCrypto {

    private static final byte[] MAGIC = "BAMBOO_APP_CONFIG_V1".getBytes(StandardCharsets.UTF_8);
    private static final int IV_SIZE = 12;
    private static final int TAG_SIZE_BITS = 128;
    private static final String KEY_MATERIAL = "YOUR_KEY_MATERIAL";

    private AppConfigCrypto() {
    }

    // Payload layout: MAGIC | 12-byte IV | AES-GCM ciphertext with tag.
    public static String decrypt(byte[] encryptedConfig, Context context) throws GeneralSecurityException {
        // The payload must be longer than prefix plus IV so that at least one ciphertext byte
        // remains; a bad tag, a too-short tag or a wrong key then fails in doFinal with a
        // GeneralSecurityException.
        if (encryptedConfig == null || encryptedConfig.length <= MAGIC.length + IV_SIZE) {
            throw new GeneralSecurityException("Invalid app config payload");
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (encryptedConfig[i] != MAGIC[i]) {
                throw new GeneralSecurityException("Invalid app config magic");
            }
        }

        byte[] iv = Arrays.copyOfRange(encryptedConfig, MAGIC.length, MAGIC.length + IV_SIZE);
        byte[] cipherText = Arrays.copyOfRange(encryptedConfig, MAGIC.length + IV_SIZE, encryptedConfig.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(context), "AES"), new GCMParameterSpec(TAG_SIZE_BITS, iv));
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }

    private static byte[] deriveKey(Context context) throws GeneralSecurityException {
        String material = KEY_MATERIAL + ":" + context.getPackageName();
        // The 32-byte SHA-256 digest makes this an AES-256 key.
        return MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
    }
}
