/*
 * Tests the update flow end to end through MainViewModel against the test server: release() sets
 * what the server replies with, offered() waits for an update to be shown, and
 * assertInstallerStarted() checks the install intent that results. Covers the top-bar check in the
 * running app, silent versus manual checks, the unknown-sources permission detour, download
 * progress and the two download failures.
 */
package com.quavero.accel

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.quavero.accel.ui.MainViewModel
import com.quavero.accel.ui.UpdateState
import com.quavero.accel.update.UpdateManager
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTestBase() {
    private val apk = "APK-BYTES".toByteArray()
    /**
     * Lowercase hex of the SHA-256 of the served APK bytes, used as the release's default
     * checksum.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /**
     * Serves the APK under accel.apk and a version reply under android-version whose single APK
     * entry is keyed by abi and points at the server's accel.apk URL.
     */
    private fun release(versionCode: Int, abi: String = "universal", sha256: String = sha) {
        replies["accel.apk"] = apk
        replies["android-version"] = """{"ok":true,"version_code":$versionCode,"version":"1.0.2","apks":
            {"$abi":{"url":"${server.url("/user/apk/accel.apk")}","sha256":"$sha256"}}}"""
    }

    /**
     * Builds a fresh view model, whose own silent check runs at construction, and waits until it
     * offers an update.
     */
    private fun offered(): MainViewModel = MainViewModel(app).also { vm -> waitFor { vm.update.value is UpdateState.Available } }

    private fun assertInstallerStarted() {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer must get a content URI whose bytes equal the served APK, so the file
        // handed over is the one downloaded.
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun checkFromTopBarDownloadsVerifiesAndInstalls() {
        saveToken()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch().use {
            waitForText("节点列表")
            release(3)
            compose.onNodeWithContentDescription("检查更新").performClick()
            waitForText("发现新版本 1.0.2")
            click("立即更新")
            waitFor { shadowOf(app).peekNextStartedActivity() != null }
            assertInstallerStarted()
        }
    }

    @Test
    fun silentCheckOffersNewerOnlyAndManualCheckSaysUpToDateOrFailed() {
        release(2)
        val vm = MainViewModel(app)
        // The silent check has reached the server but left the state Idle, since version 2 is not
        // newer.
        waitFor { requests.isNotEmpty() }
        assertEquals(UpdateState.Idle, vm.update.value)
        vm.checkUpdate()
        waitFor { vm.update.value == UpdateState.UpToDate }
        release(3)
        offered()
        replies.remove("android-version")
        vm.checkUpdate()
        // Waits until the check leaves Checking, whatever state it ends in.
        waitFor { vm.update.value != UpdateState.Checking }
        assertEquals(UpdateState.CheckFailed, vm.update.value)
    }

    @Test
    fun withoutInstallPermissionAsksThenInstallsTheDownloadedFile() {
        release(3)
        val vm = offered()
        vm.downloadAndInstall()
        waitFor { vm.update.value is UpdateState.NeedPermission }
        vm.openInstallPermission()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        vm.retryInstall()
        assertInstallerStarted()
        // Retrying after the permission is granted reuses the downloaded file, so the APK is
        // fetched only once.
        assertEquals(1, requests.count { it.path!!.endsWith("accel.apk") })
    }

    @Test
    fun downloadReportsProgressAndFailsOnBadChecksumOrMissingAbi() {
        release(3)
        val progress = mutableListOf<Int>()
        // Passes the checksum in uppercase; getOrThrow succeeding shows the comparison ignores
        // case.
        runBlocking { UpdateManager.downloadApk(app, server.url("/user/apk/accel.apk").toString(), sha.uppercase(), progress::add) }
            .getOrThrow()
        // For this small body, progress is reported only at the start and at the end.
        assertEquals(listOf(0, 100), progress)

        // A checksum that differs from the served bytes' digest.
        release(3, sha256 = "0".repeat(64))
        val vm = offered()
        vm.downloadAndInstall()
        waitFor { vm.update.value is UpdateState.DownloadFailed }
        // A failed checksum leaves no APK behind in the cache.
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())

        release(3, abi = "mips")
        offered().apply { downloadAndInstall() }.also {
            // No wait is needed here: when no APK matches the device's ABI, the failure is set
            // before the call returns.
            assertEquals(UpdateState.DownloadFailed("没有适配当前设备的安装包"), it.update.value)
        }
    }
}
