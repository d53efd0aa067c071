package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyPhase
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private var studyExiting = false
    private val repository: TorvoZaRepository
    private val _study: MutableStateFlow<StudyUiState>
    val settings: StateFlow<TorvoZaSettings>

    fun startHomeReviewStudy(wordbookId: String) {
        // Loads the whole daily mix using both targets, then keeps only RETRY and REVIEW cards, so
        // the new-card quota is fetched and thrown away.
        startStudySession("home-review", wordbookId = wordbookId, loadCards = {
            repository.dailyStudyCandidates(
                wordbookId,
                reviewTarget = settings.value.dailyReviewTarget,
                newTarget = settings.value.dailyNewTarget
            ).filter { candidate ->
                candidate.type == StudyCandidateType.RETRY || candidate.type == StudyCandidateType.REVIEW
            }
        })
    }

    fun startHomeNewStudy(wordbookId: String = settings.value.wordbookId) {
        // Same daily query as home review, but keeps only NEW cards, so both home entries draw
        // from one shared daily selection.
        startStudySession("home-new", wordbookId = wordbookId, loadCards = {
            repository.dailyStudyCandidates(
                wordbookId,
                reviewTarget = settings.value.dailyReviewTarget,
                newTarget = settings.value.dailyNewTarget
            ).filter { it.type == StudyCandidateType.NEW }
        })
    }

    // Continues with low-energy study only after a completed session, once the exit has finished.
    fun continueLowEnergyStudy(wordbookId: String = settings.value.wordbookId) {
        // The studyExiting check stops a second tap from launching a second exit while one is
        // still running.
        if (!studyExiting && _study.value.phase == StudyPhase.SESSION_COMPLETE) {
            viewModelScope.launch {
                // When finishStudyExit returns false, no new session starts.
                if (finishStudyExit()) {
                    startLowEnergyStudy(wordbookId)
                }
            }
        }
    }

    fun startLowEnergyStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession("low-energy", wordbookId = wordbookId, loadCards = {
            repository.lowEnergyCandidates(wordbookId)
        })
    }

    fun startWrongStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession("wrong", wordbookId = wordbookId, loadCards = {
            repository.wrongStudyWords(wordbookId, 100).map { StudyCandidate(it, StudyCandidateType.RETRY) }
        })
    }

    fun startUncertainStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession("uncertain", wordbookId = wordbookId, loadCards = {
            repository.uncertainStudyCandidates(wordbookId)
        })
    }

    fun startWordbookStudy(wordbookId: String) {
        startStudySession("wordbooks", wordbookId = wordbookId, loadCards = {
            repository.dailyStudyCandidates(
                wordbookId,
                reviewTarget = settings.value.dailyReviewTarget,
                newTarget = settings.value.dailyNewTarget
            )
        })
    }

    fun startFreeStudy(wordbookId: String) {
        startStudySession("free", wordbookId = wordbookId, loadCards = {
            repository.freeStudyCandidates(wordbookId)
        })
    }

    fun startDateStudy(date: String, wordbookId: String = settings.value.wordbookId) {
        startStudySession("statistics", date, wordbookId) {
            // LocalDate.parse accepts only ISO dates such as "2024-03-15". Any other format throws
            // DateTimeParseException when the cards load, not when this method is called.
            repository.wrongWordsForEventDate(wordbookId, LocalDate.parse(date))
                .map { StudyCandidate(it, StudyCandidateType.RETRY) }
        }
    }
}
