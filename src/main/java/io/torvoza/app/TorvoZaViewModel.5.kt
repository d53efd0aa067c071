package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.cloud.CloudBackupScheduler
import io.torvoza.app.data.cloud.CloudAuthResult
import io.torvoza.app.data.cloud.CloudBackupApi
import io.torvoza.app.data.settings.CloudCredentialStore
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.update.UpdateCheckResult
import io.torvoza.app.update.UpdateChecker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val updateChecker = UpdateChecker()
    private val cloudBackupApi = CloudBackupApi()
    private val cloudCredentials = CloudCredentialStore(application)
    private val _update = MutableStateFlow(UpdateUiState())
    private val _cloudBackup = MutableStateFlow(CloudBackupUiState())

    fun checkForUpdate(force: Boolean, silent: Boolean = false) {
        // Overlapping checks are dropped; each result branch below rebuilds the state with
        // checking = false.
        if (_update.value.checking) return
        _update.update { it.copy(checking = true, message = null) }
        viewModelScope.launch {
            when (val result = updateChecker.check(21, "com.example.torvoza", force)) {
                is UpdateCheckResult.Available -> {
                    _update.value = UpdateUiState(
                        checking = false,
                        available = result.info,
                        message = "发现 ${result.info.versionName}",
                    )
                    DiagnosticLogStore.record("UPDATE_AVAILABLE", "code=${result.info.versionCode}")
                }
                is UpdateCheckResult.Current -> {
                    _update.value = UpdateUiState(
                        checking = false,
                        message = if (force && !silent) "当前已是最新版本" else null,
                    )
                    // A current version is logged only for a forced, non-silent check, while a
                    // failure is always logged.
                    if (force && !silent) DiagnosticLogStore.record("UPDATE_CURRENT", "code=21")
                }
                is UpdateCheckResult.Failed -> {
                    _update.value = UpdateUiState(
                        checking = false,
                        message = if (force && !silent) "检查失败：${result.message}" else null,
                    )
                    DiagnosticLogStore.record("UPDATE_CHECK_FAILED", result.message)
                }
            }
        }
    }

    fun clearAvailableUpdate() {
        // Only the available update is cleared; checking and message are kept.
        _update.update { it.copy(available = null) }
    }

    fun cloudLogin(username: String, password: String) {
        // Blank input or a request already in flight is ignored with no error shown.
        if (username.isBlank() || password.isBlank() || _cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching { cloudBackupApi.login(username, password) }
                .onSuccess { completeCloudAuth(it, "登录成功") }
                .onFailure { cloudFailure(it, "登录失败") }
        }
    }

    fun cloudRegister(username: String, password: String, inviteCode: String) {
        if (username.isBlank() || password.isBlank() || inviteCode.isBlank() || _cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching { cloudBackupApi.register(username, password, inviteCode) }
                .onSuccess { completeCloudAuth(it, "注册成功") }
                .onFailure { cloudFailure(it, "注册失败") }
        }
    }

    private fun completeCloudAuth(result: CloudAuthResult, message: String) {
        cloudCredentials.saveSession(result.session)
        CloudBackupScheduler.ensureScheduled(getApplication())
        // The state is built fresh rather than copied, so every field not named here, including
        // any earlier backup list, takes its default.
        _cloudBackup.value = CloudBackupUiState(
            username = result.session.username,
            account = result.account,
            autoBackupEnabled = cloudCredentials.autoBackupEnabled(),
            message = message,
        )
        DiagnosticLogStore.record("CLOUD_AUTH", "username=${result.session.username}")
        // This must follow saveSession, because refreshCloudBackups reads the session back from
        // cloudCredentials and would otherwise show the signed-out state.
        refreshCloudBackups()
    }

    fun refreshCloudBackups() {
        val session = cloudCredentials.session()
        if (session == null) {
            _cloudBackup.value = CloudBackupUiState(autoBackupEnabled = cloudCredentials.autoBackupEnabled())
            return
        }
        if (_cloudBackup.value.loading) return
        // The loading check sits after the session check, so a missing session resets the state
        // even while a request is in flight.
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, username = session.username, autoBackupEnabled = cloudCredentials.autoBackupEnabled(), error = null, message = null)
        viewModelScope.launch {
            // The session is read once before launch, so the result is labelled with that username
            // even if the stored session changes meanwhile.
            runCatching { cloudBackupApi.listBackups(session.token) }
                .onSuccess { result ->
                    _cloudBackup.value = CloudBackupUiState(
                        username = session.username,
                        account = result.account,
                        backups = result.backups,
                        autoBackupEnabled = cloudCredentials.autoBackupEnabled(),
                    )
                }
                .onFailure { cloudFailure(it, "读取云备份失败") }
        }
    }

}
