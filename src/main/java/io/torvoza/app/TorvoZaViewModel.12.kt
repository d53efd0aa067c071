package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyResponseTimer
import io.torvoza.app.domain.study.StudySessionSummary
import io.torvoza.app.domain.study.StudySessionWork
import io.torvoza.app.reminder.ReminderAvailability
import io.torvoza.app.reminder.ReminderNotifications
import io.torvoza.app.reminder.ReminderScheduler
import io.torvoza.app.reminder.parseReminderClockTime
import java.util.concurrent.CancellationException
import kotlin.time.measureTimedValue
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private var studyExiting = false
    private val repository: TorvoZaRepository
    private var engine: StudyEngine? = null
    private val studyWork: StudySessionWork
    private val responseTimer: StudyResponseTimer
    private var currentAttempt: AnswerAttempt? = null
    private var currentAttemptRecorded = false
    private var currentResponseTimeMs: Long? = null
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    private val _study: MutableStateFlow<StudyUiState>
    private var continuing = false
    private var sessionStartRequested = false
    private var sessionSummary = StudySessionSummary()
    private var pendingReminderEnable = false
    private var currentResolution: Deferred<Unit>? = null
    private fun advanceCurrentAnswer(
        state: StudyUiState,
        awaitResolution: Boolean,
        failureState: StudyUiState,
        eventName: String,
        minimumVisibleMs: Long,
    ) {
        // Without a work session or an engine there is nothing to advance, so the call does
        // nothing.
        val sessionId = studyWork.sessionId ?: return
        val engineSessionId = engine?.sessionId ?: return
        // The continuing flag lets only one advance run at a time, and no advance starts during
        // exit. It is cleared only once the next question is shown or the advance fails.
        if (continuing || studyExiting) return
        continuing = true
        val question = state.question
        val answer = question?.word?.let {
            StudyAnswerBanner(it.spelling, it.meaning)
        }
        DiagnosticLogStore.record(
            eventName,
            "attemptId=${currentAttempt?.attemptId ?: "none"} " +
                "minimumVisibleMs=$minimumVisibleMs",
        )
        // With no minimum display time the loading phase shows at once. Otherwise the current
        // state stays until the wait below decides whether to show the answer banner.
        if (minimumVisibleMs == 0L) {
            _study.value = state.copy(phase = StudyPhase.LOADING_NEXT, message = null)
        }
        studyWork.launch(sessionId) {
            try {
                val elapsed = measureTimedValue {
                    if (currentCommit != null) awaitCurrentCommit()
                    if (awaitResolution && currentResolution != null) awaitCurrentResolution()
                }
                // The pending commit and resolution count toward the minimum display time. With
                // minimumVisibleMs 1500 and 400 ms spent waiting, the banner stays 1100 ms more.
                // If waiting took longer, no banner is shown and the delay is zero.
                val remaining = minimumVisibleMs - elapsed.duration.inWholeMilliseconds
                if (remaining > 0) _study.value = state.copy(answer = answer)
                delay(remaining.coerceAtLeast(0L))
                recordCompletedAttempt()
                refreshProgressNow()
                // Only advance the engine that started this answer.
                val study = engine?.takeIf { it.sessionId == engineSessionId } ?: return@launch
                // Work cancelled during the steps above must not overwrite state that exit has
                // already cleared.
                if (!currentCoroutineContext().isActive) {
                    return@launch
                }
                val nextQuestion = study.question()
                // A null question means the engine has nothing left, so the session is complete.
                val nextPhase = nextQuestion?.let(::initialStudyPhase) ?: StudyPhase.SESSION_COMPLETE
                currentAttempt = null
                _study.value = _study.value.copy(
                    phase = nextPhase,
                    question = nextQuestion,
                    answer = null,
                    message = null,
                )
                continuing = false
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure that arrives after cancellation is ignored rather than shown.
                if (!currentCoroutineContext().isActive) return@launch
                continuing = false
                _study.value = failureState
                fail(error)
            }
        }
    }

    suspend fun finishStudyExit(): Boolean {
        // A second exit request while one is running returns false at once.
        if (studyExiting) return false
        studyExiting = true
        return try {
            // Queued work is stopped first so no advance runs during teardown. The pending commit
            // and resolution are then awaited so the last answer is recorded before memory is
            // cleared.
            studyWork.cancelAndJoin()
            if (currentCommit != null) awaitCurrentCommit()
            if (currentResolution != null) awaitCurrentResolution()
            recordCompletedAttempt()
            // Clear the stored active session before releasing study memory.
            repository.clearActiveStudySession()
            refreshProgressNow()
            clearStudyMemory()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure the work session is restarted and the flags reset, so the user stays in
            // the session and can keep studying or try exiting again.
            studyWork.begin()
            continuing = false
            sessionStartRequested = false
            val current = engine?.question()
            // Retry until the update applies to the latest snapshot.
            do {
                val snapshot = _study.value
                val phase = current?.let(::initialStudyPhase)
                    ?: StudyPhase.SESSION_COMPLETE
                val message = error.message ?: "保存失败"
            } while (!_study.compareAndSet(snapshot, snapshot.copy(
                    phase = phase,
                    question = current,
                    answer = null,
                    message = message,
                )))
            fail(error)
            false
        } finally {
            // Reset in every outcome so exit can be requested again.
            studyExiting = false
        }
    }

    /**
     * Returns all per-session fields to their defaults so the next session starts with no leftover
     * attempt, timer or summary.
     */
    private fun clearStudyMemory() {
        engine = null
        currentAttempt = null
        currentCommit = null
        currentResolution = null
        currentAttemptRecorded = false
        currentResponseTimeMs = null
        responseTimer.clear()
        continuing = false
        sessionStartRequested = false
        activeSession = null
        sessionSummary = StudySessionSummary()
        _study.value = StudyUiState()
    }

    private val _notice: MutableStateFlow<String>
    private var activeSession: ActiveStudySession? = null

    val settings: StateFlow<TorvoZaSettings>

    /**
     * An unparseable time does nothing. When notifications are unavailable, any existing schedule
     * is cancelled and the preference is left unchanged.
     */
    fun enableReminder(time: String = settings.value.reminderTime) {
        viewModelScope.launch {
            val parsed = parseReminderClockTime(time) ?: return@launch
            val context = getApplication<Application>()
            if (ReminderNotifications.availability(context) !=
                ReminderAvailability.AVAILABLE
            ) {
                ReminderScheduler.cancel(context)
                return@launch
            }
            repository.setReminder(true, parsed.normalized)
            ReminderScheduler.schedule(context, parsed.hour, parsed.minute)
        }
    }

    fun requestReminderEnable() {
        pendingReminderEnable = true
    }

    /**
     * The pending flag is consumed by a single result. A result with no prior request does
     * nothing.
     */
    fun onNotificationPermissionResult(granted: Boolean) {
        if (pendingReminderEnable && granted) enableReminder()
        if (pendingReminderEnable && !granted) {
            // Keep the reminder preference enabled until permission is granted.
            viewModelScope.launch {
                val currentSettings = settings.value
                repository.setReminder(true, currentSettings.reminderTime)
            }
            _notice.value = REMINDER_PERMISSION_ERROR
            DiagnosticLogStore.record("REMINDER_ENABLE_DENIED", "permission")
        }
        pendingReminderEnable = false
    }

    fun disableReminder() {
        viewModelScope.launch {
            repository.setReminder(false, settings.value.reminderTime)
            ReminderScheduler.cancel(getApplication())
        }
    }

    /**
     * Only acts while the preference is enabled. When notifications are unavailable, the schedule
     * is cancelled but the preference is kept, so a later call can reschedule.
     */
    fun reconcileReminderAvailability() {
        if (!settings.value.reminderEnabled) return
        val availability = ReminderNotifications.availability(getApplication())
        if (availability != ReminderAvailability.AVAILABLE) {
            ReminderScheduler.cancel(getApplication())
            DiagnosticLogStore.record(
                "REMINDER_PENDING_UNAVAILABLE",
                availability.name,
            )
            return
        }
        parseReminderClockTime(settings.value.reminderTime)?.let { time ->
            ReminderScheduler.schedule(getApplication(), time.hour, time.minute)
        }
    }

    /**
     * Unlike reconcileReminderAvailability, an unavailable state here is only logged and no
     * schedule is cancelled.
     */
    private fun initializeReminderOnStart(current: TorvoZaSettings) {
        if (!current.reminderEnabled) return
        val availability = ReminderNotifications.availability(getApplication())
        val time = parseReminderClockTime(current.reminderTime) ?: return
        if (availability == ReminderAvailability.AVAILABLE) {
            ReminderScheduler.schedule(getApplication(), time.hour, time.minute)
        } else {
            DiagnosticLogStore.record(
                "REMINDER_DEFAULT_PENDING",
                "time=${time.normalized} availability=${availability.name}",
            )
        }
    }

    fun setAutoplay(value: Boolean) {
        viewModelScope.launch {
            repository.setAutoplay(value)
        }
    }

    private companion object {
        const val REMINDER_PERMISSION_ERROR =
            "\u5df2\u4fdd\u7559\u6bcf\u65e5 20:00 \u63d0\u9192\u504f\u597d\uff1b\u6388\u4e88\u901a\u77e5\u6743\u9650\u540e\u751f\u6548"
    }
}
