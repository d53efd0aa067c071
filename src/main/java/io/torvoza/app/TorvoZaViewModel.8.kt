package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyQuestion
import java.time.LocalDate
import kotlinx.coroutines.flow.StateFlow

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: TorvoZaRepository
    private lateinit var settings: StateFlow<TorvoZaSettings>
    private var engine: StudyEngine? = null
    private var sessionStartRequested: Boolean = false
    private var studyExiting: Boolean = false

    fun startWrongDateStudy(
        date: String,
        wordbookId: String,
    ) {
        // The date must be ISO yyyy-MM-dd text for LocalDate.parse, and every unresolved wrong
        // word of that day is queued as a RETRY candidate.
        startStudySession("wrong", date, wordbookId) {
            repository
                .unresolvedWrongWordsForDate(
                    wordbookId,
                    LocalDate.parse(date),
                ).map { StudyCandidate(it, StudyCandidateType.RETRY) }
        }
    }

    fun startRoute(
        source: String,
        date: String?,
        wordbookId: String?,
    ) {
        // An open engine, a pending start request or an exit in progress each make this a no-op,
        // so repeated route calls never start a second session.
        if (engine != null) return
        if (sessionStartRequested || studyExiting) return
        // Unrecognised sources fall through to the plain study start.
        when (source) {
            "wrong" ->
                if (!date.isNullOrBlank()) {
                    // A null wordbook id falls back to the wordbook currently held in settings, as
                    // in every branch here.
                    startWrongDateStudy(date, wordbookId ?: settings.value.wordbookId)
                } else {
                    startWrongStudy(wordbookId ?: settings.value.wordbookId)
                }
            "home-review" -> startHomeReviewStudy(wordbookId ?: settings.value.wordbookId)
            "home-new" -> startHomeNewStudy(wordbookId ?: settings.value.wordbookId)
            "free" -> startFreeStudy(wordbookId ?: settings.value.wordbookId)
            "uncertain" -> startUncertainStudy(wordbookId ?: settings.value.wordbookId)
            "statistics" -> {
                // A statistics route with no date starts nothing.
                if (!date.isNullOrBlank()) startDateStudy(date, wordbookId ?: settings.value.wordbookId)
            }
            "low-energy" -> startLowEnergyStudy(wordbookId ?: settings.value.wordbookId)
            "wordbooks" -> startWordbookStudy(wordbookId ?: settings.value.wordbookId)
            else -> startStudy()
        }
    }

    // Uncertain words open with a spelling correction step instead of the plain question.
    private fun initialStudyPhase(question: StudyQuestion): StudyPhase =
        if (question.candidateType == StudyCandidateType.UNCERTAIN) StudyPhase.SPELLING_CORRECTION else StudyPhase.QUESTION
}
