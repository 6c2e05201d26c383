/*
 * Turns each received FCM message into a high-priority messaging-style notification on channel
 * "Sembah_Toto", which can expand as a bubble showing ChatBubbleActivity. onMessageReceived reads
 * the notification title and body, using fixed text when either is missing, and passes them to
 * sendBubbleNotification. sendBubbleNotification builds a PendingIntent with both strings as
 * extras and attaches it to bubble metadata on API 29+. It then creates the channel if it is
 * missing and posts the notification under a time-based id.
 */
package com.example.SembahToto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * For notification messages, FCM calls this while the app is in the foreground. In the
     * background the system displays the notification itself and this method is not used.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title = remoteMessage.notification?.title ?: "DemoApp"
        val message = remoteMessage.notification?.body ?: "Pesan baru dari sistem"

        sendBubbleNotification(title, message)
    }

    private fun sendBubbleNotification(title: String, message: String) {
        val bubbleIntent = Intent(this, ChatBubbleActivity::class.java).apply {
            putExtra("title", title)
            putExtra("message", message)
        }

        // The request code comes from the current time cut to an Int, so each notification gets
        // its own PendingIntent. Otherwise FLAG_UPDATE_CURRENT would overwrite the extras of an
        // earlier one.
        val bubblePendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            bubbleIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val bubbleIcon = IconCompat.createWithResource(this, R.drawable.ic_notification)

        // The metadata is null below API 29, and it is attached only under the same version check
        // further down.
        val bubbleMetadata = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationCompat.BubbleMetadata.Builder()
                .setDesiredHeight(600)
                .setIcon(bubbleIcon)
                .setIntent(bubblePendingIntent)
                .setAutoExpandBubble(true)
                .setSuppressNotification(false)
                .build()
        } else null

        // The same Person is both the style's user and the message sender, named after the
        // notification title.
        val person = Person.Builder()
            .setName(title)
            .setImportant(true)
            .build()

        val messagingStyle = NotificationCompat.MessagingStyle(person)
            .addMessage(message, System.currentTimeMillis(), person)

        val builder = NotificationCompat.Builder(this, "Sembah_Toto")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(bubblePendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(messagingStyle)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setBubbleMetadata(bubbleMetadata)
        }

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Log.d("BubbleDebug", "Bubble allowed globally: ${nm.areBubblesAllowed()}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val channel = nm.getNotificationChannel("Sembah_Toto")
            Log.d("BubbleDebug", "Bubble allowed on channel: ${channel?.canBubble()}")
        }

        // The channel is created here when missing, so a message that arrives before MainActivity
        // has ever run can still be posted. On API 26+ a notification on a missing channel is not
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = nm.getNotificationChannel("Sembah_Toto")
            if (channel == null) {
                val newChannel = NotificationChannel(
                    "Sembah_Toto",
                    "Notifikasi DemoApp",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Untuk notifikasi chat DemoApp"
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setAllowBubbles(true)
                    }
                }
                nm.createNotificationChannel(newChannel)
            }
        }

        // The id is also time-based, so two messages posted in the same millisecond share an id
        // and the second replaces the first.
        nm.notify(System.currentTimeMillis().toInt(), builder.build())
    }
}
