/*
 * Hashes text with MD5 and prints the 16 digest bytes as hex, two digits per byte, giving a
 * fixed-length string.
 */
package com.solsabex.framework.security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a text's UTF-8 bytes as 32 lower-case hex digits (request signatures, APK
 * signature check, generated ids).
 */
public class MD5Util {

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking each nibble with 0xf keeps the sign-extended shift of a negative byte
                // within 0 to 15. For example, byte 0xA5 gives 'a' then '5', and 0x05 keeps its
                // leading '0'.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
