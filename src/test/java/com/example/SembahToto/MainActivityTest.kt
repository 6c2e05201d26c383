package com.example.SembahToto

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Waits, running the main looper, until [done] holds: the app's threads call back through it. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    companion object {
        /** Starts MainActivity as the launcher does, until the updater thread has called back. */
        fun start(): MainActivity {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            await { activity.findViewById<WebView>(R.id.webview) != null }
            return activity
        }
    }

    @Test
    fun startsOnBuiltInConfig() {
        val activity = start()

        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.gifImageView).visibility)
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://demoapp.example/login", shadowOf(webView).lastLoadedUrl)
        val nm = activity.getSystemService(NotificationManager::class.java)
        assertTrue(nm.getNotificationChannel("Sembah_Toto").canBubble())
        assertEquals("demoapp-bawaan", FirebaseApp.getInstance().options.projectId)
    }
}
