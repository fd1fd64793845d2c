/*
 * Offers the running app a newer version and follows it through download, the install-permission
 * setting and the installer. The fake server answers the version check and serves a known byte
 * array as the APK. The test reads the activity's view model update state at each step: it
 * compares the downloaded file with those bytes and checks the intents that Robolectric recorded
 * as started. Granting the permission and cycling the activity to CREATED and back to RESUMED
 * stands for returning from the setting, after which the installer intent must be on the APK.
 */
package com.example

import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.example.ui.screens.system.OtaDownloadStage
import com.example.util.AppUpdaterManager
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app (3.0.0, build 300) is offered 3.1.0: it downloads the APK and hands it to the installer. */
@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest {
    /**
     * 3000 known bytes, so the downloaded file can be compared with what was served.
     */
    private val apk = ByteArray(3000) { it.toByte() }

    @get:Rule(order = 0)
    val server = serverAnswers {
        answerConfig()
        // Build 310 is above the running build 300, so the update is offered.
        TestServer.on("GET", "/api/v1/app/version") {
            TestServer.json("""{"success":true,"data":{"version":"3.1.0","buildNumber":310,"apkUrl":"${TestServer.origin}/app.apk"}}""")
        }
        // Serves the APK bytes at the URL the version answer gives.
        TestServer.on("GET", "/app.apk") { MockResponse().setBody(Buffer().write(apk)) }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun anUpdateIsOfferedDownloadedAndHandedToTheInstaller() {
        val app = compose.activity.application
        val state = compose.activity.viewModel.otaUpdateState
        compose.waitForTag("ota_update_dialog")
        // Tapping the dialog's action starts the download.
        compose.onNodeWithTag("ota_update_action_button").performClick()

        // Downloaded, but the app may not install packages yet: the button opens that setting.
        compose.waitForText("অনুমতি দিন এবং ইনস্টল করুন")
        assertEquals(OtaDownloadStage.AWAITING_INSTALL_PERMISSION, state.value.stage)
        // The update file holds exactly the bytes served.
        assertArrayEquals(apk, AppUpdaterManager.getUpdateApkFile(app).readBytes())
        compose.onNodeWithTag("ota_update_action_button").performClick()
        // Without the permission, the button opens the screen for allowing installs from this app.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Back from the setting with the permission given, the installer opens on the APK.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Stopping and resuming the activity stands for coming back from the setting.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        val install = shadowOf(app).nextStartedActivity
        // The installer receives the APK through the app's file provider, not a file path.
        assertEquals("content://com.example.fileprovider/updates/update.apk", install.data.toString())
        // The APK type goes with the URI, so the package installer handles it.
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(OtaDownloadStage.INSTALLING, state.value.stage)
    }
}
