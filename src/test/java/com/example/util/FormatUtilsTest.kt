/*
 * Checks FormatUtils' money, number, relative-time, card-number and date formatters in English and
 * Bangla. Language and currency codes match regardless of case ("bn" and "BN", "usd").
 */
package com.example.util

import com.example.util.FormatUtils as F
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FormatUtilsTest {

    @Test
    fun moneyAndNumbersCarryTheirSymbolAndBanglaDigits() {
        // The default currency gets the ৳ symbol, grouping and two decimals, and an unknown code
        // such as JPY is used as its own prefix. formatNumber skips grouping and trailing zeros
        // ("1234.5", "7").
        assertEquals("৳ 1,234.50", F.formatMoney(1234.5))
        assertEquals("$ ১,২৩৪.৫০", F.formatMoney(1234.5, "usd", "bn"))
        assertEquals("JPY 5.00", F.formatMoney(5.0, "JPY"))
        assertEquals("১২৩৪.৫", F.formatNumber(1234.5, "BN"))
        assertEquals("7", F.formatNumber(7))
    }

    @Test
    fun relativeTimeCountsMinutesHoursAndDays() {
        val now = System.currentTimeMillis()
        // null and epoch 0 give different phrases, and a timestamp in the future gives yet
        // another. 301 s floors to 5 min, 90 minutes to 1 hour, and just over three days to 3
        // days.
        assertEquals("Just now", F.formatRelativeTime(null))
        assertEquals("কিছুক্ষণ আগে", F.formatRelativeTime(0, "bn"))
        assertEquals("এইমাত্র", F.formatRelativeTime(now + 60_000, "bn"))
        assertEquals("5 min ago", F.formatRelativeTime(now - 301_000))
        assertEquals("১ ঘণ্টা আগে", F.formatRelativeTime(now - 90 * 60_000L, "bn"))
        assertEquals("3 days ago", F.formatRelativeTime(now - 3 * 1440 * 60_000L - 1000))
    }

    @Test
    fun cardNumbersAreGroupedAndDatesShowTheirLocalTime() {
        // Bangla digits become ASCII and dashes are dropped before grouping into 4, 3 and the rest
        // of the digits. Shorter inputs simply stop early, so "12-34" is a single group.
        assertEquals("0171 234 5678", F.formatCardNumber("০১৭১২-৩৪৫৬৭৮"))
        assertEquals("1234 567 89", F.formatCardNumber("123456789"))
        assertEquals("1234 56", F.formatCardNumber("123456"))
        assertEquals("1234", F.formatCardNumber("12-34"))
        // The check looks only at the day and the clock digits, not the whole layout. Unparseable
        // text comes back unchanged and null gives an empty string.
        val bn = F.formatDate("2024-03-05T14:07:00.000Z", "bn")
        assertTrue(bn, bn.startsWith("০৫ ") && bn.contains("০২:০৭"))
        assertEquals("soon", F.formatDate("soon"))
        assertEquals("", F.formatDate(null))
    }
}
