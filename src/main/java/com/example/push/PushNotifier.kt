/*
 * Shows push messages as system notifications on the app's one channel. Tapping a notification
 * opens MainActivity with the message's screen and url as extras, which the activity routes.
 */
package com.example.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.MainActivity
import okhttp3.Request

object PushNotifier {

    const val CHANNEL_ID = "winbate_push"
    const val EXTRA_SCREEN = "screen"
    const val EXTRA_URL = "url"

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "WinBate", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /** Posts the notification under the message id, so the same message replaces itself. */
    fun show(
        context: Context,
        id: String,
        title: String,
        body: String,
        screen: String?,
        url: String?,
        image: String?,
    ) {
        ensureChannel(context)
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_SCREEN, screen)
            .putExtra(EXTRA_URL, url)
        val pending = PendingIntent.getActivity(
            context, id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
        // The picture is fetched on the caller's (background) thread; without it the text shows alone.
        image?.let { loadBitmap(it) }?.let { builder.setLargeIcon(it) }
        val manager = NotificationManagerCompat.from(context)
        // Without the notification permission (API 33+) nothing is posted.
        if (manager.areNotificationsEnabled()) {
            runCatching { manager.notify(id.hashCode(), builder.build()) }
        }
    }

    private fun loadBitmap(url: String) = runCatching {
        PushRegistrar.http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            response.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
    }.getOrNull()
}
