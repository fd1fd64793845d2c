/*
 * Drives the live support chat and the menu sheet for a guest and for a signed-in player against a
 * fake support endpoint. answerSupport keeps the chat thread in one local variable that both
 * handlers share: GET returns it, and POST replies, then replaces it with a thread that holds one
 * more unread agent message. seeTheUnreadCountOnReturn then moves the activity to CREATED and back
 * to RESUMED and expects the unread count of 1 to reach the view model and the menu badge.
 */
package com.example

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * GET and POST on this one path serve reading and writing the support thread.
 */
private const val SUPPORT = "/api/v1/player/support"
/**
 * The configured auto-reply for the quick problem, and the text the tests wait for.
 */
private const val ANSWER = "Deposits are checked within 15 minutes."

/** The support config with one quick problem, and a thread that holds what was sent and the reply. */
private fun answerSupport() {
    // One DEPOSIT quick problem, so tapping it sends category DEPOSIT.
    answerConfig("""{"support":{"quick_problems_and_auto_replies":{"DEPOSIT":[{"question":"My deposit has not arrived","autoReply":"$ANSWER"}]}}}""")
    // Captured by both handlers; it starts with no messages and only POST changes it.
    var thread = """{"messages":[]}"""
    TestServer.on("GET", SUPPORT) { TestServer.json("""{"success":true,"data":$thread}""") }
    TestServer.on("POST", SUPPORT) { request ->
        val text = JSONObject(request.body.clone().readUtf8()).getString("text")
        // The quick problem's text gets the configured answer; any other text gets the agent line.
        val reply = if (text == "My deposit has not arrived") ANSWER else "An agent will check it now."
        val messages = """[{"id":"s1","sender":"USER","text":"$text"},{"id":"s2","sender":"ADMIN","senderName":"Agent","text":"$reply"}]"""
        // The agent answers again later, and the player has not read it yet.
        thread = """{"ticket":{"id":"t1","unreadUserCount":1},"messages":${messages.dropLast(1)},{"id":"s3","sender":"ADMIN","text":"Found it.","readByUser":false}]}"""
        // The POST itself answers with only the two messages, so the unread one appears only when
        // the thread is fetched again.
        TestServer.json("""{"success":true,"data":{"ticket":{"id":"t1"},"messages":$messages}}""")
    }
}

/** Leaves the chat, and the app; coming back counts the agent's later answer as unread. */
private fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.seeTheUnreadCountOnReturn() {
    // The chat is left before the activity goes to the background.
    onNodeWithContentDescription("Back").performClick()
    waitForText("Menu")
    // Stopping and resuming the activity stands for leaving the app and coming back, which makes
    // the app read the thread again.
    activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    // The count comes from the later thread's unread agent message.
    waitUntil(10_000) { activity.viewModel.supportUnreadCount.value == 1 }
    onNodeWithText("Menu").performClick()
    // The badge shows as a "1" on the live support entry of the menu.
    onNode(hasTestTag("menu_live_support") and hasText("1")).assertExists()
}

@RunWith(RobolectricTestRunner::class)
class GuestSupportTest {
    @get:Rule(order = 0)
    val server = serverAnswers { answerSupport() }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aGuestLeavesAPhoneAsksAQuickProblemAndGetsTheAnswer() {
        compose.openFromMenu("menu_live_support")
        compose.onNodeWithTag("support_guest_phone").performTextInput("01712345678")
        compose.onNodeWithText("My deposit has not arrived").performClick()
        // The configured answer is shown without waiting for the server's reply.
        compose.waitForText(ANSWER)
        // The configured answer shows at once; the message reaches the server beside it.
        compose.waitUntil(10_000) { TestServer.calls("POST", SUPPORT).isNotEmpty() }
        // Exactly one message was sent; it carries the phone typed and the quick problem's
        // category.
        val sent = JSONObject(TestServer.calls("POST", SUPPORT).single().body.readUtf8())
        assertEquals("01712345678", sent.getString("guestPhone"))
        assertEquals("DEPOSIT", sent.getString("category"))
        compose.seeTheUnreadCountOnReturn()
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerSupportTest {
    @get:Rule(order = 0)
    val server = serverAnswers {
        answerSupport()
        startLoggedIn()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aPlayerWritesUnderTheAccountAndGetsTheAgentsReply() {
        compose.openFromMenu("menu_live_support")
        compose.onNodeWithTag("support_input").performTextInput("Where is my bonus?")
        compose.onNodeWithTag("support_send").performClick()
        compose.waitForText("An agent will check it now.")
        // The signed-in player's message carries the id of the saved session's player.
        assertEquals("p1", JSONObject(TestServer.calls("POST", SUPPORT).single().body.readUtf8()).getString("userId"))
        compose.seeTheUnreadCountOnReturn()
    }
}

/** The menu sheet opens a sub-screen: a guest reaches the missions, which ask for a login. */
@RunWith(RobolectricTestRunner::class)
class MenuSheetTest {
    /**
     * No extra answers are added for this test.
     */
    @get:Rule(order = 0)
    val server = serverAnswers()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theMenuOpensTheMissions() {
        compose.openFromMenu("menu_missions")
        // The missions screen shows its login prompt to a guest.
        compose.waitForText("দৈনিক মিশন ও পুরস্কার দেখতে লগইন করুন")
        // Choosing an entry closes the menu sheet.
        compose.onNodeWithTag("menu_sheet").assertDoesNotExist()
    }
}
