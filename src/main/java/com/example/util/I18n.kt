/*
 * The app's short UI texts in the languages it offers (Bengali and English): tab labels, the
 * casino search placeholder, the favourites tab and the casino categories. An unknown key is
 * shown as it is.
 */
package com.example.util

object I18n {
    /** Each key's text as (Bengali, English). */
    private val texts = mapOf(
        "home" to ("হোম" to "Home"),
        "casino" to ("ক্যাসিনো" to "Casino"),
        "sports" to ("স্পোর্টস" to "Sports"),
        "promotions" to ("প্রোমোশন" to "Promotions"),
        "account" to ("অ্যাকাউন্ট" to "Account"),
        "search_games" to ("গেম খুঁজুন..." to "Search games..."),
        "favorites" to ("প্রিয়" to "Favorites"),
        "hot" to ("হট" to "Hot"),
        "slots" to ("স্লট" to "Slots"),
        "crash" to ("ক্র্যাশ" to "Crash"),
        "live" to ("লাইভ" to "Live"),
        "fishing" to ("ফিশিং" to "Fishing"),
        "cards" to ("কার্ডস" to "Cards"),
    )

    /** The text of [key] in [lang] ("bn…" gives Bengali, anything else English), or [key] itself. */
    fun t(key: String, lang: String): String {
        val (bn, en) = texts[key] ?: return key
        return if (lang.lowercase().startsWith("bn")) bn else en
    }
}
