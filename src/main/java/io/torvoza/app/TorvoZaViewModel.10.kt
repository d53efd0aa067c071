package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.RecallSignalPolicy
import io.torvoza.app.domain.study.StudyAnswerFlow
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudySessionWork
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaGraph.repository(application)
    private val appContext = application.applicationContext
    private val _study = MutableStateFlow(StudyUiState())
    /**
     * Eager sharing starts with default settings, so reads before the store emits see
     * TorvoZaSettings() values.
     */
    private val settings = TorvoZaGraph.settingsStore(application).settings
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            TorvoZaSettings(),
        )
    private val _uncertainLearningWords = MutableStateFlow<List<LearningFlaggedWord>>(emptyList())
    private val uncertainLearningWords = _uncertainLearningWords.asStateFlow()
    private val _notice = MutableStateFlow("")
    private val studyWork = StudySessionWork(viewModelScope)

    private var continuing = false
    private var studyExiting = false
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    private var currentResolution: Deferred<Unit>? = null

    fun answer(option: String) {
        if (studyExiting) return
        val state = _study.value
        val question = state.question ?: return
        // Selecting moves the phase away from QUESTION, so a second tap on the same question is
        // ignored here.
        if (state.phase != StudyPhase.QUESTION) return
        val correct = option == question.word.meaning
        val responseTimeMs = responseTimeSinceQuestionShown()
        val transition = StudyAnswerFlow.afterSelection(
            correct = correct,
            correctFeedbackMs = settings.value.correctFeedbackMs,
            manualContinueCorrect = settings.value.manualContinueCorrect,
        )
        DiagnosticLogStore.record("ANSWER_SELECTED", "attemptId=${question.attemptId} correct=$correct")
        // The commit starts before feedback is rendered, so recording the answer does not wait on
        // the UI update.
        beginCommit(question, correct, responseTimeMs)
        val feedbackState = state.copy(
            phase = transition.phase,
            selectedOption = option,
            responseTimeMs = responseTimeMs,
            recallSignal = responseTimeMs?.let { RecallSignalPolicy.classify(correct, it) },
            spellingInput = "",
            spellingError = false,
            error = null,
            manualContinueCorrect = correct && !transition.autoAdvance,
        )
        _study.value = feedbackState
        DiagnosticLogStore.record("ANSWER_FEEDBACK_RENDERED", "attemptId=${question.attemptId} correct=$correct")
        if (transition.autoAdvance) {
            advanceCurrentAnswer(
                state = feedbackState,
                awaitResolution = false,
                failureState = state.copy(
                    selectedOption = null,
                    error = null,
                ),
                eventName = "ANSWER_AUTO_ADVANCE",
                minimumVisibleMs = transition.minimumFeedbackMs,
            )
        }
    }

    fun setSpellingInput(value: String) {
        _study.update { it.copy(spellingInput = value, spellingError = false) }
    }

    fun continueCorrectAnswer() {
        val current = _study.value
        if (
            studyExiting ||
            current.phase != StudyPhase.ANSWER_FEEDBACK_CORRECT ||
            !current.manualContinueCorrect ||
            continuing
        ) return
        advanceCurrentAnswer(
            state = current,
            awaitResolution = false,
            failureState = current,
            eventName = "CORRECT_MANUAL_CONTINUE",
        )
    }

    fun continueWrongExplanation() {
        if (studyExiting) return
        val state = _study.value
        val question = state.question ?: return
        if (state.phase != StudyPhase.ANSWER_FEEDBACK_WRONG) return
        // Low-energy sessions never ask for spelling. "repeated" mode asks only for RETRY
        // candidates, and "always" asks for any other source.
        val showSpelling = state.source != "low-energy" &&
            (settings.value.wrongSpellingMode == "always" ||
                (settings.value.wrongSpellingMode == "repeated" && question.candidateType == StudyCandidateType.RETRY))
        // The commit is captured now, so this resolution always works with this answer's commit
        // even if currentCommit is later replaced.
        val commit = currentCommit
        currentResolution = viewModelScope.async(Dispatchers.IO) {
            continueWrongExplanationResolution(commit)
        }
        if (showSpelling) {
            _study.value = state.copy(
                phase = StudyPhase.SPELLING_CORRECTION,
                spellingInput = "",
                spellingError = false,
            )
        } else {
            val readyState = state.copy(
                phase = StudyPhase.READY_TO_CONTINUE,
                spellingError = false,
            )
            _study.value = readyState
            advanceCurrentAnswer(
                state = readyState,
                awaitResolution = true,
                failureState = state,
                eventName = "WRONG_EXPLANATION_CONTINUE",
            )
        }
    }

    fun submitSpelling() {
        if (studyExiting) return
        val state = _study.value
        val question = state.question ?: return
        if (state.phase != StudyPhase.ANSWER_FEEDBACK_WRONG && state.phase != StudyPhase.SPELLING_CORRECTION) return
        // Trimmed and case-insensitive, so " Apple " matches "apple".
        val spellingCorrect = state.spellingInput.trim().equals(question.word.spelling, ignoreCase = true)
        // A commit is started only once per question. Repeated wrong spellings retry the input
        // without recording another answer.
        if (currentCommit == null) beginCommit(question, spellingCorrect)
        if (!spellingCorrect) {
            _study.value = state.copy(
                phase = StudyPhase.SPELLING_CORRECTION,
                spellingError = true,
            )
            return
        }
        // The commit is captured before launching, as in continueWrongExplanation.
        val commit = currentCommit
        currentResolution = viewModelScope.async(Dispatchers.IO) {
            submitSpellingResolution(commit, question)
        }
        val readyState = state.copy(
            phase = StudyPhase.READY_TO_CONTINUE,
            spellingError = false,
            error = null,
        )
        _study.value = readyState
        advanceCurrentAnswer(
            state = readyState,
            awaitResolution = true,
            failureState = state.copy(
                phase = StudyPhase.SPELLING_CORRECTION,
                spellingError = false,
            ),
            eventName = "SPELLING_AUTO_ADVANCE",
        )
    }

    fun markCurrentUncertain() {
        if (studyExiting) return
        val state = _study.value
        val question = state.question ?: return
        val sessionId = studyWork.sessionId ?: return
        // A word already marked for this question is not sent to the repository again.
        if (state.uncertainMarked) return
        studyWork.launch(sessionId) {
            try {
                repository.markUncertain(question.word.wordbookId, question.word.wordId)
                val refreshed = repository.uncertainLearningWords()
                // Checked after the suspending calls and before any state is written.
                studyWork.ensureCurrent(sessionId)
                // The repository calls suspend, so the learner may have moved to another question
                // by now; the flag is set only if the same attempt is still shown.
                if (_study.value.question?.attemptId == question.attemptId) {
                    _study.update { it.copy(uncertainMarked = true) }
                }
                _uncertainLearningWords.value = refreshed
                _notice.value = "已加入不确定词队列"
            } catch (error: CancellationException) {
                // Cancellation is caught before the general handler and rethrown, so a cancelled
                // job ends quietly instead of being reported through fail().
                throw error
            } catch (error: Exception) {
                studyWork.ensureCurrent(sessionId)
                fail(error)
            }
        }
    }

}
