package com.example

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule

/**
 * Shared by the tests that start MainActivity. As the outer rule (order = 0, before
 * createAndroidComposeRule), it resets [TestServer] and sets its answers before the activity
 * starts, since the activity bootstraps in onCreate.
 */
fun serverAnswers(answers: () -> Unit = { answerConfig() }): TestRule = object : ExternalResource() {
    override fun before() {
        TestServer.reset()
        answers()
    }
}

/** Answers GET mobile/config with [data] (an AppConfig as JSON) and HTTP [code]. */
fun answerConfig(data: String = "{}", code: Int = 200) =
    TestServer.on("GET", "/api/v1/mobile/config") { TestServer.json("""{"success":${code < 300},"data":$data}""", code) }

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
