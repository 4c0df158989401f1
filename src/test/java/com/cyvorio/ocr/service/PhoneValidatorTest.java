/*
 * Checks PhoneValidator.isValidPhone: exactly eleven digits, a leading 1 followed by 3 to 9, no
 * letters, and false rather than an exception for null.
 */
package com.cyvorio.ocr.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneValidatorTest {

    @Test
    public void onlyElevenDigitMobileNumbersStartingOneThreeToNinePass() {
        assertTrue(PhoneValidator.isValidPhone("13912345678"));
        assertTrue(PhoneValidator.isValidPhone("19900000000"));
        // A second digit of 2 fails even though the length is right.
        assertFalse(PhoneValidator.isValidPhone("12912345678"));
        assertFalse(PhoneValidator.isValidPhone("1391234567"));
        assertFalse(PhoneValidator.isValidPhone("139123456789"));
        assertFalse(PhoneValidator.isValidPhone("1391234567a"));
        assertFalse(PhoneValidator.isValidPhone(null));
    }
}
