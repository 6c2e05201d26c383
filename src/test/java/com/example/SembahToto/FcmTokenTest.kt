package com.example.SembahToto

import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

// Its own class, so its own JVM (surefire reuseForks=false): Firebase keeps the token store in a static.
@RunWith(RobolectricTestRunner::class)
class FcmTokenTest {

    @Test
    fun logsTokenThatPlayServicesHolds() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|123456789012|*",
                """{"token":"token-uji","appVersion":"1","timestamp":${System.currentTimeMillis()}}""")
            .commit()
        app.noBackupFilesDir.resolve("com.google.android.gms.appid-no-backup").createNewFile()

        startMain()

        await { ShadowLog.getLogsForTag("FCM").any { it.msg == "FCM Token: token-uji" } }
    }
}
