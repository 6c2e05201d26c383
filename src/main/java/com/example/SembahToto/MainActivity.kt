/*
 * Runs a single screen that waits for a remote Firebase config before building any UI. Control
 * goes from onCreate to cekDanUpdateGoogleServicesJson, which downloads and saves the config on a
 * background thread and then always posts its callback to the UI thread. The callback first
 * rebuilds FirebaseApp in initFirebaseManual, then calls lanjutkanAplikasi. lanjutkanAplikasi
 * shows a GIF splash over a WebView, loads a default page and may replace it with a URL read from
 * a remote text file. It also sets up FCM, the "Sembah_Toto" notification channel and one-time
 * settings prompts stored in SharedPreferences.
 */
package com.example.SembahToto

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import com.bumptech.glide.Glide
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only in lanjutkanAplikasi, which runs after the network callback, so it can still
     * be uninitialized when onBackPressed runs.
     */
    private lateinit var webView: WebView
    private lateinit var gifImageView: ImageView

    companion object {
        private const val REQUEST_NOTIFICATION_PERMISSION = 1001
    }

/**
 * setContentView is not called here, so the activity has no layout until the download finishes or
 * times out (10 s to connect, 10 s per read).
 */
override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // 1) Cek dan update google-services.json dulu, lalu init Firebase
    cekDanUpdateGoogleServicesJson {
        initFirebaseManual()

        // 2) Setelah Firebase siap, lanjutkan inisiasi aplikasi (UI, WebView, dll)
        lanjutkanAplikasi(savedInstanceState)
    }
}

// === Update file google-services.json ===
private fun cekDanUpdateGoogleServicesJson(callback: () -> Unit) {
    // The request runs on a plain Thread because network I/O on the main thread throws. The
    // finally block posts the callback whether the request succeeds, returns another code or
    // throws, so startup always continues exactly once.
    Thread {
        try {
            val url = URL("https://updater.example/DEMOAPP/google-services.json")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.requestMethod = "GET"
            conn.connect()

            // Only 200 replaces the saved file; any other status keeps whatever file an earlier
            // launch stored.
            if (conn.responseCode == 200) {
                val newJson = conn.inputStream.bufferedReader().use { it.readText() }

                // Validasi minimal isi file
                if (newJson.contains("project_info")) {
                    // The only check is a substring test. Text that contains "project_info" but is
                    // not the expected JSON is still saved, and it then makes initFirebaseManual
                    // throw into its catch.
                    val file = File(filesDir, "google-services.json")
                    file.writeText(newJson)
                    Log.d("Updater", "✅ google-services.json diperbarui")
                } else {
                    Log.e("Updater", "❌ File rusak, abaikan update")
                }
            } else {
                Log.d("Updater", "⚠️ Tidak ada update google-services.json")
            }
        } catch (e: Exception) {
            Log.e("Updater", "❌ Error update file: ${e.message}")
        } finally {
            // ⬅️ Pastikan callback tetap dipanggil meski error
            runOnUiThread { callback() }
        }
    }.start()
}

// === Bikin instance FirebaseApp dari file google-services.json ===
private fun initFirebaseManual() {
    // Every existing FirebaseApp is deleted first because initializeApp for the default name
    // throws if that name is already registered.
    try {
        val file = File(filesDir, "google-services.json")

        // 🔹 Hapus app lama kalau ada
        FirebaseApp.getApps(this).forEach { app ->
            try {
                app.delete()
                Log.d("Firebase", "🗑️ FirebaseApp ${app.name} dihapus")
            } catch (e: Exception) {
                Log.e("Firebase", "Gagal hapus FirebaseApp: ${e.message}")
            }
        }

        if (file.exists()) {
            // 🔹 Baca file terbaru
            val json = JSONObject(file.readText())

            // Reads the first entry of "client" and the first entry of its "api_key" array. A
            // missing key or an empty array throws JSONException, which is handled by the catch at
            // the end of the method.
            val options = FirebaseOptions.Builder()
                .setProjectId(json.getJSONObject("project_info").getString("project_id"))
                .setApplicationId(
                    json.getJSONArray("client")
                        .getJSONObject(0)
                        .getJSONObject("client_info")
                        .getString("mobilesdk_app_id")
                )
                .setApiKey(
                    json.getJSONArray("client")
                        .getJSONObject(0)
                        .getJSONArray("api_key")
                        .getJSONObject(0)
                        .getString("current_key")
                )
                .build()

            // 🔹 Init ulang Firebase pakai konfigurasi baru
            FirebaseApp.initializeApp(this, options)
            Log.d("Firebase", "✅ Firebase pakai file terbaru")
        } else {
            // 🔹 Fallback ke konfigurasi bawaan
            FirebaseApp.initializeApp(this)
            Log.d("Firebase", "ℹ️ Firebase pakai config bawaan")
        }

        // 🔹 Hapus token lama FCM
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener {
            // The new token is requested inside the delete listener, so it is fetched only after
            // deletion completes. addOnCompleteListener fires on failure as well as success.
            Log.d("FCM", "🗑️ Token lama dihapus")

            // 🔹 Ambil token baru
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "🔑 Token baru: ${task.result}")
                } else {
                    Log.e("FCM", "❌ Gagal ambil token baru: ${task.exception}")
                }
            }
        }

    } catch (e: Exception) {
        Log.e("Firebase", "⚠️ Error inisialisasi Firebase: ${e.message}")
        // This re-initializes only when no app is registered. If the exception came after
        // initializeApp succeeded, for example from FirebaseMessaging, the app built from the file
        // is kept.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }
    }
}

// === Fungsi lanjutan aplikasi setelah Firebase siap ===
private fun lanjutkanAplikasi(savedInstanceState: Bundle?) {
    // Runs on the UI thread through runOnUiThread, after Firebase has been set up.
    setContentView(R.layout.activity_main)

    val sharedPreferences = getSharedPreferences("SembahTotoPrefs", MODE_PRIVATE)
    // Captured before the permission request below, so a grant made during this launch does not
    // stop the settings dialog at the end of the method.
    val isNotificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
    val isNotificationRequested = sharedPreferences.getBoolean("isNotificationRequested", false)
    val isBubbleRequested = sharedPreferences.getBoolean("isBubbleRequested", false)

    // GIF splash screen
    gifImageView = findViewById(R.id.gifImageView)
    Glide.with(this)
        .asGif()
        .load(R.drawable.splash)
        .into(gifImageView)

    // WebView setup
    webView = findViewById(R.id.webview)
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        setSupportZoom(true)
        allowFileAccess = true
        allowContentAccess = true
        useWideViewPort = true
        loadWithOverviewMode = true
        javaScriptCanOpenWindowsAutomatically = true
        loadsImagesAutomatically = true
        cacheMode = WebSettings.LOAD_DEFAULT
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        userAgentString =
            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    }

    CookieManager.getInstance().setAcceptCookie(true)
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

    // Hides the splash after the first page finishes loading. Later loads leave it hidden.
    webView.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            gifImageView.visibility = View.GONE
        }

        // Cancelling makes any page with a certificate error fail to load instead of showing it.
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            handler.cancel()
        }

        // Older overload taking a String. Both overloads delegate to handleSpecialUrls, so
        // behavior is the same on every API level.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleSpecialUrls(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return handleSpecialUrls(request.url.toString())
        }

        // Returning true stops the WebView from loading the URL itself, and false lets it navigate
        // normally. wa.me and whatsapp links pass no package, so the system picks the handler.
        private fun handleSpecialUrls(url: String): Boolean {
            return when {
                url.startsWith("https://wa.me/") || url.startsWith("whatsapp://") -> openApp(url)
                url.startsWith("https://t.me/") -> openApp(url, "org.telegram.messenger")
                url.startsWith("https://www.instagram.com/") -> openApp(url, "com.instagram.android")
                url.startsWith("https://www.facebook.com/") -> openApp(url, "com.facebook.katana")
                else -> false
            }
        }

        // Returns true even when startActivity throws (for example when no app handles the link or
        // the named package is absent). The WebView therefore never opens these links in-page; it
        // shows a toast instead.
        private fun openApp(url: String, packageName: String? = null): Boolean {
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    packageName?.let { setPackage(it) }
                }
                startActivity(intent)
                true
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, "Aplikasi tidak ditemukan", Toast.LENGTH_SHORT).show()
                true
            }
        }
    }

    webView.webChromeClient = object : WebChromeClient() {
        // Returning true marks the console message as handled after it is logged.
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.d("WebViewConsole", consoleMessage.message())
            return true
        }
    }

    // On recreation the saved back/forward history is restored and the remote link file is not
    // fetched again.
    if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState)
    } else {
        val defaultUrl = "https://demoapp.example/login"
        val linkFileUrl = "https://updater.example/DEMOAPP/link.txt"

        // Load default dulu biar ada fallback
        webView.loadUrl(defaultUrl)

        Thread {
            try {
                val url = URL(linkFileUrl)
                val reader = BufferedReader(InputStreamReader(url.openStream()))
                val newUrl = reader.use { it.readLine()?.trim() } // Ambil 1 baris pertama

                if (!newUrl.isNullOrEmpty() && isWebUrl(newUrl)) {
                    runOnUiThread {
                        webView.loadUrl(newUrl)
                    }
                }
            } catch (e: Exception) {
                // Kalau error, tetap pakai default
                runOnUiThread {
                    webView.loadUrl(defaultUrl)
                }
            }
        }.start()
    }

    // This only logs the current token. The topic subscription below does not depend on it.
    FirebaseMessaging.getInstance().token.addOnCompleteListener {
        if (it.isSuccessful) Log.d("FCM", "FCM Token: ${it.result}")
    }
    FirebaseMessaging.getInstance().subscribeToTopic("all_devices")

    // The runtime permission exists only from API 33, so older devices skip the request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
        requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_NOTIFICATION_PERMISSION
        )
    }

    // This check runs before the channel is created further down. On the very first launch the
    // channel is therefore null and no bubble dialog appears until a later launch or until the
    // messaging service has created it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isBubbleRequested) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = nm.getNotificationChannel("Sembah_Toto")

        if (channel != null && !channel.canBubble()) {
            AlertDialog.Builder(this)
                .setTitle("Aktifkan Notifikasi Mengambang")
                .setMessage("Aktifkan notifikasi mengambang untuk DemoApp.")
                .setPositiveButton("Buka Pengaturan") { _, _ ->
                    val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        putExtra(Settings.EXTRA_CHANNEL_ID, "Sembah_Toto")
                    }
                    startActivity(intent)
                    // The flag is saved only when the user opens settings. Choosing "Nanti" leaves
                    // it false, so the dialog can appear again on the next launch.
                    sharedPreferences.edit().putBoolean("isBubbleRequested", true).apply()
                }
                .setNegativeButton("Nanti", null)
                .show()
        }
    }

    // Creating a channel whose id already exists does not change its importance or bubble setting.
    // Repeating this on every launch keeps any changes the user made in settings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val channel = NotificationChannel(
            "Sembah_Toto",
            "DemoApp",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setAllowBubbles(true)
        }
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    // Same once-only pattern as the bubble prompt: the flag is set only after the user opens
    // notification settings.
    if (!isNotificationEnabled && !isNotificationRequested) {
        AlertDialog.Builder(this)
            .setTitle("Aktifkan Notifikasi")
            .setMessage("Silakan aktifkan notifikasi untuk popup pesan dari DemoApp.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                }
                startActivity(intent)
                sharedPreferences.edit().putBoolean("isNotificationRequested", true).apply()
            }
            .setNegativeButton("Batal", null)
            .show()
    }
}


    private fun isWebUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return "https".equals(uri.scheme, ignoreCase = true) && !uri.host.isNullOrEmpty()
    }

    /**
     * Steps back through WebView history first. The default back action runs only when there is no
     * history or the WebView is not built yet.
     */
    override fun onBackPressed() {
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
