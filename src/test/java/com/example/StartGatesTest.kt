/*
 * Three test classes each answer the config differently before MainActivity starts. They check
 * that start-up halts at a maintenance screen, an update screen, or an error with Retry. In every
 * case the Casino tab must never appear. The error test replaces the config answer partway through
 * to show that Retry fetches the config again.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the config can stop the start with: maintenance, a required update, no config at all. */
@RunWith(RobolectricTestRunner::class)
class MaintenanceTest {
    /**
     * The screen must show the message carried in the config.
     */
    @get:Rule(order = 0)
    val server = serverAnswers { answerConfig("""{"maintenance":{"enabled":true,"message":"Back at noon"}}""") }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheMaintenanceScreen() {
        compose.waitForText("Back at noon")
        compose.onNodeWithText("System Maintenance").assertExists()
        compose.onNodeWithText("Casino").assertDoesNotExist()
    }
}

/**
 * The minVersion 3.1.0 is above the app's 3.0.0, so the version check must block the start.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateRequiredTest {
    // The app is 3.0.0 (AndroidManifest.xml).
    @get:Rule(order = 0)
    val server = serverAnswers { answerConfig("""{"version":{"minVersion":"3.1.0"}}""") }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun blocksAVersionBelowTheMinimum() {
        compose.waitForText("Update Required")
        compose.onNodeWithText("Casino").assertDoesNotExist()
    }
}

@RunWith(RobolectricTestRunner::class)
class ConfigErrorTest {
    /**
     * With code 500, answerConfig also sets success to false in the envelope.
     */
    @get:Rule(order = 0)
    val server = serverAnswers { answerConfig(code = 500) }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheErrorAndRetries() {
        compose.waitForText("Retry")
        compose.onNodeWithText("Casino").assertDoesNotExist()
        // Replacing the route with a 200 answer before tapping Retry lets the second fetch
        // succeed.
        answerConfig()
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Casino")
    }
}
