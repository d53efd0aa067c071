package io.torvoza.app

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.cloud.CloudBackupScheduler
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.cloud.CloudBackupApi
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.CloudCredentialStore
import io.torvoza.app.diagnostics.DiagnosticLogStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository(application)
    private val cloudCredentials = CloudCredentialStore(application)
    private val cloudBackupApi = CloudBackupApi()
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)
    private val _cloudBackup = MutableStateFlow(
        CloudBackupUiState(
            autoBackupEnabled = cloudCredentials.autoBackupEnabled(),
        )
    )
    /**
     * Raw text of the backup whose preview is currently shown.
     */
    private var pendingBackupRaw: String? = null

    fun uploadCloudBackup() {
        // Without a session this does nothing and shows no error.
        val session = cloudCredentials.session() ?: return
        // While an operation runs, further cloud calls are ignored. Loading is set before
        // launching, so a second tap in between also returns here.
        if (_cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                val backup = repository.createBackup()
                cloudBackupApi.uploadBackup(
                    session.token,
                    backup,
                    BuildIdentity.versionName,
                    "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                )
            }.onSuccess { result ->
                DiagnosticLogStore.record("CLOUD_BACKUP_UPLOAD", "created=${result.created} bytes=${result.backup.sizeBytes}")
                _cloudBackup.value = _cloudBackup.value.copy(
                    loading = false,
                    message = if (result.created) "云备份完成" else "相同备份已存在",
                )
                // The list is refreshed even when the same backup already existed.
                refreshCloudBackups()
            }.onFailure {
                cloudFailure(it, "云备份失败")
            }
        }
    }

    fun prepareCloudBackupRestore(id: String) {
        val session = cloudCredentials.session() ?: return
        if (_cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                cloudBackupApi.downloadBackup(session.token, id)
            }.onSuccess { raw ->
                try {
                    // The backup is inspected before it is kept, so a download that fails
                    // inspection never becomes the pending restore and is reported as invalid
                    // instead.
                    val preview = repository.inspectBackup(raw)
                    // The raw text is stored before the preview is published, so anything that
                    // reacts to the preview finds the matching data already pending.
                    pendingBackupRaw = raw
                    _backupPreview.value = preview
                    _cloudBackup.value = _cloudBackup.value.copy(loading = false)
                } catch (e: Exception) {
                    cloudFailure(e, "云端备份无效")
                }
            }.onFailure {
                cloudFailure(it, "下载备份失败")
            }
        }
    }

    fun deleteCloudBackup(id: String) {
        val session = cloudCredentials.session() ?: return
        if (_cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                cloudBackupApi.deleteBackup(session.token, id)
            }.onSuccess {
                _cloudBackup.value = _cloudBackup.value.copy(loading = false, message = "云端备份已删除")
                refreshCloudBackups()
            }.onFailure {
                cloudFailure(it, "删除失败")
            }
        }
    }

    fun setCloudAutoBackup(enabled: Boolean) {
        // The preference is saved first so the stored value matches the scheduling done below.
        cloudCredentials.setAutoBackupEnabled(enabled)
        _cloudBackup.value = _cloudBackup.value.copy(autoBackupEnabled = enabled)
        if (enabled) {
            CloudBackupScheduler.ensureScheduled(getApplication())
        } else {
            CloudBackupScheduler.cancel(getApplication())
        }
    }

    fun cloudLogout() {
        // The session is read before it is cleared so its token can still be sent to the server
        // logout.
        val session = cloudCredentials.session()
        cloudCredentials.clearSession()
        CloudBackupScheduler.cancel(getApplication())
        // This resets every cloud field except the stored auto-backup preference.
        _cloudBackup.value = CloudBackupUiState(
            autoBackupEnabled = cloudCredentials.autoBackupEnabled(),
        )
        if (session != null) {
            viewModelScope.launch { cloudBackupApi.logout(session.token) }
        }
        DiagnosticLogStore.record("CLOUD_LOGOUT")
    }

    private fun cloudFailure(error: Throwable, prefix: String) {
        // The message is capped at 180 characters. A null or blank message falls back to the
        // prefix, so the error reads "prefix：prefix" rather than ending empty.
        val message = error.message?.take(180).orEmpty().ifBlank { prefix }
        _cloudBackup.value = _cloudBackup.value.copy(loading = false, error = "$prefix：$message")
        DiagnosticLogStore.record("CLOUD_ERROR", "$prefix: $message")
    }

    fun startStudy() {
        startStudySession(mode = "home", wordbookId = settings.value.wordbookId) {
            repository.dailyStudyCandidates(
                wordbookId = settings.value.wordbookId,
                reviewTarget = settings.value.dailyReviewTarget,
                newTarget = settings.value.dailyNewTarget,
            )
        }
    }
}
