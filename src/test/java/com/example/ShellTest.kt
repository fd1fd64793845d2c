/*
 * Drives MainActivity against the test server, which answers only the default empty config,
 * starting from an empty session store. The tests check the bottom tabs, a toast reaching the
 * snackbar, and that accepting the age gate is remembered by a later activity. Each test first
 * waits for some visible text, because the activity bootstraps in onCreate and the screen only
 * fills in after the config reply.
 */
package com.example

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tabs, the snackbar and the age gate, once the config is in. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Order 0 clears the session store and sets the server answers before the order 1 rule
     * launches the activity.
     */
    @get:Rule(order = 0)
    val server = serverAnswers()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun switchesTabs() {
        compose.waitForText("Casino")
        // Adding isSelectable picks the tab itself rather than any other node that also shows the
        // text Casino.
        val casinoTab = compose.onNode(hasText("Casino") and isSelectable())
        casinoTab.performClick()
        casinoTab.assertIsSelected()
    }

    @Test
    fun showsAToastInTheSnackbar() {
        compose.waitForText("Casino")
        compose.activity.viewModel.showToast("Deposit request received")
        compose.waitForText("Deposit request received")
    }

    @Test
    fun asksForTheAgeOnceAndNotOnTheNextStart() {
        compose.waitForText("I Agree")
        compose.onNodeWithText("I Agree").performClick()
        // Waiting for the button to vanish means the acceptance has been handled before the second
        // activity starts.
        compose.waitUntil { compose.onAllNodesWithText("I Agree").fetchSemanticsNodes().isEmpty() }
        // A new activity with a new view model, over the same app data.
        ActivityScenario.launch(MainActivity::class.java).use { next ->
            next.onActivity { assertFalse(it.viewModel.showAgeGate.value) }
            // The second activity has a new view model, so a false showAgeGate can only come from
            // stored app data.
            compose.onNodeWithText("I Agree").assertDoesNotExist()
        }
    }
}
