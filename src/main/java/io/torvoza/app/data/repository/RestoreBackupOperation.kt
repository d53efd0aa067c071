/*
 * Decodes a raw backup, swaps in its data within one database transaction, then saves its settings
 * while keeping some of this device's values, and returns ensureSeed's result.
 */
package io.torvoza.app.data.repository

import androidx.room.withTransaction
import io.torvoza.app.data.backup.NativeBackupCodec

internal class RestoreBackupOperation(private val raw: String, private val repository: TorvoZaRepository) {
    suspend operator fun invoke(): Int {
        // If decoding throws, no table has been touched yet; current is read first so its values
        // can be carried over below.
        val backup = NativeBackupCodec.decode(raw); val current = repository.currentSettings()
        // If any step inside the transaction fails, Room rolls back every clear and insert, so the
        // old rows remain.
        repository.database.withTransaction { RestoreBackupTransaction(repository, backup)() }
        val restored = backup.settings
        // The reminder is switched off; background and AI settings stay as they are on this device.
        repository.settings.replaceSettings(restored.copy(reminderEnabled = false, customBackgroundUri = current.customBackgroundUri, customBackgroundOpacity = current.customBackgroundOpacity, aiRemoteEnabled = current.aiRemoteEnabled, aiProvider = current.aiProvider, aiBaseUrl = current.aiBaseUrl, aiModel = current.aiModel))
        return repository.ensureSeed()
    }
}
