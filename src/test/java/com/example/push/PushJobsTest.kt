/*
 * Drives push handling under Robolectric across three paths. The messaging service turns an
 * incoming message into a system notification whose intent opens the message's screen. The feed
 * worker fetches items for a signed-in player and shows only those not shown before. The push
 * token is posted on sign-in and deleted on sign-out. The rule order starts the server before the
 * Compose rule, and shown notifications are read back through the NotificationManager shadow.
 */
package com.example.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.example.await
import com.example.MainActivity
import com.example.TestServer
import com.example.data.repository.SessionManager
import com.example.serverAnswers
import com.example.waitForText
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push: messages as notifications that open their screen, the feed poll, and the token's registration. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    @get:Rule(order = 0)
    val server = serverAnswers()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val ctx: Application = ApplicationProvider.getApplicationContext()
    /**
     * Each read builds and creates a new service instance.
     */
    private val service get() = Robolectric.buildService(WinBateMessagingService::class.java).create().get()
    private val shownTitles get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun message(id: String, title: String, screen: String) = RemoteMessage.Builder("app@fcm.googleapis.com")
        .setData(mapOf("id" to id, "title" to title, "body" to "Open it", "screen" to screen)).build()

    /**
     * A session token with no player or wallet is enough for the feed poll and the token
     * registration to act.
     */
    private fun signIn(sm: SessionManager = SessionManager(ctx)) = runBlocking { sm.saveSession("tok1", null, null) }

    /**
     * Wraps the given JSON array as the items of a successful feed reply.
     */
    private fun answerFeed(items: String) =
        TestServer.on("GET", FEED) { TestServer.json("""{"success":true,"items":$items}""") }

    /** One run of the periodic feed poll, as WorkManager would start it. */
    private fun poll(): Result {
        val wm = WorkManagerImpl.getInstance(ctx)
        // The parameters reuse the app's WorkManager executors, worker factory and database, so
        // doWork() runs synchronously with the same setup the scheduler would give it.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor),
        )
        return PushFeedWorker(ctx, params).doWork()
    }

    @Test
    fun aPushMessageShowsAsANotificationAndTappingItOpensItsScreen() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).lastRequestedPermission
                // The activity must request the notification permission on launch; the grant that
                // follows lets the service post notifications.
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
                // The user's Allow.
                shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        service.onMessageReceived(message("m1", "Bet settled", "MY_BETS"))
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Bet settled", shown.extras.getString(Notification.EXTRA_TITLE))

        // Relaunches the activity with the notification's saved content intent and waits for the
        // screen named by the message's screen key.
        ActivityScenario.launch<MainActivity>(shadowOf(shown.contentIntent).savedIntent).use {
            compose.waitForText("My Bets")
        }
    }

    @Test
    fun theFeedPollShowsANewItemOnce() {
        signIn()
        answerFeed("""[{"id":"f1","title":"Deposit approved","screen":"REQUESTS_HISTORY"}]""")
        // Two polls of the same item show a single notification, so the worker remembers the ids
        // it has already shown.
        assertEquals(Result.success(), poll())
        assertEquals(Result.success(), poll())
        assertEquals(listOf("Deposit approved"), shownTitles)
        // The feed request carries the session token as a bearer header.
        assertEquals("Bearer tok1", TestServer.calls("GET", FEED).first().getHeader("Authorization"))
    }

    @Test
    fun thePollSkipsWhatPushShowedAndItemsWithoutIdAndAGuestHasNoFeed() {
        answerFeed("""[{"id":"m1","title":"Bet settled"},{"title":"No id"}]""")
        // Before sign-in the poll still succeeds but makes no request.
        assertEquals(Result.success(), poll())
        assertTrue(TestServer.calls("GET", FEED).isEmpty())

        // The pushed message with the same id is skipped by the later poll, and the item without
        // an id is dropped, so only the pushed title is shown.
        service.onMessageReceived(message("m1", "Bet settled", "MY_BETS"))
        signIn()
        assertEquals(Result.success(), poll())
        assertEquals(listOf("Bet settled"), shownTitles)
    }

    @Test
    fun aFailedFeedIsRetriedLater() {
        signIn()
        TestServer.on("GET", FEED) { TestServer.json("{}", 500) }
        // A server error makes the worker ask for a retry rather than fail.
        assertEquals(Result.retry(), poll())
    }

    @Test
    fun thePushTokenIsRegisteredOnLoginAndRemovedOnLogout() {
        TestServer.on("POST", PUSH) { TestServer.json("""{"success":true}""") }
        TestServer.on("DELETE", PUSH) { TestServer.json("""{"success":true}""") }
        // The app's start schedules the feed poll, then watches the session.
        await { WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("winbate_push_feed").get().isNotEmpty() }
        // The token arrives before any session exists; it is posted only once signIn saves one.
        service.onNewToken("fcm-1")
        val sm = SessionManager(ctx)

        signIn(sm)
        await { TestServer.calls("POST", PUSH).isNotEmpty() }
        val post = TestServer.calls("POST", PUSH).single()
        assertEquals("Bearer tok1", post.getHeader("Authorization"))
        assertEquals("fcm-1", JSONObject(post.body.readUtf8()).getString("token"))

        // The delete is still sent with the token the session held before it was cleared.
        runBlocking { sm.clearSession() }
        await { TestServer.calls("DELETE", PUSH).isNotEmpty() }
        assertEquals("Bearer tok1", TestServer.calls("DELETE", PUSH).single().getHeader("Authorization"))
    }

    private companion object {
        const val PUSH = "/api/v1/player/push"
        const val FEED = "/api/v1/player/push/feed"
    }
}
