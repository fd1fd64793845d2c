/*
 * Turns amounts, counts, timestamps and digit strings into display text for English or Bangla.
 * Each formatter first builds its text with ASCII digits. When the language tag begins with "bn"
 * (any case), it then passes that text through toBanglaDigits, so only the digit glyphs change and
 * never the grouping or separators. The methods share no state and can be called in any order.
 */
package com.example.util

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

object FormatUtils {
    /**
     * Maps each ASCII digit to the Bangla digit at the same offset, so '7' - '0' = 7 picks index
     * 7; every other character, including commas, points and Bangla digits already present, passes
     * through unchanged.
     */
    fun toBanglaDigits(input: String): String {
        val banglaDigits = charArrayOf('০', '১', '২', '৩', '৪', '৫', '৬', '৭', '৮', '৯')
        return input.map { c ->
            if (c in '0'..'9') banglaDigits[c - '0'] else c
        }.joinToString("")
    }

    /**
     * An unknown currency code is shown as the code plus a space in place of a symbol;
     * formatMoney(1234.5, "usd", "bn") gives "$ ১,২৩৪.৫০" after the uppercase match, US grouping,
     * two fixed decimals and the digit swap.
     */
    fun formatMoney(amount: Double, currency: String = "BDT", lang: String = "en"): String {
        val symbol = when (currency.uppercase()) {
            "USD", "USDT" -> "$"
            "INR" -> "₹"
            "EUR" -> "€"
            "GBP" -> "£"
            "BDT" -> "৳"
            else -> currency
        }
        // Locale.US fixes comma grouping and a dot decimal whatever the device locale is.
        val formatter = NumberFormat.getNumberInstance(Locale.US)
        formatter.minimumFractionDigits = 2
        formatter.maximumFractionDigits = 2
        val numberStr = formatter.format(amount)
        
        val finalNumber = if (lang.lowercase().startsWith("bn")) {
            toBanglaDigits(numberStr)
        } else {
            numberStr
        }
        return "$symbol $finalNumber"
    }

    /**
     * Relies on toString, so there is no grouping or rounding: 1234.5 becomes "1234.5".
     */
    fun formatNumber(number: Number, lang: String = "en"): String {
        val numStr = number.toString()
        return if (lang.lowercase().startsWith("bn")) {
            toBanglaDigits(numStr)
        } else {
            numStr
        }
    }

    fun formatDate(isoString: String?, lang: String = "en"): String {
        if (isoString.isNullOrBlank()) return ""
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            // Only the first 19 characters are parsed, which drops fractional seconds and any zone
            // offset, so the time is read in the device's default zone; a string that parses to
            // null is returned unchanged.
            val date = inputFormat.parse(isoString.take(19)) ?: return isoString
            // Month names and the AM/PM marker follow the device locale, not lang.
            val outputFormat = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
            var formatted = outputFormat.format(date)
            if (lang.lowercase().startsWith("bn")) {
                formatted = toBanglaDigits(formatted)
            }
            formatted
        } catch (e: Exception) {
            isoString
        }
    }

    fun formatRelativeTime(timestampMs: Long?, lang: String = "en"): String {
        val isBn = lang.lowercase().startsWith("bn")
        if (timestampMs == null || timestampMs <= 0) {
            return if (isBn) "কিছুক্ষণ আগে" else "Just now"
        }
        // Minutes are truncated to whole numbers: 59,999 ms gives 0, 90 minutes gives hours = 1,
        // and 1440 minutes or more switches to days; a timestamp in the future gives a negative
        // difference and lands in the under-one-minute branch.
        val diffMs = System.currentTimeMillis() - timestampMs
        val minutes = diffMs / 60000
        if (minutes < 1) {
            return if (isBn) "এইমাত্র" else "Just now"
        }
        if (minutes < 60) {
            val text = "$minutes min ago"
            return if (isBn) "${toBanglaDigits(minutes.toString())} মিনিট আগে" else text
        }
        val hours = minutes / 60
        if (minutes < 1440) {
            val text = "$hours hours ago"
            return if (isBn) "${toBanglaDigits(hours.toString())} ঘণ্টা আগে" else text
        }
        val days = minutes / 1440
        val text = "$days days ago"
        return if (isBn) "${toBanglaDigits(days.toString())} দিন আগে" else text
    }

    fun formatCardNumber(raw: String): String {
        // Bangla digits are normalized to ASCII first so that mixed input counts the same, then
        // all non-digits are dropped; "01712345678" becomes "0171 234 5678", "123456" becomes
        // "1234 56", and four or fewer digits come back without spaces.
        val normalized = com.example.util.ValidationUtils.normalizeBanglaDigits(raw)
        val digits = normalized.filter { it.isDigit() }
        return if (digits.length == 11) {
            // 11-digit number format: 4 digits, 3 digits, 4 digits
            "${digits.substring(0, 4)} ${digits.substring(4, 7)} ${digits.substring(7, 11)}"
        } else if (digits.length > 7) {
            // 4 digits, 3 digits, then the rest
            "${digits.substring(0, 4)} ${digits.substring(4, 7)} ${digits.substring(7)}"
        } else if (digits.length > 4) {
            "${digits.substring(0, 4)} ${digits.substring(4)}"
        } else {
            digits
        }
    }
}
