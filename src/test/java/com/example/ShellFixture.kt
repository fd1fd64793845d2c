package com.example

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule

/**
 * Shared by the tests that start MainActivity. As the outer rule (order = 0, before
 * createAndroidComposeRule), it resets [TestServer] and sets its answers before the activity
 * starts, since the activity bootstraps in onCreate. The app starts with an empty session.
 */
fun serverAnswers(answers: () -> Unit = { answerConfig() }): TestRule = object : ExternalResource() {
    override fun before() {
        clearSessionStore()
        TestServer.reset()
        answers()
    }
}

/** Answers GET mobile/config with [data] (an AppConfig as JSON) and HTTP [code]. */
fun answerConfig(data: String = "{}", code: Int = 200) =
    TestServer.on("GET", "/api/v1/mobile/config") { TestServer.json("""{"success":${code < 300},"data":$data}""", code) }

/** Waits until some node shows [text] (or, with [substring], text that holds it). */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000, substring: Boolean = false) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits up to 10 s for [cond], letting the main looper's delayed work run meanwhile. */
fun await(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle(50)
        Thread.sleep(20)
    }
}

/** The JSON body that a request sent. */
fun body(r: RecordedRequest) = JSONObject(r.body.clone().readUtf8())

/** Every WebView in the view tree under [v]. */
fun webViews(v: View): List<WebView> = when (v) {
    is WebView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
    else -> emptyList()
}

/** Empties the session's DataStore, which is one per process and outlives a test in the shared sandbox. */
fun clearSessionStore() = runBlocking {
    val ctx: Context = ApplicationProvider.getApplicationContext()
    @Suppress("UNCHECKED_CAST")
    val store = Class.forName("com.example.data.repository.SessionManagerKt")
        .getDeclaredMethod("getDataStore", Context::class.java)
        .apply { isAccessible = true }.invoke(null, ctx) as DataStore<Preferences>
    store.edit { it.clear() }
}
