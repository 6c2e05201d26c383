package com.example.SembahToto

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer
import java.io.File

/** Waits, running the main looper, until [done] holds: the app's threads call back through it. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Starts MainActivity as the launcher does, until the config thread has called back. */
fun startMain(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    await { activity.findViewById<WebView>(R.id.webview) != null }
    return activity
}

/** Waits until no other thread runs MainActivity's code (the link.txt reader), then runs what it posted. */
fun awaitAppThreads() {
    await {
        Thread.getAllStackTraces().none { (thread, frames) ->
            thread != Thread.currentThread() && frames.any { it.className == MainActivity::class.java.name }
        }
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun MainActivity.web(): WebView = findViewById(R.id.webview)

fun MainActivity.loadedUrl(): String = shadowOf(web()).lastLoadedUrl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun startsOnBuiltInConfig() {
        val activity = startMain()

        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.gifImageView).visibility)
        assertEquals("https://demoapp.example/login", activity.loadedUrl())
        val nm = activity.getSystemService(NotificationManager::class.java)
        assertTrue(nm.getNotificationChannel("Sembah_Toto").canBubble())
        assertEquals("demoapp-bawaan", FirebaseApp.getInstance().options.projectId)
    }

    @Test
    fun takesConfigAndStartPageFromUpdateServer() {
        val activity = UpdateServer(File("stubs")).use { startMain().also { awaitAppThreads() } }

        val sample = File("stubs/DEMOAPP/google-services.json").readText()
        assertEquals(sample, File(activity.filesDir, "google-services.json").readText())
        val options = FirebaseApp.getInstance().options
        assertEquals("demoapp-unduhan", options.projectId)
        assertEquals("1:987654321098:android:fedcba9876543210", options.applicationId)
        assertEquals("AIzaSyDemoKeyUnduhan-9876543210zyxwvuts", options.apiKey)
        assertEquals("https://demoapp.example/beranda", activity.loadedUrl())
    }

    @Test
    fun badUpdatesLeaveBuiltInConfigAndDefaultPage() {
        for (link in listOf("http://demoapp.example/beranda", "")) {
            val root = temp.newFolder()
            File(root, "DEMOAPP").mkdir()
            File(root, "DEMOAPP/google-services.json").writeText("""{"client": []}""")
            File(root, "DEMOAPP/link.txt").writeText(link)
            val activity = UpdateServer(root).use { startMain().also { awaitAppThreads() } }

            assertFalse(File(activity.filesDir, "google-services.json").exists())
            assertEquals("demoapp-bawaan", FirebaseApp.getInstance().options.projectId)
            assertEquals("https://demoapp.example/login", activity.loadedUrl())
        }
    }
}
