/*
 * Runs two ViewModel journeys against local servers: the cloud account with upload, restore,
 * logout and the daily backup alarm, and the update check at start. Each stub is opened with use,
 * so it is closed even when an assertion fails.
 */
package io.torvoza.app

import android.app.AlarmManager
import io.torvoza.app.cloud.CloudBackupReceiver
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.stubs.CloudBackupStub
import io.torvoza.stubs.UpdateServerStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app reaches its servers at the build's default addresses (BuildConfig.CLOUD_BASE_URL and
// UPDATE_BASE_URL, ports 8787 and 8788), so the stand-ins listen there.
@RunWith(RobolectricTestRunner::class)
class ViewModelServersTest : ViewModelHarness() {
    @Test
    fun cloudLoginUploadRestoreLogoutAndTheDailyAlarmUpload() {
        CloudBackupStub("INVITE-7", port = 8787).use { runCloudJourney() }
    }

    private fun runCloudJourney() {
        val vm = newViewModel()
        vm.cloudLogin("reader", "secret-pass")
        // The account does not exist before registration, so this first login ends with an error.
        until { vm.cloudBackup.value.error != null }
        assertTrue(vm.cloudBackup.value.error!!.startsWith("登录失败："))
        vm.cloudRegister("reader", "secret-pass", "INVITE-7")
        // Loading must also be over, since the account and the backup list arrive after the
        // signed-in flag.
        until { vm.cloudBackup.value.signedIn && vm.cloudBackup.value.account != null && !vm.cloudBackup.value.loading }

        // Signing in armed the daily alarm; when it fires, the receiver uploads a backup.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The daily alarm is found by the receiver class its PendingIntent targets; single also
        // proves that only one was armed.
        val daily = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == CloudBackupReceiver::class.java.name }
        assertEquals(AlarmManager.INTERVAL_DAY, daily.intervalMs)
        alarms.fireAlarm(daily)
        // The receiver's result is visible only in the diagnostic log.
        until { DiagnosticLogStore.read().contains("CLOUD_BACKUP_AUTO created=true") }

        vm.uploadCloudBackup()
        // Two backups are listed: the one the alarm uploaded and this one.
        until { vm.cloudBackup.value.backups.size == 2 }
        vm.createWordbook("云端之后")
        until { vm.wordbooks.value.any { it.name == "云端之后" } }
        // The last listed backup was taken before the new wordbook existed, so restoring it
        // removes that book.
        vm.prepareCloudBackupRestore(vm.cloudBackup.value.backups.last().id)
        assertTrue(eventually { vm.backupPreview.value }.integrityVerified)
        vm.confirmBackupRestore()
        until { vm.wordbooks.value.none { it.name == "云端之后" } }

        vm.cloudLogout()
        // Logout clears the signed-in flag at once and cancels the daily alarm.
        assertFalse(vm.cloudBackup.value.signedIn)
        assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.component?.className == CloudBackupReceiver::class.java.name })
        vm.cloudLogin("reader", "secret-pass")
        // The two backups were kept on the server across the logout.
        until { vm.cloudBackup.value.backups.size == 2 }
        // Signing in again arms the daily backup alarm again.
        assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.component?.className == CloudBackupReceiver::class.java.name })
    }

    @Test
    fun updateCheckedAtStart() {
        val versionFile = File(app.filesDir, "version.json")
        // Writes the manifest the update stub serves; versionName and the other fields are derived
        // from the code, so each publication differs.
        fun publish(versionCode: Int) = versionFile.writeText(
            """{"applicationId":"io.torvoza.app","versionCode":$versionCode,"versionName":"1.$versionCode.0","sha256":"ab$versionCode","page":"https://downloads.example/$versionCode"}"""
        )
        // One above the installed code counts as an available update.
        publish(BuildIdentity.versionCode + 1)
        UpdateServerStub(versionFile, port = 8788).use {
            val vm = newViewModel()
            val found = eventually { vm.update.value.available }
            assertEquals(BuildIdentity.versionCode + 1, found.versionCode)
            assertEquals("发现 ${found.versionName}", vm.update.value.message)
            vm.clearAvailableUpdate()
            assertNull(vm.update.value.available)

            publish(BuildIdentity.versionCode)
            // A forced check against a manifest with the installed code reports the app as
            // current.
            vm.checkForUpdate(force = true)
            until { vm.update.value.message == "当前已是最新版本" }
        }
    }
}
