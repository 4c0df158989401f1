/*
 * Symmetric cipher helpers for a token exchange: randomBytes makes the key and IV, and encrypt and
 * aesDecrypt run AES in CBC mode with PKCS5 padding over UTF-8 text, so both sides must hold the
 * same key and IV pair.
 */
package com.cyvorio.rc.commons.helper;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with a caller-made key (32 bytes: AES-256) and IV (16 bytes), used for the
 * encrypted token exchange: the key and IV go to the server RSA-encrypted as text, and the server
 * answers with the same key and IV.
 */
public class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Letters and digits only: ApiUrls sends key and IV as UTF-8 text, so every byte must be
     * printable ASCII for the text to give back the same bytes.
     */
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each byte is one character drawn uniformly from the 62-character alphabet, so
            // randomBytes(32) gives a 32-byte key and randomBytes(16) a 16-byte IV.
            bytes[i] = (byte) ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length()));
        }
        return bytes;
    }

    /** Encrypts the UTF-8 bytes of the text. */
    public static byte[] encrypt(byte[] key, byte[] iv, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // A key that is not 16, 24 or 32 bytes, or an IV that is not 16 bytes, makes init throw,
        // which reaches the caller as a GeneralSecurityException.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(text.getBytes(Charset.forName("UTF-8")));
    }

    /** Decrypts to UTF-8 text. */
    public static String aesDecrypt(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // A wrong key or IV, or damaged data, usually fails the padding check and throws rather
        // than returning text.
        return new String(cipher.doFinal(data), Charset.forName("UTF-8"));
    }
}
