/*
 * Runs one automatic cloud backup when its alarm broadcast arrives. It proceeds only with a
 * signed-in session and auto-backup switched on. It then builds a backup from the repository on an
 * IO coroutine, uploads it with the app version and device name, and logs the outcome whether it
 * succeeds or fails.
 */
package io.torvoza.app.cloud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import io.torvoza.app.BuildIdentity
import io.torvoza.app.TorvoZaApplication
import io.torvoza.app.diagnostics.DiagnosticLogStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CloudBackupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext as TorvoZaApplication
        val session = appContext.container.cloudCredentials.session() ?: return
        if (!appContext.container.cloudCredentials.autoBackupEnabled()) return
        // Taken only after both checks pass. It keeps the broadcast alive past onReceive until
        // finish() in the finally block, which runs on success and on any Exception.
        val pendingResult = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val backup = appContext.container.repository.createBackup()
                val manifest = appContext.container.cloudBackupApi.uploadBackup(
                    session.token,
                    backup,
                    BuildIdentity.versionName,
                    "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                )
                DiagnosticLogStore.record("CLOUD_BACKUP_AUTO", "created=${manifest.created} bytes=${manifest.backup.sizeBytes}")
            } catch (error: Exception) {
                DiagnosticLogStore.record("CLOUD_BACKUP_AUTO_FAILED", error.message ?: "unknown")
            } finally {
                pendingResult.finish()
            }
        }
    }
}
