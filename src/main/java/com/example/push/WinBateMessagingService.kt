/*
 * Connects Firebase callbacks to the push code: refreshed tokens go to PushRegistrar for
 * registration, and incoming messages become local notifications. Fields from the data payload are
 * preferred, with the notification payload as fallback.
 */
package com.example.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives Firebase push delivery and token updates.
 */
class WinBateMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushRegistrar.onNewFcmToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A message with no title in either payload is dropped without showing anything.
        val title = data["title"] ?: message.notification?.title ?: return
        val body = data["body"] ?: message.notification?.body.orEmpty()
        // The id falls back from data["id"] to the message id to the title's hash, and the same id
        // is what markShown and the poll use to avoid duplicates.
        val id = data["id"] ?: message.messageId ?: title.hashCode().toString()

        // Mark it shown first so the background poll does not show it again.
        PushFeedWorker.markShown(applicationContext, id)

        PushNotifier.show(
            context = applicationContext,
            id = id,
            title = title,
            body = body,
            screen = data["screen"],
            url = data["url"],
            image = data["image"]?.takeIf { it.isNotBlank() }
                ?: message.notification?.imageUrl?.toString(),
        )
    }
}
