package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyQuestion
import io.torvoza.app.domain.study.StudyResponseTimer
import io.torvoza.app.domain.study.StudySessionSummary
import io.torvoza.app.domain.study.StudySessionWork
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository(application)
    private val studyWork = StudySessionWork(viewModelScope)
    private val responseTimer = StudyResponseTimer()
    private var activeSession: ActiveStudySession? = null
    private var engine: StudyEngine? = null
    private var sessionSummary = StudySessionSummary()
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    private var currentResolution: Deferred<Unit>? = null
    private var currentAttempt: AnswerAttempt? = null
    private var currentAttemptRecorded = false
    private var currentResponseTimeMs: Long? = null
    private var studyExiting = false
    private var continuing = false
    private val _study = MutableStateFlow(StudyUiState())
    private val _archivedLearningWords = MutableStateFlow<List<LearningFlaggedWord>>(emptyList())
    val archivedLearningWords: StateFlow<List<LearningFlaggedWord>> = _archivedLearningWords.asStateFlow()
    private val _uncertainLearningWords = MutableStateFlow<List<LearningFlaggedWord>>(emptyList())
    val uncertainLearningWords: StateFlow<List<LearningFlaggedWord>> = _uncertainLearningWords.asStateFlow()
    private val _notice = MutableStateFlow<String?>(null)

    fun archiveCurrentWord() {
        if (studyExiting) return
        val snapshot = _study.value
        val question = snapshot.question ?: return
        val sessionId = studyWork.sessionId ?: return
        // Archiving is accepted only while a question is shown and no other advance is running, so
        // a double tap cannot archive twice or skip a question.
        if (snapshot.phase != StudyPhase.QUESTION || continuing) return
        continuing = true
        _study.value = snapshot.copy(
            phase = StudyPhase.LOADING_NEXT,
            error = null
        )
        studyWork.launch(sessionId) {
            try {
                repository.archiveLearningWord(
                    question.word.wordbookId,
                    question.word.wordId
                )
                // Re-checked after every suspension so a request whose session was replaced stops
                // before touching shared state.
                studyWork.ensureCurrent(sessionId)
                _notice.value = "已归入归档本；原词书记录保留"
                refreshProgressNow()
                _archivedLearningWords.value = repository.archivedLearningWords()
                _uncertainLearningWords.value = repository.uncertainLearningWords()
                // The archived word was never answered, so the banner from the earlier answer is
                // carried over unchanged.
                renderNextQuestionOrComplete(
                    sessionId,
                    snapshot.source,
                    snapshot.previousAnswer
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not shown as an archive failure.
                throw error
            } catch (error: Exception) {
                // A stale request must not overwrite the newer session's screen with its error.
                studyWork.ensureCurrent(sessionId)
                fail(error)
                // Restores the pre-archive snapshot, back in QUESTION phase, so the user can
                // retry.
                _study.value = snapshot.copy(
                    error = error.message ?: "归档失败"
                )
            } finally {
                // Only release the guard if this request still owns the study session.
                if (studyWork.sessionId == sessionId) continuing = false
            }
        }
    }

    private suspend fun renderNextQuestionOrComplete(
        requestId: String,
        source: String?,
        previousAnswer: StudyAnswerBanner?
    ) {
        studyWork.ensureCurrent(requestId)
        val activeEngine = engine ?: throw CancellationException("学习会话已结束")
        // Example: with index 4 and total 5, nextIndex is 5, which is not below 5, so the session
        // completes.
        val nextIndex = activeEngine.index + 1
        val nextSession = if (nextIndex < activeEngine.total) {
            // Question preparation runs off the main thread; the session is checked again once it
            // returns.
            val nextQuestion = withContext(Dispatchers.Default) {
                prepareQuestion(activeEngine, nextIndex)
            }
            studyWork.ensureCurrent(requestId)
            (activeSession?.copy(
                index = nextIndex,
                answerCount = sessionSummary.answers,
                correctCount = sessionSummary.correct,
                wrongCount = sessionSummary.wrong,
                newWords = sessionSummary.newWords,
                reviewWords = sessionSummary.reviews,
                retryWords = sessionSummary.retries,
                freeWords = sessionSummary.free,
                options = nextQuestion.options
            ) ?: throw CancellationException("学习会话已结束"))
                .also { repository.saveActiveStudySession(it) }
        } else {
            repository.clearActiveStudySession()
            studyWork.ensureCurrent(requestId)
            activeSession = null
            refresh()
            DiagnosticLogStore.record("SESSION_COMPLETE")
            responseTimer.clear()
            _study.value = StudyUiState(
                phase = StudyPhase.SESSION_COMPLETE,
                index = activeEngine.index,
                total = activeEngine.total,
                source = source,
                sessionSummary = sessionSummary
            )
            return
        }
        studyWork.ensureCurrent(requestId)
        // Fails if another engine replaced this one while the save was suspended.
        check(engine?.sessionId == activeEngine.sessionId)
        activeEngine.advance()
        // This cannot be null because nextIndex was below total.
        val question = requireNotNull(activeEngine.question())
        activeSession = nextSession
        // Per-question answer state is reset so the new question never reuses the previous commit
        // or timing.
        currentCommit = null
        currentResolution = null
        currentAttempt = null
        currentAttemptRecorded = false
        currentResponseTimeMs = null
        DiagnosticLogStore.record("NEXT_QUESTION_RENDERED", "attemptId=${question.attemptId}")
        // The timer starts just before the question is published, so response time counts from
        // display.
        responseTimer.startQuestion()
        _study.value = StudyUiState(
            phase = initialStudyPhase(question),
            question = question,
            index = activeEngine.index,
            total = activeEngine.total,
            previousAnswer = previousAnswer,
            source = source,
            sessionSummary = sessionSummary
        )
    }
}
