/*
 * Normalizes and checks user input for usernames, passwords, transaction ids and phone numbers.
 * isValidTrxId and isValidBdMobile run their sanitizers first, so raw text can be passed to them.
 */
package com.example.util

object ValidationUtils {
    fun sanitizeUsername(input: String): String {
        return input.trim().lowercase().replace(Regex("\\s+"), "_")
    }

    fun isValidUsername(username: String): Boolean {
        // Only the trimmed length is checked; any characters pass.
        return username.trim().length >= 3
    }

    fun isValidPassword(password: String): Boolean {
        // The length is counted without trimming, so spaces count toward the six.
        return password.length >= 6
    }

    fun sanitizeTrxId(trxId: String): String {
        return trxId.replace(Regex("\\s+"), "").uppercase()
    }

    fun isValidTrxId(trxId: String): Boolean {
        val s = sanitizeTrxId(trxId)
        // Example: " ab-12 cd" becomes "AB-12CD", which has seven characters and matches.
        return s.matches(Regex("^[A-Z0-9-]{6,80}$"))
    }

    fun normalizeBanglaDigits(input: String): String {
        val bnZero = '০'.code
        val bnNine = '৯'.code
        val sb = StringBuilder(input.length)
        for (ch in input) {
            val c = ch.code
            if (c in bnZero..bnNine) {
                // Bengali digits are contiguous code points, so the offset from ০ maps ৫ to 5.
                sb.append(('0'.code + (c - bnZero)).toChar())
            } else {
                sb.append(ch)
            }
        }
        return sb.toString()
    }

    fun sanitizeBdPhoneNumber(input: String): String {
        var value = normalizeBanglaDigits(input)
        value = value.replace(Regex("[^0-9]"), "")
        // Example: "+880 1712-345678" gives the digits 8801712345678. The country prefix is
        // dropped, and the ten-digit result gets a leading 0, yielding 01712345678.
        if (value.startsWith("880") && value.length >= 13) {
            value = value.substring(3)
        }
        if (value.length == 10 && value.startsWith("1")) {
            value = "0$value"
        }
        return value
    }

    fun isValidBdMobile(input: String): Boolean {
        val value = sanitizeBdPhoneNumber(input)
        return value.matches(Regex("^01[3-9]\\d{8}$"))
    }

    fun validatePhone(phone: String, countryCode: String): Boolean {
        val cleanPhone = phone.replace(Regex("[^0-9]"), "")
        // Only one leading zero is removed before matching, so 01712345678 with "+880" is checked
        // as 1712345678. countryCode must match exactly, and unknown codes only check the digit
        // count, with the zero included.
        val stripped = if (cleanPhone.startsWith("0")) cleanPhone.substring(1) else cleanPhone
        return when (countryCode) {
            "+880"   -> stripped.matches(Regex("^1[3-9]\\d{8}$"))
            "+91"    -> stripped.matches(Regex("^[6-9]\\d{9}$"))
            "+92"    -> stripped.matches(Regex("^3\\d{9}$"))
            "+971"   -> stripped.matches(Regex("^5[024568]\\d{7}$"))
            "+966"   -> stripped.matches(Regex("^5\\d{8}$"))
            "+60"    -> stripped.matches(Regex("^1\\d{8,9}$"))
            else     -> cleanPhone.length in 7..15
        }
    }
}
