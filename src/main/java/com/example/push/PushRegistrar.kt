/*
 * Keeps this device's FCM token registered with the push server under whichever session token the
 * host app currently holds, and schedules a periodic background poll. init works on a background
 * coroutine: it creates the notification channel, enqueues polling, starts watching the session
 * preferences and then fetches the token. Every path ends in syncRegistration, which compares the
 * stored FCM token and session token with what was last registered and then sends a POST or
 * DELETE. The state kept between calls is the latest FCM token, the last registered session token
 * and a fingerprint of the registered pair.
 */
package com.example.push

import android.content.Context
import com.example.BuildConfig
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Sets up push delivery: schedules background polling ([PushFeedWorker]),
 * fetches the FCM device token and keeps its server registration in step
 * with the host app's login state.
 */
object PushRegistrar {

    private const val PREFS = "winbate_push"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val KEY_AUTH_TOKEN = "auth_token"
    /**
     * KEY_AUTH_TOKEN keeps the raw session token from the last successful POST so a later sign-out
     * can DELETE with the same credential; KEY_REGISTERED_FOR holds that POST's fingerprint.
     */
    private const val KEY_REGISTERED_FOR = "registered_for"

    // The host app's permanent-session token store, so signing in/out there
    // is what drives push-token registration.
    private const val SESSION_PREFS = "winbate_permanent_session"
    private const val SESSION_TOKEN_KEY = "wb_sp_session_token"

    private const val WORK_NAME = "winbate_push_feed"

    /**
     * The SupervisorJob keeps one failed sync coroutine from cancelling the scope, so later
     * launches still run; the IO dispatcher suits send, which blocks on the network.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sessionListener: android.content.SharedPreferences.OnSharedPreferenceChangeListener? =
        null

    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * The timeouts bound each blocking call, so a stalled server makes send return false rather
     * than holding the syncRegistration lock indefinitely.
     */
    internal val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Call once per process, from your `Application.onCreate`.
     */
    fun init(context: Context) {
        val app = context.applicationContext
        // runCatching swallows any failure in the chain, such as a failed token fetch, and skips
        // the steps after it; onNewToken from the service can still deliver a token later.
        scope.launch {
            runCatching {
                PushNotifier.ensureChannel(app)
                schedulePolling(app)
                watchLogin(app)
                val token = FirebaseMessaging.getInstance().token.await()
                onNewFcmToken(app, token)
            }
        }
    }

    /**
     * Stores the current FCM device token and syncs its registration. Called
     * from [init] and from [WinBateMessagingService.onNewToken].
     */
    fun onNewFcmToken(context: Context, token: String) {
        // apply updates the in-memory preferences at once, so the syncRegistration launched next
        // already reads this token.
        prefs(context).edit().putString(KEY_FCM_TOKEN, token).apply()
        scope.launch { syncRegistration(context) }
    }

    /** The host's `wb_sp_session_token`, or null when missing or blank. */
    internal fun authToken(context: Context): String? =
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
            .getString(SESSION_TOKEN_KEY, null)
            ?.takeIf { it.isNotBlank() }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun schedulePolling(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval; KEEP leaves an
        // already-enqueued schedule untouched when init runs again.
        val request = PeriodicWorkRequestBuilder<PushFeedWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request
        )
    }

    /**
     * Re-syncs the push token registration whenever the host's permanent-session
     * token changes — signing in registers this device, signing out removes it.
     *
     * Held as a STRONG reference: SharedPreferences only keeps weak listeners,
     * so a lambda passed straight into `registerOnSharedPreferenceChangeListener`
     * could be collected and never fire.
     */
    private fun watchLogin(context: Context) {
        val session = context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE)
        val listener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == SESSION_TOKEN_KEY) {
                scope.launch { syncRegistration(context) }
            }
        }
        sessionListener = listener
        session.registerOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Register/remove this device's token against the player's current auth
     * state. `synchronized` — startup and the `SharedPreferences` listener can
     * both land here concurrently, and they must never interleave their
     * token → auth-header → POST-or-DELETE sequence.
     */
    @Synchronized
    fun syncRegistration(context: Context) {
        val p = prefs(context)
        // With no stored FCM token there is nothing to register, so login changes are no-ops until
        // onNewFcmToken stores one and syncs again.
        val fcmToken = p.getString(KEY_FCM_TOKEN, null) ?: return
        val auth = authToken(context)
        val priorAuth = p.getString(KEY_AUTH_TOKEN, null)

        if (auth == null) {
            // Signed out — remove the row under the credential it was
            // registered with, if there was one.
            if (priorAuth != null &&
                send("DELETE", priorAuth, JSONObject().put("token", fcmToken))) {
                // Local state is cleared only after the DELETE succeeds, so a failed removal is
                // retried on the next trigger.
                p.edit().remove(KEY_AUTH_TOKEN).remove(KEY_REGISTERED_FOR).apply()
            }
            return
        }

        // If auth hashes to 12 and the FCM token to 34, the fingerprint is "12:34"; a change to
        // either string usually changes it and causes a fresh POST.
        val fingerprint = "${auth.hashCode()}:${fcmToken.hashCode()}"
        if (p.getString(KEY_REGISTERED_FOR, null) == fingerprint) return

        val body = JSONObject()
            .put("kind", "fcm")
            .put("token", fcmToken)
            .put("platform", "android")

        if (send("POST", auth, body)) {
            // Recorded only on a successful response, so a failed POST is retried on the next
            // trigger.
            p.edit().putString(KEY_REGISTERED_FOR, fingerprint)
                .putString(KEY_AUTH_TOKEN, auth).apply()
        }
    }

    private fun send(method: String, auth: String, body: JSONObject): Boolean {
        // Any exception, such as no network or a timeout, becomes false, which the caller treats
        // the same as a rejected request.
        return runCatching {
            val builder = Request.Builder()
                .url(BuildConfig.PUSH_URL)
                .header("Authorization", "Bearer $auth")
                .header("x-client", "mobile")
                .method(method, body.toString().toRequestBody(json))
            val response = http.newCall(builder.build()).execute()
            // use closes the response; isSuccessful is true only for status codes 200 through 299.
            response.use { it.isSuccessful }
        }.getOrDefault(false)
    }
}
