/*
 * Covers GameLaunchUtils, in which normalizeUrl makes URLs absolute and buildImageCandidates
 * orders fallback image URLs. buildCleanMobileUserAgent rewrites the browser identity,
 * buildCasinoLaunchRequest fills launch fields, and parseLaunchResponse digs the launch URL out of
 * varied JSON. URLs found by parseLaunchResponse come back normalized the same way as
 * normalizeUrl's output. Robolectric supplies the Android classes the utilities use.
 */
package com.example.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameLaunchUtilsTest {
    private val u = GameLaunchUtils

    @Test
    fun urlsAreMadeAbsolute() {
        // A protocol-relative URL gets https. Backslashes become slashes, surrounding spaces are
        // trimmed, and spaces and brackets are percent-encoded. A single word or a first segment
        // without a dot is a path on the default origin, while "cdn.example/…" is read as a host.
        assertEquals("https://cdn.example/a.png", u.normalizeUrl("//cdn.example/a.png"))
        assertEquals("https://games.example/img/a%20b%5B1%5D.png", u.normalizeUrl(" \\img\\a b[1].png "))
        assertEquals("https://games.example/play", u.normalizeUrl("play"))
        assertEquals("https://cdn.example/a.png", u.normalizeUrl("cdn.example/a.png"))
        assertEquals("https://games.example/images/a.png", u.normalizeUrl("images/a.png"))
        // A second argument replaces the default origin. Data URIs pass through untouched, and
        // blank input gives null.
        assertEquals("https://o.example/x", u.normalizeUrl("/x", "https://o.example"))
        assertEquals("data:image/png;base64,AA", u.normalizeUrl("data:image/png;base64,AA"))
        assertNull(u.normalizeUrl("  "))
    }

    @Test
    fun imageCandidatesTryHttpsFirstAndUnwrapNextImage() {
        // An http URL yields its https form first and the original second. An image-proxy path has
        // its decoded url parameter tried in both schemes, with the wrapped path on the default
        // origin last. null yields no candidates.
        assertEquals(listOf("https://cdn.example/a.png", "http://cdn.example/a.png"), u.buildImageCandidates("http://cdn.example/a.png"))
        val wrapped = "/_next/image?url=http%3A%2F%2Fcdn.example%2Fb.png&w=256"
        assertEquals(
            listOf("https://cdn.example/b.png", "http://cdn.example/b.png", "https://games.example$wrapped"),
            u.buildImageCandidates(wrapped)
        )
        assertTrue(u.buildImageCandidates(null).isEmpty())
    }

    @Test
    fun theUserAgentLosesItsWebViewMarks() {
        // The "wv" token and "Version/4.0" are removed while the rest is kept in order. Blank
        // input falls back to a built-in Android 14 mobile string.
        assertEquals(
            "Mozilla/5.0 (Linux; Android 14; Pixel) AppleWebKit/537.36 Chrome/126.0 Mobile Safari/537.36",
            u.buildCleanMobileUserAgent("Mozilla/5.0 (Linux; Android 14; Pixel; wv) AppleWebKit/537.36 Version/4.0 Chrome/126.0 Mobile Safari/537.36")
        )
        assertTrue(u.buildCleanMobileUserAgent(" ").startsWith("Mozilla/5.0 (Linux; Android 14; Mobile)"))
    }

    @Test
    fun aLaunchRequestFillsMissingIdsFromEachOther() {
        // The trimmed gameId fills the blank gameCode, and the provider fills the missing vendor
        // code. Blank user id and title become null. Currency, language and device default to BDT,
        // en and MOBILE.
        val r = u.buildCasinoLaunchRequest(" g1 ", " ", null, provider = "JILI", gameTitle = " ", userId = " ", currency = " ", lang = "")
        assertEquals(listOf("g1", "g1", "JILI", "JILI"), listOf(r.gameId, r.gameCode, r.vendorCode, r.provider))
        assertEquals(listOf(null, null), listOf(r.userId, r.gameTitle))
        assertEquals(listOf("BDT", "en", "MOBILE"), listOf(r.currency, r.lang, r.device))
        // When no provider is named, the provider is taken from the second argument, "PG".
        assertEquals("PG", u.buildCasinoLaunchRequest("g1", "PG", "x").provider)
    }

    @Test
    fun theLaunchUrlIsFoundUnderAnyKeyOrLevel() {
        // The URL is found under play_url inside result, as a plain string in data, or under url
        // when launchUrl holds the text "null".
        assertEquals("https://g.example/p", u.parseLaunchResponse("""{"result":{"play_url":"//g.example/p"}}""").launchUrl)
        assertEquals("https://games.example/play/1", u.parseLaunchResponse("""{"data":"/play/1"}""").launchUrl)
        assertEquals("https://a.example/x", u.parseLaunchResponse("""{"launchUrl":"null","url":"https://a.example/x"}""").launchUrl)
        // success:false alone does not fail a response that carries a URL; only an error message
        // does, as the next test shows.
        assertTrue(u.parseLaunchResponse("""{"success":false,"url":"/play"}""").success)
    }

    @Test
    fun aLaunchWithoutAUrlOrWithAnErrorFails() {
        // The helper asserts failure and returns the message. An empty body, an explicit message
        // (which beats a URL), success without any URL, and non-JSON each get their own text.
        fun error(raw: String) = u.parseLaunchResponse(raw).also { assertFalse(it.success) }.errorMessage
        assertEquals("Empty launch response", error(""))
        assertEquals("Maintenance", error("""{"success":false,"message":"Maintenance","url":"/play"}"""))
        assertEquals("Game launch URL unavailable", error("""{"success":true,"data":{}}"""))
        assertEquals("Invalid launch response format", error("oops"))
    }
}
