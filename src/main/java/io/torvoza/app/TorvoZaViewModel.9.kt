package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.ActiveStudySessionCard
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyResponseTimer
import io.torvoza.app.domain.study.StudySessionRecovery
import io.torvoza.app.domain.study.StudySessionSummary
import io.torvoza.app.domain.study.StudySessionWork
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = TorvoZaRepository(application)
    internal val studyWork = StudySessionWork(viewModelScope)
    internal val _study = MutableStateFlow(StudyUiState())
    internal var engine: StudyEngine? = null
    private val responseTimer = StudyResponseTimer()
    private var sessionSummary = StudySessionSummary()
    
    private var activeSession: ActiveStudySession? = null
    
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    private var currentResolution: Deferred<Unit>? = null
    private var currentAttempt: AnswerAttempt? = null
    private var currentAttemptRecorded = false
    private var sessionStartRequested = false
    private var studyExiting = false

    // Restores or loads the session cards, prepares the engine and publishes the first question.
    private fun startStudySession(
        source: String,
        targetDate: String,
        wordbookId: String,
        loadCards: suspend () -> List<StudyCandidate>,
    ) {
        // Refuses a second start while an engine exists, a start is pending or study is exiting.
        // This keeps a repeated call from launching a parallel load.
        if (engine != null || sessionStartRequested || studyExiting) return
        // Set before launching so a call arriving before the coroutine runs is also refused. It is
        // cleared only on failure, which allows a retry.
        sessionStartRequested = true
        val sessionRequest = studyWork.begin()
        studyWork.launch(sessionRequest) {
            _study.value = StudyUiState(
                phase = StudyPhase.LOADING_NEXT,
                source = source,
            )
            DiagnosticLogStore.record(
                "STUDY_SESSION_LOADING",
                "source=$source requestId=$sessionRequest",
            )
            try {
                repository.ensureSeed()
                // Rechecked after each suspending step so a superseded request stops before it
                // writes any state.
                studyWork.ensureCurrent(sessionRequest)
                val today = LocalDate.now().toString()
                val stored = repository.activeStudySession()
                // A stored session is reused only for the same source, wordbook and target date.
                // Home sources must also match today's local date, while other sources can resume
                // on a later day.
                val restored = stored
                    ?.takeIf { session ->
                        session.source == source &&
                            session.wordbookId == wordbookId &&
                            session.targetDate == targetDate &&
                            (source !in setOf("home", "home-review", "home-new", "low-energy") ||
                                session.localDate == today)
                    }
                val restoredCards = restored?.let { repository.restoreStudyCandidates(it) } ?: emptyList()
                // If any stored card failed to restore, the sizes differ and the stored session is
                // dropped in favour of freshly loaded cards.
                val selectedRestore = restored?.takeIf { session ->
                    restoredCards.size == session.cards.size
                }
                val cards = selectedRestore?.let { restoredCards } ?: loadCards()
                studyWork.ensureCurrent(sessionRequest)
                val sessionId = selectedRestore?.sessionId ?: UUID.randomUUID().toString()
                val recovered = selectedRestore?.let { session ->
                    StudySessionRecovery.recover(session, repository.sessionEvents(session))
                }
                val restoredSession = selectedRestore
                val startedIndex = recovered?.index ?: 0
                val startedSummary = recovered?.summary ?: StudySessionSummary()
                // Counts continue from the recovered event history instead of restarting at zero.
                sessionSummary = startedSummary
                val engineStartedAt = System.nanoTime()
                // The pool follows the first card's wordbook and falls back to the requested one
                // when there are no cards.
                val wordPool = repository.studyWordPool(cards.firstOrNull()?.word?.wordbookId ?: wordbookId)
                studyWork.ensureCurrent(sessionRequest)
                // Engine construction runs on the default dispatcher, off the main thread.
                val preparedEngine = withContext(Dispatchers.Default) {
                    StudyEngine(cards, wordPool, sessionId, startedIndex, restoredSession)
                }
                studyWork.ensureCurrent(sessionRequest)
                engine = preparedEngine
                DiagnosticLogStore.record(
                    "STUDY_QUESTION_PREPARED",
                    "pool=${wordPool.size} " +
                        "durationMs=${(System.nanoTime() - engineStartedAt) / 1_000_000L}",
                )
                // An empty or already finished session is not persisted, and the stored one is
                // cleared below.
                activeSession = if (cards.isEmpty() || recovered?.complete == true) {
                    null
                } else {
                    ActiveStudySession(
                        sessionId = sessionId,
                        source = source,
                        wordbookId = wordbookId,
                        targetDate = targetDate,
                        localDate = today,
                        index = engine?.index ?: 0,
                        cards = cards.map { ActiveStudySessionCard(it.word.wordId, it.type.name) },
                        answers = sessionSummary.answers,
                        correct = sessionSummary.correct,
                        wrong = sessionSummary.wrong,
                        newWords = sessionSummary.newWords,
                        reviews = sessionSummary.reviews,
                        retries = sessionSummary.retries,
                        free = sessionSummary.free,
                        currentOptions = engine?.question()?.options.orEmpty(),
                    ).also { session ->
                        repository.saveActiveStudySession(session)
                    }
                }
                studyWork.ensureCurrent(sessionRequest)
                // Per-answer state from any earlier session must not carry into this one.
                currentCommit = null
                currentResolution = null
                currentAttempt = null
                currentAttemptRecorded = false
                if (activeSession == null) {
                    repository.clearActiveStudySession()
                }
                studyWork.ensureCurrent(sessionRequest)
                // A recovered session that is complete shows the summary even if the engine could
                // still produce a question.
                val question = if (recovered?.complete == true) null else engine?.question()
                if (question == null) {
                    responseTimer.clear()
                } else {
                    responseTimer.startQuestion()
                }
                _study.value = question?.let { nextQuestion ->
                    StudyUiState(
                        phase = initialStudyPhase(nextQuestion),
                        question = nextQuestion,
                        index = engine?.index ?: 0,
                        total = engine?.total ?: 0,
                        source = source,
                        summary = sessionSummary,
                    )
                } ?: StudyUiState(
                    phase = StudyPhase.SESSION_COMPLETE,
                    source = source,
                    summary = sessionSummary,
                )
                DiagnosticLogStore.record(
                    "STUDY_SESSION_START",
                    "source=$source total=${engine?.total ?: 0} restored=${restoredSession != null}",
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure from a superseded request leaves the newer request's state untouched.
                studyWork.ensureCurrent(sessionRequest)
                engine = null
                activeSession = null
                fail(error)
                sessionStartRequested = false
                _study.value = StudyUiState(source = source, error = error.message)
            }
        }
    }
}
