/*
 * At process start, builds the shared dependency container, starts diagnostic logging tagged with
 * the build identity, then asks the update-notification and cloud-backup schedulers to schedule
 * their work.
 */
package io.torvoza.app

import android.app.Application

import io.torvoza.app.cloud.CloudBackupScheduler
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.update.UpdateNotificationScheduler

class TorvoZaApplication : Application() {
    /**
     * Assigned only in onCreate, and the private setter stops other code from replacing it;
     * reading it before onCreate throws.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        DiagnosticLogStore.initialize(this)
        // Record the build identity with crash reports and at every launch.
        DiagnosticLogStore.installCrashHandler(BuildIdentity.asLine())
        DiagnosticLogStore.record(
            "APP_START",
            "RUNTIME_BUILD_IDENTITY=${BuildIdentity.asLine()}",
        )
        UpdateNotificationScheduler.ensureScheduled(this)
        CloudBackupScheduler.ensureScheduled(this)
    }
}
