/*
 * Matches the whole string against MOBILE, so spaces or a prefix make it fail; null returns false
 * without matching.
 */
package com.cyvorio.ocr.service;

import java.util.regex.Pattern;

/**
 * Checks mainland China mobile numbers: 11 digits starting with 13 to 19.
 */
public class PhoneValidator {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isValidPhone(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }
}
