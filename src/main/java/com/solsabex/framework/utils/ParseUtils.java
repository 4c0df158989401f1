/*
 * Each parser trims the text first, so " 42 " gives 42. Catching Exception covers both the
 * NullPointerException from null and NumberFormatException, so "3.5" passed to parseInt gives 0.
 */
package com.solsabex.framework.utils;

/**
 * Number parsing that yields 0 for null or malformed text instead of throwing.
 */
public class ParseUtils {

    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float parseFloat(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    public static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
