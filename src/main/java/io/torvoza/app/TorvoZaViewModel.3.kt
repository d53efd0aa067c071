package io.torvoza.app

import android.app.Application
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.db.ArchivedWrongWord
import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.importer.ParsedWordbook
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.repository.StatisticsSnapshot
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.BackupStatus
import io.torvoza.app.data.settings.BackupUsage
import io.torvoza.app.data.settings.TorvoZaSettings
import java.time.LocalDate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

enum class AppDisplayMode {
    ZEN,
    ADVANCED,
}

data class AppUiSettings(
    val initialized: Boolean = false,
    val displayMode: AppDisplayMode = AppDisplayMode.ADVANCED,
)

internal data class AppActiveStudySettingsSource(
    val chineseMeaningVisibility: BatchChineseMeaningVisibility,
    val trainingBatchSize: Int,
)

@OptIn(ExperimentalCoroutinesApi::class)
class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = TorvoZaRepository(application)

    /**
     * Eagerly starts collecting when the ViewModel is created and keeps collecting with no
     * subscribers, so the latest status is already held when a screen reads it.
     */
    val backupStatus = repository.backupStatus.stateIn(viewModelScope, SharingStarted.Eagerly, BackupStatus("", ""))
    val backupUsage = repository.backupUsage.stateIn(viewModelScope, SharingStarted.Eagerly, BackupUsage(0, 0))

    private val manualRefresh = MutableStateFlow(0)
    /**
     * Set once when the ViewModel is created, so sessions are computed against that day until a
     * new date is written here.
     */
    private val appActiveDay = MutableStateFlow(LocalDate.now())

    /**
     * The second and third values are ignored; a new generateSession emission or a bump of
     * manualRefresh only serves to recompute the session.
     */
    val study = combine(
        repository.settings,
        repository.generateSession,
        manualRefresh,
        appActiveDay,
    ) { settings, _, _, todayLocalDate ->
        val session = computeCurrentStudySession(settings, todayLocalDate)
        when (session) {
            is SessionComputeResult.Ready -> StudyUiState(
                items = session.items.map { it.toStudyCard(isStarred = repository.isLearningStarred(it.word.id)) },
                loading = false,
                settings = settings,
            )

            // Loading and Empty both leave items at the StudyUiState default; only loading tells
            // them apart.
            SessionComputeResult.Loading -> StudyUiState(loading = true, settings = settings)
            SessionComputeResult.Empty -> StudyUiState(loading = false, settings = settings)
        }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        StudyUiState(loading = true, settings = TorvoZaSettings()),
    )

    private val defaultTorvoZaSettings = TorvoZaSettings()
    /**
     * Shared eagerly so the settings combine below reuses one upstream collection.
     */
    private val appUiSettings = repository.appUiSettings.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        AppUiSettings(),
    )
    val settings = combine(
        repository.settings,
        appUiSettings,
    ) { storedSettings, uiSettings ->
        storedSettings.resolveWithUiSettings(uiSettings)
    }.map {
        // Until the active study settings source is marked initialized, every emission is passed
        // through withActiveStudySettingsSource; afterwards values pass through unchanged.
        if (!activeStudySettingsSourceInitialized) {
            it.withActiveStudySettingsSource()
        } else {
            it
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), defaultTorvoZaSettings)
    val today = repository.today.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StudyCounts(0, 0, 0, 0, 0))
    val week = repository.week.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StudyCounts(0, 0, 0, 0, 0))
    val month = repository.month.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StatisticsSnapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
    val wrongWords = repository.wrongWords.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val allWrongWords = repository.allWrongWords.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val archivedWrongWords = repository.archivedWrongWords.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val archivedLearningWords = repository.archivedLearningWords.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val uncertainLearningWords = repository.uncertainLearningWords.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val statisticsToday = repository.today.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StudyCounts(0, 0, 0, 0, 0))
    val statisticsWeek = repository.week.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StudyCounts(0, 0, 0, 0, 0))
    val statisticsMonth = repository.month.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StatisticsSnapshot(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
    val wordbooks = repository.wordbooks.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val wordSearchQuery = MutableStateFlow("")
    /**
     * Search waits 180 ms after the last keystroke, skips a settled query equal to the previous
     * one, and cancels the previous search through flatMapLatest.
     */
    val wordSearchResults = wordSearchQuery
        .debounce(180L)
        .distinctUntilChanged()
        .flatMapLatest { query ->
            if (query.isBlank()) {
                // A blank or whitespace-only query never reaches the repository and yields a state
                // with loading off.
                flowOf(WordSearchUiState(query = query, loading = false))
            } else {
                repository.searchWords(query).map { words ->
                    WordSearchUiState(query = query, words = words, loading = false)
                }.onStart {
                    // Shows loading for the new query until the repository's first result arrives,
                    // replacing the previous query's words.
                    emit(WordSearchUiState(query = query, loading = true))
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), WordSearchUiState())
    val eventCount = repository.eventCount.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    /**
     * The current value of the backing flow is taken as the initial value, so readers see it
     * before collection starts.
     */
    val importPreview = _importPreview.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), _importPreview.value)
    val notice = _notice.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), _notice.value)
    val previousCrash = _previousCrash.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), _previousCrash.value)
    val aiCompanion = aiCompanionFeature.uiState.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AiCompanionUiState())
    val update = updateFeature.update.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), UpdateUiState())
    val cloudBackup = cloudBackupFeature.cloudBackup.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CloudBackupUiState())
    val aiTutor = aiTutorFeature.aiTutor.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AiTutorUiState())
    val aiTutorHistory = aiTutorFeature.aiTutorHistory.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val aiHasApiKey = repository.aiHasApiKey.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val backupPreview = _backupPreview.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), _backupPreview.value)
    val legacyBackupPreview = _legacyBackupPreview.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), _legacyBackupPreview.value)

    suspend fun recordSuccessfulBackup(): Preferences = repository.recordSuccessfulBackup()
    fun dismissExportReminder() { viewModelScope.launch { repository.dismissExportReminder() } }
    fun setWordSearchQuery(query: String) { wordSearchQuery.value = query }
}
data class StudyCard(
    val word: WordEntity,
    val stage: LearningStage,
    val reviewMode: StudyMode?,
    val autoPlayKey: Int = 0,
    val sourceLabel: String,
    val isStarred: Boolean = false,
)

/**
 * The result of computing the current study session, which the study flow maps to a StudyUiState.
 */
private sealed interface SessionComputeResult {
    data object Loading : SessionComputeResult
    data class Ready(val items: List<DueReviewItem>) : SessionComputeResult
    data object Empty : SessionComputeResult
}
