/*
 * The background poll of the push feed, for players whose device gets no FCM delivery: it fetches
 * the feed with the player's session token, shows each message that was not shown before, and
 * remembers the ids it has shown (markShown), so a message that also came through FCM shows once.
 */
package com.example.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.BuildConfig
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class PushFeedWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val context = applicationContext
        // A guest has no feed.
        val auth = PushRegistrar.authToken(context) ?: return Result.success()
        val request = Request.Builder()
            .url(BuildConfig.PUSH_URL + "/feed")
            .header("Authorization", "Bearer $auth")
            .header("x-client", "mobile")
            .build()
        val body = runCatching {
            PushRegistrar.http.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull() ?: return Result.retry()
        val items = runCatching {
            val trimmed = body.trim()
            if (trimmed.startsWith("[")) JSONArray(trimmed) else JSONObject(trimmed).optJSONArray("items")
        }.getOrNull() ?: return Result.success()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optString("id").ifBlank { null } ?: continue
            val title = item.optString("title").ifBlank { null } ?: continue
            if (wasShown(context, id)) continue
            markShown(context, id)
            PushNotifier.show(
                context = context,
                id = id,
                title = title,
                body = item.optString("body"),
                screen = item.optString("screen").ifBlank { null },
                url = item.optString("url").ifBlank { null },
                image = item.optString("image").ifBlank { null },
            )
        }
        return Result.success()
    }

    companion object {
        private const val PREFS = "winbate_push_shown"
        private const val KEY_IDS = "ids"

        fun markShown(context: Context, id: String) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            synchronized(this) {
                val ids = prefs.getStringSet(KEY_IDS, emptySet()).orEmpty() + id
                prefs.edit().putStringSet(KEY_IDS, ids).apply()
            }
        }

        fun wasShown(context: Context, id: String): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY_IDS, emptySet()).orEmpty().contains(id)
    }
}
