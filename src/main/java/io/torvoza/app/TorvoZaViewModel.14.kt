package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.companion.AiCompanionRequest
import io.torvoza.app.domain.companion.AiConversationRequest
import io.torvoza.app.domain.companion.AiConversationTurn
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val aiCredentials = AiCredentialStore(application)

    private val _aiCompanion = MutableStateFlow(AiCompanionUiState())
    private val _aiTutor = MutableStateFlow(AiTutorUiState())
    private val _aiTutorHistory = MutableStateFlow<List<AiTutorHistoryItem>>(emptyList())
    private val _aiHasApiKey = MutableStateFlow(aiCredentials.hasApiKey())
    private val _notice = MutableStateFlow<String?>(null)

    fun requestAiCompanion(request: AiCompanionRequest) {
        if (_aiCompanion.value.loading) return
        // Replacing the whole state clears any earlier reply or error.
        _aiCompanion.value = AiCompanionUiState(loading = true)
        viewModelScope.launch {
            runCatching {
                val api = currentAiCompanionApi()
                api.respond(withFullLearningProgress(request))
            }.onSuccess { reply ->
                _aiCompanion.value = AiCompanionUiState(reply = reply)
            }.onFailure { error ->
                _aiCompanion.value = AiCompanionUiState(
                    error = error.message ?: "伴学建议暂时不可用",
                )
                // Only the exception class name is logged, not its message.
                DiagnosticLogStore.record("AI_COMPANION_ERROR", error.javaClass.simpleName)
            }
        }
    }

    fun sendAiTutorMessage(raw: String) {
        // Trimmed first, then cut to 500 characters, so "  hi  " becomes "hi" and whitespace-only
        // input is dropped by the blank check below.
        val text = raw.trim().take(500)
        if (text.isBlank() || _aiTutor.value.loading) return
        // The first message of a new chat creates the session id; later messages reuse it.
        val sessionId = _aiTutor.value.sessionId ?: UUID.randomUUID().toString()
        val priorMessages = _aiTutor.value.messages
        val nextMessages = priorMessages + AiTutorMessage(fromUser = true, text = text)
        _aiTutor.value = AiTutorUiState(
            sessionId = sessionId,
            messages = nextMessages,
            loading = true,
        )
        viewModelScope.launch {
            // The user's message is saved before the tutor is asked.
            persistAiTutorSession(sessionId, nextMessages)
            // The whole conversation is sent on every turn, with each message mapped to a "user"
            // or "assistant" role.
            val request = AiConversationRequest(
                messages = nextMessages.map { message ->
                    AiConversationTurn(
                        role = if (message.fromUser) "user" else "assistant",
                        content = message.text,
                    )
                },
            )
            runCatching {
                currentAiCompanionApi().respond(withFullLearningProgress(request))
            }.onSuccess { reply ->
                val updatedMessages = nextMessages + AiTutorMessage(fromUser = false, text = reply.message)
                _aiTutor.value = AiTutorUiState(
                    sessionId = sessionId,
                    messages = updatedMessages,
                    loading = false,
                )
                // Saved again with the reply. On failure, only the copy saved before the request
                // remains.
                persistAiTutorSession(sessionId, updatedMessages)
            }.onFailure { error ->
                _aiTutor.value = AiTutorUiState(
                    sessionId = sessionId,
                    messages = nextMessages,
                    loading = false,
                    error = error.message ?: "老师暂时没有回应，请稍后再试。",
                )
                DiagnosticLogStore.record("AI_TUTOR_ERROR", error.javaClass.simpleName)
            }
        }
    }

    fun clearAiTutorChat() {
        startNewAiTutorChat()
    }

    fun startNewAiTutorChat() {
        // Refused while a reply is pending, because that reply writes its session back into the
        // state when it arrives.
        if (_aiTutor.value.loading) return
        _aiTutor.value = AiTutorUiState()
    }

    fun openAiTutorConversation(sessionId: String) {
        if (_aiTutor.value.loading) return
        viewModelScope.launch {
            // An id with no stored session leaves the current chat unchanged.
            val session = withContext(Dispatchers.IO) { loadAiTutorSession(sessionId) } ?: return@launch
            _aiTutor.value = session.toUiState()
        }
    }

    fun deleteAiTutorConversation(sessionId: String) {
        if (_aiTutor.value.loading) return
        viewModelScope.launch {
            val sessions = withContext(Dispatchers.IO) { loadAiTutorSessions(excludeSessionId = sessionId) }
            _aiTutorHistory.value = sessions.map { session -> session.toHistoryItem() }
            // The open chat is reset only when it is the deleted one.
            if (_aiTutor.value.sessionId == sessionId) {
                _aiTutor.value = AiTutorUiState()
            }
        }
    }

    fun clearAiApiKey() {
        aiCredentials.setApiKey(null)
        _aiHasApiKey.value = false
        _notice.value = "API Key 已从本机删除"
    }

}
