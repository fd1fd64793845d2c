package com.example

import android.content.ClipboardManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.Player
import com.example.data.model.Wallet
import com.example.data.repository.SessionManager
import com.example.ui.screens.account.SixDigitOtpKeyHandler
import com.example.ui.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val USER = """{"id":"p1","username":"rahim","phone":"01712345678"}"""

/** Answers POST auth/PATH with a session for [user]. */
private fun answerSignIn(path: String, user: String = USER) = TestServer.on("POST", "/api/v1/auth/$path") {
    TestServer.json("""{"success":true,"data":{"user":$user,"wallet":{"cashBalance":500},"token":"tok1"}}""")
        .addHeader("Set-Cookie", "ps_player_session=c1; Path=/")
}

/** The config, the age already confirmed, and [signedIn] a saved session of rahim (password secret1). */
private fun accountAnswers(signedIn: Boolean) = serverAnswers {
    answerConfig()
    TestServer.on("GET", "/api/v1/auth/player") { TestServer.json("""{"success":true,"data":{"user":$USER,"wallet":{"cashBalance":500}}}""") }
    runBlocking {
        val sm = SessionManager(ApplicationProvider.getApplicationContext())
        sm.setAgeGateAccepted(true)
        if (signedIn) sm.saveSession("tok1", Player("p1", username = "rahim", phone = "01712345678"), Wallet(cashBalance = 500.0), username = "rahim", password = "secret1")
    }
}

private fun AndroidComposeTestRule<*, MainActivity>.openAccount() {
    waitForText("Account")
    onNode(hasText("Account") and isSelectable()).performClick()
}

private fun AndroidComposeTestRule<*, MainActivity>.click(text: String) {
    waitForText(text)
    onNode(hasText(text) and hasAnyAncestor(hasScrollAction())).performScrollTo().performClick()
}

/** Register, log in (and its refusals), the already-logged-in dialog, the session after a restart. */
@RunWith(RobolectricTestRunner::class)
class GuestAccountTest {
    @get:Rule(order = 0)
    val server = accountAnswers(signedIn = false)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun logIn(password: String) {
        compose.openAccount()
        compose.click("Log In")
        compose.onNodeWithTag("login_identifier_input").performTextInput("rahim")
        compose.onNodeWithTag("login_password_input").performTextInput(password)
        compose.onNodeWithTag("login_submit_button").performClick()
    }

    @Test
    fun registersANewPlayer() {
        answerSignIn("register", """{"id":"p2","username":"karim"}""")
        compose.openAccount()
        compose.click("Register")
        compose.onNodeWithTag("register_username_input").performTextInput("karim")
        compose.onNodeWithTag("register_phone_input").performTextInput("01812-345678")
        compose.onNodeWithTag("register_password_input").performTextInput("secret1")
        compose.onNodeWithTag("register_confirm_password_input").performTextInput("secret1")
        compose.onNodeWithTag("register_referral_input").performTextInput("agent7")
        compose.click("I confirm that I am 18 years of age or older and accept the Terms & Conditions.")
        compose.onNodeWithTag("register_submit_button").performScrollTo().performClick()
        compose.waitForText("Log Out")
        val sent = body(TestServer.calls("POST", "/api/v1/auth/register").single())
        assertEquals("01812345678", sent.getString("phone"))
        assertEquals("agent7", sent.getString("parentId"))
    }

    @Test
    fun theRegisterFormChecksThePasswordsThenTheAge() {
        compose.openAccount()
        compose.click("Register")
        compose.onNodeWithTag("register_username_input").performTextInput("karim")
        compose.onNodeWithTag("register_password_input").performTextInput("secret1")
        compose.onNodeWithTag("register_confirm_password_input").performTextInput("secret2")
        compose.onNodeWithTag("register_submit_button").performScrollTo().performClick()
        compose.waitForText("Passwords do not match.")
        compose.onNodeWithTag("register_confirm_password_input").performTextReplacement("secret1")
        compose.onNodeWithTag("register_submit_button").performScrollTo().performClick()
        compose.waitForText("You must confirm that you are 18 or older.")
        assertTrue(TestServer.calls("POST", "/api/v1/auth/register").isEmpty())
    }

    @Test
    fun logsIn() {
        answerSignIn("login")
        logIn("secret1")
        compose.waitForText("Log Out")
        compose.onNodeWithText("rahim").assertExists()
        val sent = body(TestServer.calls("POST", "/api/v1/auth/login").single())
        assertEquals("secret1", sent.getString("password"))
    }

    @Test
    fun aWrongPasswordShowsItsError() {
        TestServer.on("POST", "/api/v1/auth/login") {
            TestServer.json("""{"success":false,"error":"Incorrect username or password."}""", 401)
        }
        logIn("wrong1")
        compose.waitForText("Incorrect username or password.")
        assertFalse(compose.activity.viewModel.isLoggedIn.value)
    }

    @Test
    fun theAlreadyLoggedInDialogCancelsOrLogsInAnyway() {
        compose.openAccount()
        compose.click("Log In")
        compose.click("Test Logged In")
        compose.waitForText("Active device: 192.168.1.105")
        compose.onNodeWithText("বাতিল").performClick()
        compose.waitUntil { compose.onAllNodesWithText("Active device: 192.168.1.105").fetchSemanticsNodes().isEmpty() }

        // A login without forceLogout, refused because the account is open on another device.
        TestServer.on("POST", "/api/v1/auth/login") {
            TestServer.json("""{"success":false,"error":"Already signed in on another device","errorCode":"ALREADY_LOGGED_IN",
                "activeDevice":{"ip":"10.1.2.3","lastActive":1700000000000}}""", 409)
        }
        runBlocking { compose.activity.viewModel.login("rahim", "secret1", "+880", forceLogout = false) }
        compose.waitForText("Active device: 10.1.2.3")
        answerSignIn("login")
        compose.onNodeWithText("এগিয়ে যান (নতুন ডিভাইসে লগইন)").performClick()
        compose.waitForText("Log Out")
        val forced = body(TestServer.calls("POST", "/api/v1/auth/login").last())
        assertEquals("rahim", forced.getString("username"))
        assertTrue(forced.getBoolean("forceLogout"))
    }

    @Test
    fun theSessionIsKeptAcrossARestart() {
        answerSignIn("login")
        logIn("secret1")
        compose.waitForText("Log Out")
        ActivityScenario.launch(MainActivity::class.java).use { next ->
            lateinit var vm: MainViewModel
            next.onActivity { vm = it.viewModel }
            assertTrue(vm.isLoggedIn.value)
            compose.waitUntil { vm.user.value?.username == "rahim" }
        }
    }
}

/** What a signed-in player does on the account tab, and the session's end. */
@RunWith(RobolectricTestRunner::class)
class PlayerAccountTest {
    @get:Rule(order = 0)
    val server = accountAnswers(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun logsOut() {
        TestServer.on("DELETE", "/api/v1/auth/player") { TestServer.json("""{"success":true}""") }
        compose.openAccount()
        compose.click("Log Out")
        compose.waitForText("Log in to see your account")
        assertEquals(1, TestServer.calls("DELETE", "/api/v1/auth/player").size)
        assertFalse(compose.activity.viewModel.isLoggedIn.value)
    }

    @Test
    fun changesThePassword() {
        TestServer.on("PATCH", "/api/v1/auth/player") { TestServer.json("""{"success":true}""") }
        compose.openAccount()
        compose.click("Change password")
        compose.onNodeWithTag("current_password_input").performTextInput("secret1")
        compose.onNodeWithTag("new_password_input").performTextInput("secret2")
        compose.onNodeWithText("Change").performClick()
        compose.waitForText("Password updated successfully.")
        val sent = body(TestServer.calls("PATCH", "/api/v1/auth/player").single())
        assertEquals("secret1", sent.getString("currentPassword"))
        assertEquals("secret2", sent.getString("newPassword"))
    }

    @Test
    fun addsCopiesAndDeletesASavedCard() {
        val cards = mutableListOf<JSONObject>()
        TestServer.on("GET", "/api/v1/player/cards") { TestServer.json("""{"success":true,"data":$cards}""") }
        TestServer.on("POST", "/api/v1/player/cards") {
            cards += body(it).put("id", "c1")
            TestServer.json("""{"success":true,"message":"Card saved"}""")
        }
        TestServer.on("DELETE", "/api/v1/player/cards") {
            cards.removeAll { c -> c.getString("id") == it.requestUrl?.queryParameter("id") }
            TestServer.json("""{"success":true,"message":"Card deleted"}""")
        }
        compose.openAccount()
        compose.click("Saved cards")
        compose.onNodeWithContentDescription("Add card").performClick()
        compose.onNodeWithText("Nagad").performClick()
        compose.onNodeWithTag("card_number_input").performTextInput("01812345678")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("0181 234 5678")
        assertEquals("Nagad", cards.single().getString("method"))

        compose.onNodeWithContentDescription("Copy").performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("01812345678", clip.getItemAt(0).text.toString())

        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil { compose.onAllNodesWithText("0181 234 5678").fetchSemanticsNodes().isEmpty() }
        assertTrue(cards.isEmpty())
    }

    /** The security centre against a server that keeps the 3FA state; the code is 123456. */
    private fun openSecurityCentre() {
        var enabled = false
        TestServer.on("GET", "/api/v1/player/security") {
            TestServer.json("""{"success":true,"data":{"threeFactorAuthEnabled":$enabled,"phone":"01712345678"}}""")
        }
        TestServer.on("POST", "/api/v1/player/security") {
            val sent = body(it)
            when (sent.getString("action")) {
                "SEND_OTP" -> TestServer.json("""{"success":true,"cooldownSeconds":60}""")
                "VERIFY_AND_ENABLE_3FA" -> if (sent.getString("code") == "123456") {
                    enabled = true
                    TestServer.json("""{"success":true,"message":"3FA enabled"}""")
                } else TestServer.json("""{"success":false,"error":"Invalid OTP"}""", 400)
                else -> if (sent.getString("password") == "secret1") {
                    enabled = false
                    TestServer.json("""{"success":true}""")
                } else TestServer.json("""{"success":false,"error":"Wrong password"}""", 400)
            }
        }
        compose.openAccount()
        compose.click("Security centre")
        compose.click("Send OTP")
        compose.waitForText("Resend in 60s")
    }

    @Test
    fun enablesThreeFactorWithTheOtpThenDisablesIt() {
        openSecurityCentre()
        "123456".forEachIndexed { i, d -> compose.onNodeWithTag("otp_cell_$i").performTextInput("$d") }
        compose.click("Verify and enable")
        compose.waitForText("3FA is on")
        compose.click("Disable 3FA")
        compose.onNodeWithTag("disable_3fa_password_input").performTextInput("secret1")
        compose.onNodeWithText("Turn off").performClick()
        compose.waitForText("3FA is off")
        assertEquals(
            listOf("SEND_OTP", "VERIFY_AND_ENABLE_3FA", "DISABLE_3FA"),
            TestServer.calls("POST", "/api/v1/player/security").map { body(it).getString("action") }
        )
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun backspaceInAnEmptyOtpCellClearsThePreviousOne() {
        openSecurityCentre()
        compose.onNodeWithTag("otp_cell_0").performTextInput("7")
        compose.onNodeWithTag("otp_cell_1").performKeyInput { pressKey(Key.Backspace) }
        compose.onNodeWithTag("otp_cell_0").assertTextEquals("")
    }

    @Test
    fun otherKeysAndFilledOrFirstCellsAreLeftToTheField() {
        fun handled(value: String, index: Int, action: Int, code: Int) =
            SixDigitOtpKeyHandler(value, index, List(6) { "" }, { fail() }, emptyList())(KeyEvent(android.view.KeyEvent(action, code)))
        val del = android.view.KeyEvent.KEYCODE_DEL
        val down = android.view.KeyEvent.ACTION_DOWN
        assertFalse(handled("", 2, android.view.KeyEvent.ACTION_UP, del))
        assertFalse(handled("", 2, down, android.view.KeyEvent.KEYCODE_1))
        assertFalse(handled("4", 2, down, del))
        assertFalse(handled("", 0, down, del))
    }

    @Test
    fun anExpiredSessionThatCannotLogInAgainLogsOut() {
        TestServer.on("GET", "/api/v1/auth/player") { TestServer.json("""{"error":"Session expired"}""", 401) }
        TestServer.on("POST", "/api/v1/auth/login") { TestServer.json("""{"error":"Password changed"}""", 401) }
        compose.openAccount()
        // Any call now meets the 401 (the start's own profile call may already have).
        compose.activity.viewModel.refreshBalance()
        compose.waitForText("Log in to see your account")
        compose.waitForText("Password changed")
    }
}
