/*
 * Decodes Base64 text, decrypts it with DES in ECB mode under the fixed key and returns the UTF-8
 * plaintext, turning every failure into an empty string.
 */
package com.cyvorio.rc.commons.helper;

import com.solsabex.framework.security.CodecUtils;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Decrypts the DES-encrypted "data" field of the check replies (task progress, homework task):
 * Base64 text of DES/ECB with PKCS#5 (= PKCS#7 for DES's 8-byte block) padding, UTF-8 JSON inside.
 */
public class DesCipher {

    /**
     * The product's key is not in the source; this is the same placeholder OcrTaskPage carries for
     * its record data (DES uses its first 8 bytes). The API server stand-in encrypts with it.
     */
    private static final String KEY = "<key-part-1>" + "<key-part-2>";

    /**
     * Returns the decrypted text, or "" when the text is not such a ciphertext.
     */
    public static String decodeString(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // DESKeySpec reads only the first 8 bytes of the key bytes and throws when there are
            // fewer.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(KEY.getBytes(Charset.forName("UTF-8")))));
            return new String(cipher.doFinal(CodecUtils.decode(base64)), Charset.forName("UTF-8"));
        } catch (Exception e) {
            // Any failure, such as bad input, a wrong key or bad padding, gives "", so callers
            // cannot tell an empty plaintext from an error.
            return "";
        }
    }
}
