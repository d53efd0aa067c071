package io.torvoza.app

import android.app.Application
import io.torvoza.app.data.cloud.CloudBackupApi
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.AiChatHistoryStore
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.data.settings.CloudCredentialStore
import io.torvoza.app.data.settings.SettingsStore
import io.torvoza.app.update.UpdateChecker

/** Small composition root that builds the app's shared stores and services. */
class AppContainer(application: Application) {
    /**
     * One database instance from TorvoZaDatabase.get is shared by everything this container
     * builds.
     */
    private val database = TorvoZaDatabase.get(application)
    val settings = SettingsStore(application)
    val aiCredentials = AiCredentialStore(application)
    val aiChatHistory = AiChatHistoryStore(application)
    val cloudCredentials = CloudCredentialStore(application)
    /**
     * Properties initialize in declaration order, so settings already exists when this callback is
     * created and later run.
     */
    val cloudBackupApi = CloudBackupApi(
        onUploadVerified = {
            settings.recordSuccessfulBackup()
        },
    )
    /**
     * Must stay below database and settings, which it receives as arguments.
     */
    val repository = TorvoZaRepository(application, database, settings)
    val updateChecker = UpdateChecker(application)
}
