package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.torvoza.app.data.db.ArchivedWrongWord
import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.BackupUsage
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.RecallSignal
import io.torvoza.app.domain.study.RecallSignalPolicy
import io.torvoza.app.domain.study.StudyRecallWord
import io.torvoza.app.domain.study.StudyResponseTimer
import io.torvoza.app.domain.study.StudySessionRecovery
import io.torvoza.app.domain.study.StudySessionSummary
import io.torvoza.app.domain.study.StudySessionWork
import io.torvoza.app.widget.ProgressWidgetUpdater
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: TorvoZaRepository

    private val studyWork = StudySessionWork()
    private val responseTimer = StudyResponseTimer()
    private var sessionSummary = StudySessionSummary.Empty
    private var activeSession: ActiveStudySession? = null
    private var currentAttempt: AnswerAttempt? = null
    private var currentAttemptRecorded = false
    private var currentResponseTimeMs: Long? = null

    private lateinit var settings: StateFlow<TorvoZaSettings>
    private lateinit var _today: MutableStateFlow<StudyCounts>
    private lateinit var _week: MutableStateFlow<StudyCounts>
    private lateinit var _wrongWords: MutableStateFlow<List<WordWithWrong>>
    private lateinit var _allWrongWords: MutableStateFlow<List<WordWithWrong>>
    private lateinit var _archivedWrongWords: MutableStateFlow<List<ArchivedWrongWord>>
    private lateinit var _archivedLearningWords: MutableStateFlow<List<LearningFlaggedWord>>
    private lateinit var archivedLearningWords: StateFlow<List<LearningFlaggedWord>>
    private lateinit var _uncertainLearningWords: MutableStateFlow<List<LearningFlaggedWord>>
    private lateinit var uncertainLearningWords: StateFlow<List<LearningFlaggedWord>>
    private lateinit var _wordbooks: MutableStateFlow<List<WordbookSummary>>
    private lateinit var _eventCount: MutableStateFlow<Int>
    private lateinit var eventCount: StateFlow<Int>
    private lateinit var _backupUsage: MutableStateFlow<BackupUsage>

    /**
     * Runs at most once per attempt: the flag is set only at the end, so an early return here
     * leaves the attempt free to be recorded on a later call.
     */
    private suspend fun recordCompletedAttempt() {
        if (currentAttemptRecorded) return
        val attempt = currentAttempt ?: return
        val session = activeSession ?: return
        val events = repository.sessionEvents(session)
        // If no stored event matches both attemptId and wordId, the comparison is null == Boolean,
        // which is false, so the attempt gets no response time and no recall signal.
        val eventAcceptedAttempt = events.firstOrNull {
            it.attemptId == attempt.attemptId &&
                it.wordId == attempt.word.wordId
        }?.isCorrect == attempt.correct
        val responseMs = currentResponseTimeMs
            .takeIf { eventAcceptedAttempt }
        val recallSignal = responseMs
            ?.let { RecallSignalPolicy.classify(attempt.correct, it) }
        val previous = sessionSummary
        // Keep only the six most recent distinct words that were not recalled strongly.
        val challengingWords = if (recallSignal != null && recallSignal != RecallSignal.STRONG) {
            (previous.challengingWords + StudyRecallWord(attempt.word.spelling, attempt.word.meaning))
                .distinctBy { it.spelling }
                .takeLast(6)
        } else {
            previous.challengingWords
        }
        // Session counts are rebuilt from the stored events. The recall and timing tallies are
        // not, so they are carried forward from the previous summary, each adding at most one per
        // attempt.
        val recovered = StudySessionRecovery.recover(session, events)
        sessionSummary = recovered.summary.copy(
            strongRecalls = previous.strongRecalls + (if (recallSignal == RecallSignal.STRONG) 1 else 0),
            hesitantRecalls = previous.hesitantRecalls + (if (recallSignal == RecallSignal.HESITANT) 1 else 0),
            missedRecalls = previous.missedRecalls + (if (recallSignal == RecallSignal.MISSED) 1 else 0),
            responseTimeTotalMs = previous.responseTimeTotalMs + (responseMs ?: 0L),
            timedAnswers = previous.timedAnswers + (if (responseMs != null) 1 else 0),
            challengingWords = challengingWords,
        )
        currentAttemptRecorded = true
    }

    fun setStudyScreenVisible(visible: Boolean) {
        responseTimer.setVisible(visible)
    }

    internal fun responseTimeSinceQuestionShown(): Long? = responseTimer.elapsedMs()

    private fun refreshProgress() {
        // With no current study session, nothing is refreshed.
        val launchSessionId = studyWork.sessionId ?: return
        studyWork.launch(launchSessionId) {
            try {
                refreshProgressNow()
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                // Checked against the session id captured at launch, not the one current when the
                // error arrives.
                studyWork.ensureCurrent(launchSessionId)
                fail(error)
            }
        }
    }

    private suspend fun refreshProgressNow() {
        // Settings are read once so every wordbook-scoped query below uses the same wordbookId.
        val currentSettings = settings.value
        _today.value = repository.todayCounts(currentSettings.wordbookId)
        _week.value = repository.weekCounts(currentSettings.wordbookId)
        _wrongWords.value = repository.unresolvedWrong(currentSettings.wordbookId)
        _allWrongWords.value = repository.allUnresolvedWrong()
        _wordbooks.value = repository.allWordbooks()
        _archivedLearningWords.value = repository.archivedLearningWords()
        _uncertainLearningWords.value = repository.uncertainLearningWords()
        _archivedWrongWords.value = repository.allArchivedWrong()
        _eventCount.value = repository.eventCount()
        _backupUsage.value = repository.backupUsage()
        // The widget and log update after all flows are set, so the log reads today's counts just
        // stored.
        val app = getApplication<Application>()
        ProgressWidgetUpdater.updateAll(app)
        DiagnosticLogStore.record(
            "PROGRESS_REFRESH",
            "new=${_today.value.newAnswers} review=${_today.value.reviewAnswers} answers=${_today.value.answers}",
        )
    }

}
