/*
 * Encrypts and decrypts text under one key derived from a library key string. The stored form is
 * Base64 of a fresh 16-byte IV followed by the AES/CBC cipher text. decrypt splits the data at
 * byte 16, and decryptSafe falls back to the input when decryption fails. Null text passes through
 * both ways.
 */
package com.ixvara.mementofx.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Encrypts field text with a library key: AES/CBC with a random IV put before the cipher text,
 * Base64 encoded.
 */
public class CryptoHelper {
    /**
     * PKCS7Padding is requested from this Bouncy Castle provider, which is passed to each
     * Cipher.getInstance call.
     */
    private static final Provider PROVIDER = new BouncyCastleProvider();
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static final SecureRandom random = new SecureRandom();

    private final SecretKeySpec key;

    public CryptoHelper(String libraryKey) {
        try {
            // SHA-256 turns a key string of any length into 32 bytes, giving an AES-256 key; the
            // exception only arises if SHA-256 is unavailable.
            key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(libraryKey.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String text) throws CryptoHelperException {
        if (text == null) return null;
        try {
            byte[] iv = new byte[16];
            // A new IV per call makes equal texts encrypt differently.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // For example, a 5-byte text pads to one 16-byte block, so the result is 32 bytes, or
            // 44 Base64 characters.
            byte[] result = Arrays.copyOf(iv, iv.length + data.length);
            System.arraycopy(data, 0, result, iv.length, data.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new CryptoHelperException("Can't encrypt", e);
        }
    }

    public String decrypt(String text) throws CryptoHelperException {
        if (text == null) return null;
        try {
            byte[] data = Base64.getDecoder().decode(text);
            // Fewer than 32 bytes cannot hold the IV plus one cipher block.
            if (data.length < 32) throw new GeneralSecurityException("Not an encrypted text");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION, PROVIDER);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoHelperException("Can't decrypt", e);
        }
    }

    /**
     * Text that can't be decrypted (stored before the library was encrypted) is returned as it is.
     */
    public String decryptSafe(String text) {
        try {
            return decrypt(text);
        } catch (CryptoHelperException e) {
            return text;
        }
    }
}
