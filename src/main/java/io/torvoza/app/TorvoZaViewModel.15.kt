package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.AiChatHistoryStore
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.data.settings.StoredAiChatMessage
import io.torvoza.app.data.settings.StoredAiChatSession
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.companion.AiCompanionRequest
import io.torvoza.app.domain.companion.AiProviderPresets
import io.torvoza.app.domain.companion.AiRemoteConfiguration
import io.torvoza.app.domain.companion.AiStudyCompanionApi
import io.torvoza.app.domain.companion.OpenAiCompatibleStudyCompanionApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository(application)
    private val localAiCompanionApi = LocalAiStudyCompanionApi()
    private val aiCredentials = AiCredentialStore(application)
    private val aiChatHistory = AiChatHistoryStore(application)
    /**
     * Settings are read synchronously through settings.value, which holds the default
     * TorvoZaSettings() until the store first emits, and stops updating 5 seconds after the last
     * collector leaves.
     */
    private val settings = TorvoZaSettingsStore(application).settings.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        TorvoZaSettings(),
    )
    internal val _notice = MutableStateFlow<String?>(null)
    private val _aiTutor = MutableStateFlow(AiTutorUiState())
    private val _aiTutorHistory = MutableStateFlow<List<AiTutorHistoryItem>>(emptyList())

    private fun restoreAiTutorHistory() {
        viewModelScope.launch {
            val sessions = withContext(Dispatchers.IO) {
                aiChatHistory.sessions()
            }
            _aiTutorHistory.value = sessions.map { session -> session.toHistoryItem() }
            // The first session the store returns becomes the open conversation; with no stored
            // sessions the tutor keeps its default state.
            sessions.firstOrNull()?.let { session -> _aiTutor.value = session.toUiState() }
        }
    }

    private suspend fun persistAiTutorSession(
        sessionId: String,
        messages: List<AiTutorMessage>,
    ) {
        // Saving and re-reading in one IO block lets the history list show the store's contents
        // and order right after this save.
        val sessions = withContext(Dispatchers.IO) {
            aiChatHistory.save(
                StoredAiChatSession(
                    id = sessionId,
                    title = aiTutorConversationTitle(messages),
                    updatedAt = System.currentTimeMillis(),
                    messages = messages.map { message -> StoredAiChatMessage(message.fromUser, message.text) },
                ),
            )
            aiChatHistory.sessions()
        }
        _aiTutorHistory.value = sessions.map { session -> session.toHistoryItem() }
    }

    /**
     * A stored session with no messages opens with the greeting, so the conversation is never
     * empty.
     */
    private fun StoredAiChatSession.toUiState(): AiTutorUiState =
        AiTutorUiState(
            sessionId = id,
            messages = messages.map { message -> AiTutorMessage(message.fromUser, message.text) }
                .ifEmpty { listOf(AI_TUTOR_GREETING) },
        )

    private fun StoredAiChatSession.toHistoryItem(): AiTutorHistoryItem =
        AiTutorHistoryItem(
            id = id,
            title = title,
            updatedAt = updatedAt,
            messageCount = messages.size,
        )

    // Title from the first user message, whitespace collapsed and cut to 28 characters.
    private fun aiTutorConversationTitle(messages: List<AiTutorMessage>): String =
        messages.firstOrNull { it.fromUser }
            ?.text
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(28)
            ?.takeIf { it.isNotBlank() }
            ?: "学习对话"

    private fun currentAiCompanionApi(): AiStudyCompanionApi {
        val current = settings.value
        // A disabled remote setting or the "local" provider always uses the local API. Otherwise a
        // new client is built on every call, so edits to provider, URL, model, persona or the
        // stored key take effect on the next request.
        return if (!current.aiRemoteEnabled || current.aiProvider == "local") {
            localAiCompanionApi
        } else {
            OpenAiCompatibleStudyCompanionApi(
                AiRemoteConfiguration(
                    baseUrl = current.aiBaseUrl.ifBlank { AiProviderPresets.defaultBaseUrl(current.aiProvider) },
                    model = current.aiModel.ifBlank { AiProviderPresets.defaultModel(current.aiProvider) },
                    apiKey = aiCredentials.apiKey().orEmpty(),
                    persona = current.aiPersona,
                ),
            )
        }
    }

    private suspend fun withFullLearningProgress(request: AiCompanionRequest): AiCompanionRequest =
        coroutineScope {
            request.fullLearningProgress(repository)
        }

    fun archiveWrong(wordbookId: String, wordId: Int, reason: String) {
        viewModelScope.launch {
            // Failures go to fail() and skip refresh(), so the notice and reload only follow a
            // successful repository change.
            runCatching {
                repository.archiveWrong(wordbookId = wordbookId, wordId = wordId, reason = reason)
            }.onSuccess {
                // Any reason other than "MASTERED" shows the second notice.
                _notice.value = if (reason == "MASTERED") "已标记掌握" else "已标记为太简单"
                refresh()
            }.onFailure(::fail)
        }
    }

    fun restoreArchivedWrong(wordbookId: String, wordId: Int) {
        viewModelScope.launch {
            runCatching {
                repository.restoreArchivedWrong(wordbookId = wordbookId, wordId = wordId)
            }.onSuccess {
                _notice.value = "已恢复到错题本"
                refresh()
            }.onFailure(::fail)
        }
    }

}
