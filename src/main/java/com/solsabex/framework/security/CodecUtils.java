/*
 * Converts bytes to and from Base64 text with commons-codec, using US-ASCII because Base64 output
 * is pure ASCII.
 */
package com.solsabex.framework.security;

import org.apache.commons.codec.binary.Base64;

import java.nio.charset.Charset;

/**
 * Base64 text form of binary data (request bodies, encrypted replies).
 */
public class CodecUtils {

    public static String encode(byte[] data) {
        return new String(Base64.encodeBase64(data), Charset.forName("US-ASCII"));
    }

    public static byte[] decode(String text) {
        // decodeBase64 skips characters outside the Base64 alphabet, so line breaks in the text do
        // not fail.
        return Base64.decodeBase64(text.getBytes(Charset.forName("US-ASCII")));
    }
}
