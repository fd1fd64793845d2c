/*
 * Compares dotted version strings numerically and returns 1, -1 or 0. A leading v is dropped,
 * missing parts count as 0, and each part keeps only its leading digits. So "1.2" equals "v1.2.0"
 * and "1.10" beats "1.9".
 */
package com.example.util

object VersionComparator {
    fun compareVersions(v1: String, v2: String): Int {
        val p1 = parseParts(v1)
        val p2 = parseParts(v2)
        val maxLen = maxOf(p1.size, p2.size)
        for (i in 0 until maxLen) {
            val n1 = p1.getOrElse(i) { 0 }
            val n2 = p2.getOrElse(i) { 0 }
            if (n1 > n2) return 1
            if (n1 < n2) return -1
        }
        return 0
    }

    private fun parseParts(raw: String): List<Int> {
        val cleaned = raw.trim().replace(Regex("^[vV]"), "")
        if (cleaned.isBlank()) return emptyList()
        return cleaned.split(".").map { part ->
            val numeric = part.takeWhile { it.isDigit() }
            numeric.toIntOrNull() ?: 0
        }
    }
}
