/*
 * Checks ValidationUtils against fixed inputs: Bangladeshi mobile normalisation and validity,
 * phone checks per country code, and the cleaning and validity of usernames, passwords and
 * transaction IDs.
 */
package com.example.util

import com.example.util.ValidationUtils as V
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ValidationUtilsTest {

    @Test
    fun bangladeshiMobileNumbersAreNormalised() {
        assertEquals("01712345678", V.sanitizeBdPhoneNumber("+880 1712-345678"))
        // Bengali digits are converted to their ASCII equivalents.
        assertEquals("01712345678", V.sanitizeBdPhoneNumber("০১৭১২৩৪৫৬৭৮"))
        // A ten-digit number gets a leading zero.
        assertEquals("01712345678", V.sanitizeBdPhoneNumber("1712345678"))
        // A twelve-digit string starting with 880 is expected back unchanged.
        assertEquals("880171234567", V.sanitizeBdPhoneNumber("880171234567"))
        assertTrue(V.isValidBdMobile("+8801912345678"))
        // A number starting with 012 is rejected.
        assertFalse(V.isValidBdMobile("01212345678"))
    }

    @Test
    fun phonesAreCheckedAgainstTheirCountry() {
        assertTrue(V.validatePhone("01712345678", "+880"))
        assertTrue(V.validatePhone("98765 43210", "+91"))
        // For +91, a ten-digit number starting with 5 is rejected.
        assertFalse(V.validatePhone("5876543210", "+91"))
        assertTrue(V.validatePhone("0501234567", "+971"))
        // For +971, 050 passes but 053 fails.
        assertFalse(V.validatePhone("0531234567", "+971"))
        assertTrue(V.validatePhone("1234567", "+1"))
        // For +1, seven digits pass and six fail.
        assertFalse(V.validatePhone("123456", "+1"))
    }

    @Test
    fun usernamesPasswordsAndTransactionIds() {
        // The name is trimmed and lowercased, and the run of inner spaces becomes one underscore.
        assertEquals("rahim_uddin", V.sanitizeUsername("  Rahim  Uddin "))
        assertFalse(V.isValidUsername(" ab "))
        assertTrue(V.isValidUsername("abc"))
        // The trailing space counts toward the length, so six characters pass where five fail.
        assertTrue(V.isValidPassword("12345 "))
        assertFalse(V.isValidPassword("12345"))
        // Spaces are dropped, letters uppercased and the hyphen kept.
        assertEquals("AB-12CD", V.sanitizeTrxId(" ab-12 cd"))
        assertTrue(V.isValidTrxId(" ab-12 cd"))
        assertFalse(V.isValidTrxId("AB_1234"))
        assertFalse(V.isValidTrxId("abc12"))
    }
}
