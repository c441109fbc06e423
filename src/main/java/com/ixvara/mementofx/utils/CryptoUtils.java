/*
 * Encrypts and decrypts strings with AES-GCM, and both methods get their cipher from the shared
 * helper. Each encryption draws a fresh random IV, prepends it to the cipher output and
 * Base64-encodes the whole. Decryption splits the decoded bytes at IV_LENGTH to recover the IV and
 * the cipher text. Cryptographic failures, including a failed GCM tag check, surface as
 * IllegalStateException.
 */
package com.ixvara.mementofx.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the key's UTF-8 bytes (16, 24 or 32); the text is Base64 of IV followed by cipher text.
 */
public class CryptoUtils {
    private static final int IV_LENGTH = 12;

    public static String encryptAES(String key, String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // GCM appends a 16-byte tag, so a 5-byte text gives 12 + 5 + 16 = 33 bytes before
            // Base64.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decryptAES(String key, String encrypted) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(data, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
