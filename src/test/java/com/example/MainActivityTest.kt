/*
 * Holds the config answer on a latch, so the test can see the loading screen before start-up ends.
 * Once the latch is released, the app reaches the tabs with Home selected and the loading screen
 * gone.
 */
package com.example

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** The config answer waits until the test lets it go. */
    private val configHeld = CountDownLatch(1)

    @get:Rule(order = 0)
    val server = serverAnswers {
        TestServer.on("GET", "/api/v1/mobile/config") {
            // The server thread waits, for up to 20 seconds, until the test counts the latch down.
            configHeld.await(20, TimeUnit.SECONDS)
            TestServer.json("""{"data":{}}""")
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLoadingScreenAndBootstrapsToTheTabs() {
        // While the config is held, the loading screen is still shown.
        compose.onNodeWithContentDescription("Loading WinBate").assertExists()
        configHeld.countDown()
        compose.waitForText("Casino")
        // Start-up ends on the Home tab.
        compose.onNode(hasText("Home") and isSelectable()).assertIsSelected()
        compose.onNodeWithContentDescription("Loading WinBate").assertDoesNotExist()
    }
}
