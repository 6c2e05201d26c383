package com.example.SembahToto

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    /** Checks that the dialog [title] shows, then presses its [button]. */
    private fun press(title: String, button: Int): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun pageCallbacksHideSplashCancelSslErrorsAndLogConsole() {
        val activity = startMain()
        val web = activity.web()
        val client = shadowOf(web).webViewClient

        client.onPageFinished(web, "https://demoapp.example/login")
        assertEquals(View.GONE, activity.findViewById<ImageView>(R.id.gifImageView).visibility)

        var cancelled = false
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://x"))
        assertTrue(cancelled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)

        shadowOf(web).webChromeClient.onConsoleMessage(ConsoleMessage("halo", "app.js", 1, ConsoleMessage.MessageLevel.LOG))
        assertTrue(ShadowLog.getLogsForTag("WebViewConsole").any { it.msg == "halo" })
    }

    @Test
    fun specialLinksOpenTheirAppsOthersStay() {
        val activity = startMain()
        val web = activity.web()
        val client = shadowOf(web).webViewClient
        val apps = mapOf(
            "https://wa.me/62812" to null, "whatsapp://send?text=hai" to null,
            "https://t.me/demo" to "org.telegram.messenger",
            "https://www.instagram.com/demo" to "com.instagram.android",
            "https://www.facebook.com/demo" to "com.facebook.katana",
        )
        for ((url, pkg) in apps) {
            assertTrue(client.shouldOverrideUrlLoading(web, url))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
            assertEquals(pkg, intent.`package`)
        }
        assertFalse(client.shouldOverrideUrlLoading(web, "https://demoapp.example/promo"))

        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "https://t.me/demo"))
        assertEquals("Aplikasi tidak ditemukan", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationPermissionAskedOnlyWhenNotGranted() {
        val permissions = shadowOf(startMain()).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), permissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(startMain()).lastRequestedPermission)
    }

    @Test
    fun bubbleDialogOpensChannelSettingsOnce() {
        val channel = NotificationChannel("Sembah_Toto", "DemoApp", NotificationManager.IMPORTANCE_HIGH)
        nm.createNotificationChannel(channel)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = startMain()

        press("Aktifkan Notifikasi Mengambang", DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.action)
        assertEquals("Sembah_Toto", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        nm.createNotificationChannel(channel)
        assertFalse(nm.getNotificationChannel("Sembah_Toto").canBubble())
        startMain()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun notificationsDialogOpensAppSettingsOnceAndBatalOnlyCloses() {
        shadowOf(nm).setNotificationsEnabled(false)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var activity = startMain()
        assertFalse(press("Aktifkan Notifikasi", DialogInterface.BUTTON_NEGATIVE).isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        activity = startMain()
        press("Aktifkan Notifikasi", DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        startMain()
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun backGoesBackInWebViewElseFinishes() {
        val activity = startMain()
        val web = shadowOf(activity.web())

        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
