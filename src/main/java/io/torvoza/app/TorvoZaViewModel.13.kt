package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.domain.companion.AiProviderPresets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: TorvoZaRepository = AppGraph.repository
    private val aiCredentials = AiCredentialStore(application)

    private val _notice = MutableStateFlow<String?>(null)

    private val _aiCompanion = MutableStateFlow(AiCompanionUiState())

    /**
     * Read once at construction, then refreshed only after a save.
     */
    private val _aiHasApiKey = MutableStateFlow(aiCredentials.hasApiKey())

    fun setPronunciation(rate: Float, pitch: Float) {
        viewModelScope.launch { repository.setPronunciation(rate, pitch) }
    }

    fun setThemeMode(value: String) {
        viewModelScope.launch { repository.setThemeMode(value) }
    }

    fun setCustomBackgroundUri(value: String?) {
        viewModelScope.launch { repository.setCustomBackgroundUri(value) }
    }

    fun setCustomBackgroundOpacity(value: Float) {
        viewModelScope.launch { repository.setCustomBackgroundOpacity(value) }
    }

    fun setWrongSpellingMode(value: String) {
        viewModelScope.launch { repository.setWrongSpellingMode(value) }
    }

    fun setCorrectFeedbackMs(value: Int) {
        viewModelScope.launch { repository.setCorrectFeedbackMs(value) }
    }

    fun setManualContinueCorrect(value: Boolean) {
        viewModelScope.launch { repository.setManualContinueCorrect(value) }
    }

    fun setAiPersona(value: String) {
        viewModelScope.launch { repository.setAiPersona(value) }
    }

    fun saveAiConfiguration(
        enabled: Boolean,
        provider: String,
        model: String,
        apiKey: String?
    ) {
        viewModelScope.launch {
            // Every failed require lands in fail, and nothing has been written by that point.
            runCatching {
                val models = AiProviderPresets.models(provider)
                val baseUrl = AiProviderPresets.defaultBaseUrl(provider)
                // Trimmed so stray whitespace still matches a preset id.
                val normalizedModel = model.trim()
                // Checks run only when enabling, so switching to the local companion never fails
                // validation.
                if (enabled) {
                    require(provider == "deepseek" || provider == "qwen") {
                        "请选择支持的服务商"
                    }
                    require(baseUrl.startsWith("https://")) { "AI 接口必须使用 HTTPS" }
                    require(models.any { it.id == normalizedModel }) { "请选择列表中的模型" }
                    // A blank key field passes when a key is already stored, so the configuration
                    // can be edited without re-entering the key.
                    require(!apiKey.isNullOrBlank() || aiCredentials.hasApiKey()) { "请填写 API Key" }
                }
                // A blank key leaves the stored key untouched. A non-blank key is stored even when
                // AI is being disabled.
                if (!apiKey.isNullOrBlank()) aiCredentials.setApiKey(apiKey)
                // When disabled, fall back to the local companion and clear the remote endpoint and model.
                repository.setAiConfiguration(
                    enabled,
                    if (enabled) provider else "local",
                    if (enabled) baseUrl else "",
                    if (enabled) normalizedModel else ""
                )
                _aiHasApiKey.value = aiCredentials.hasApiKey()
                _aiCompanion.value = AiCompanionUiState()
            }.onSuccess {
                _notice.value = if (enabled) "AI 伴学配置已保存" else "已切换为本地伴学"
            }.onFailure(::fail)
        }
    }
}
