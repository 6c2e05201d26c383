package com.example.SembahToto

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    /** Delivers a push as Google Play services does, and returns the notification that it leaves. */
    private fun push(vararg extras: Pair<String, String>): android.app.Notification {
        val old = shadowOf(nm).allNotifications
        val broadcast = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
            .putExtra("from", "123456789012").putExtra("google.message_id", "m-${extras.contentHashCode()}")
        extras.forEach { (k, v) -> broadcast.putExtra(k, v) }
        app.sendBroadcast(broadcast)
        var started: Intent? = null
        await {
            started = shadowOf(app).nextStartedService
            started?.action == "com.google.firebase.MESSAGING_EVENT"
        }
        Robolectric.buildService(MyFirebaseMessagingService::class.java, started).create().startCommand(0, 1)
        await { shadowOf(nm).allNotifications.size > old.size }
        return (shadowOf(nm).allNotifications - old).single()
    }

    @Test
    fun pushBecomesBubbleThatOpensChat() {
        val n = push("gcm.n.e" to "1", "gcm.n.title" to "Halo", "gcm.n.body" to "Ada promo")

        assertEquals("Sembah_Toto", n.channelId)
        assertEquals("Halo", NotificationCompat.getContentTitle(n))
        assertNotNull(n.bubbleMetadata)
        val chat = shadowOf(n.contentIntent).savedIntent
        assertEquals(ChatBubbleActivity::class.java.name, chat.component!!.className)
        assertEquals("Halo", chat.getStringExtra("title"))
        assertEquals("Ada promo", chat.getStringExtra("message"))

        val activity = Robolectric.buildActivity(ChatBubbleActivity::class.java, chat).setup().get()
        assertEquals("Halo", activity.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Ada promo", activity.findViewById<TextView>(R.id.message).text.toString())
    }

    @Test
    fun eachNotificationOpensItsOwnMessage() {
        val first = push("gcm.n.e" to "1", "gcm.n.body" to "Pertama")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        push("gcm.n.e" to "1", "gcm.n.body" to "Kedua")

        assertEquals("Pertama", shadowOf(first.contentIntent).savedIntent.getStringExtra("message"))
    }

    @Test
    fun pushWithoutTitleOrBodyGetsDefaults() {
        val n = push()

        assertEquals("DemoApp", NotificationCompat.getContentTitle(n))
        assertEquals("Pesan baru dari sistem", NotificationCompat.getContentText(n))
    }
}
