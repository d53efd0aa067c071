package io.torvoza.app

import android.app.Application
import android.os.SystemClock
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
import io.torvoza.app.data.settings.BackupStatus
import io.torvoza.app.data.settings.BackupUsage
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.companion.AiStudyCompanionApi
import io.torvoza.app.domain.companion.LocalAiStudyCompanionApi
import io.torvoza.app.domain.study.StudyResponseTimer
import io.torvoza.app.domain.study.StudySessionSummary
import io.torvoza.app.domain.study.StudySessionWork
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Holds all screen state as StateFlows; private mutable flows are written only here and exposed
 * read-only.
 */
class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the manifest declares TorvoZaApplication as the
     * application class.
     */
    private val app = application as TorvoZaApplication
    private val repository = app.container.repository
    private val localAiCompanionApi: AiStudyCompanionApi = LocalAiStudyCompanionApi()

    private val aiCredentials = app.container.aiCredentials
    private val aiChatHistory = app.container.aiChatHistory
    private val cloudCredentials = app.container.cloudCredentials
    private val cloudBackupApi = app.container.cloudBackupApi
    /**
     * WhileSubscribed(5000) keeps the upstream alive for 5 seconds after the last collector
     * leaves, so a quick resubscribe such as a rotation does not restart it.
     */
    val backupStatus = repository.backupStatus
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            BackupStatus(),
        )
    private val _backupUsage = MutableStateFlow(BackupUsage())
    val backupUsage = _backupUsage.asStateFlow()
    /**
     * Bound to viewModelScope, so its pending work is cancelled when this ViewModel is cleared.
     */
    private val studyWork = StudySessionWork(viewModelScope)
    private val updateChecker = app.container.updateChecker
    /**
     * elapsedRealtime is monotonic, so response times are not skewed by wall-clock changes.
     */
    private val responseTimer = StudyResponseTimer { SystemClock.elapsedRealtime() }
    private var sessionSummary = StudySessionSummary()
    private val _study = MutableStateFlow(StudyUiState())
    val study = _study.asStateFlow()
    private val _settings = MutableStateFlow(TorvoZaSettings())
    val settings = _settings.asStateFlow()

    /**
     * Counts stay at zero until refresh loads real values.
     */
    private val _today = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val today = _today.asStateFlow()
    private val _week = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val week = _week.asStateFlow()
    private val _month = MutableStateFlow(StatisticsSnapshot(StudyCounts(0, 0, 0, 0), emptyList()))
    val month = _month.asStateFlow()
    private val _wrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    val wrongWords = _wrongWords.asStateFlow()
    private val _allWrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    val allWrongWords = _allWrongWords.asStateFlow()
    private val _archivedWrongWords = MutableStateFlow<List<ArchivedWrongWord>>(emptyList())
    val archivedWrongWords = _archivedWrongWords.asStateFlow()
    private val _archivedLearningWords = MutableStateFlow<List<LearningFlaggedWord>>(emptyList())
    val archivedLearningWords = _archivedLearningWords.asStateFlow()
    private val _uncertainLearningWords = MutableStateFlow<List<LearningFlaggedWord>>(emptyList())
    val uncertainLearningWords = _uncertainLearningWords.asStateFlow()
    private val _statisticsToday = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val statisticsToday = _statisticsToday.asStateFlow()
    private val _statisticsWeek = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val statisticsWeek = _statisticsWeek.asStateFlow()
    private val _statisticsMonth = MutableStateFlow(StatisticsSnapshot(StudyCounts(0, 0, 0, 0), emptyList()))
    val statisticsMonth = _statisticsMonth.asStateFlow()
    private val _wordbooks = MutableStateFlow<List<WordbookSummary>>(emptyList())
    val wordbooks = _wordbooks.asStateFlow()
    private val wordSearchQuery = MutableStateFlow("")
    /**
     * flatMapLatest cancels a search still running when the query changes, so results for an older
     * query never overwrite newer ones.
     */
    val wordSearchResults = wordSearchQuery
        .flatMapLatest { query ->
            flow {
                // The query is emitted first with no results, so a blank query shows an empty list
                // and a new query clears old hits while its search runs.
                emit(WordSearchUiState(query = query))
                if (query.isNotBlank()) {
                    emit(WordSearchUiState(query, repository.searchActiveWords(query)))
                }
            }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            WordSearchUiState(),
        )
    private val _eventCount = MutableStateFlow(0)
    val eventCount = _eventCount.asStateFlow()

    private val _importPreview = MutableStateFlow<ParsedWordbook?>(null)
    val importPreview = _importPreview.asStateFlow()
    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()
    private val _aiCompanion = MutableStateFlow(AiCompanionUiState())
    val aiCompanion = _aiCompanion.asStateFlow()
    private val _previousCrash = MutableStateFlow<String?>(null)
    val previousCrash = _previousCrash.asStateFlow()
    private val _update = MutableStateFlow(UpdateUiState())
    val update = _update.asStateFlow()
    private val _cloudBackup = MutableStateFlow(CloudBackupUiState())
    val cloudBackup = _cloudBackup.asStateFlow()
    private val _aiTutor = MutableStateFlow(AiTutorUiState())
    val aiTutor = _aiTutor.asStateFlow()
    private val _aiTutorHistory = MutableStateFlow<List<AiTutorHistoryItem>>(emptyList())
    val aiTutorHistory = _aiTutorHistory.asStateFlow()
    /**
     * Read once at construction; anything that saves or clears the key must update this flow
     * itself.
     */
    private val _aiHasApiKey = MutableStateFlow(aiCredentials.hasApiKey())
    val aiHasApiKey = _aiHasApiKey.asStateFlow()
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)
    val backupPreview = _backupPreview.asStateFlow()
    private val _legacyBackupPreview = MutableStateFlow<LegacyBackupPreview?>(null)
    val legacyBackupPreview = _legacyBackupPreview.asStateFlow()

    init {
        DiagnosticLogStore.record("RUNTIME_BUILD_IDENTITY", BuildIdentity.asLine())
        // Cloud state is filled only when a stored session exists; otherwise the default state
        // stays.
        cloudCredentials.session()?.let { session ->
            _cloudBackup.value = CloudBackupUiState(
                username = session.username,
                autoBackupEnabled = cloudCredentials.autoBackupEnabled(),
            )
        }
        restoreAiTutorHistory()
        // The crash report is read on the IO dispatcher to keep disk work off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            DiagnosticLogStore.consumeCrashReport()?.let { report ->
                _previousCrash.value = report
            }
        }
        viewModelScope.launch {
            // Order matters: seed data exists before backup status, reminders and the first
            // refresh read it. Any failure skips the remaining steps and is reported through fail.
            try {
                repository.ensureSeed()
                val firstInstallAt = getApplication<Application>().packageManager
                    .getPackageInfo(getApplication<Application>().packageName, 0)
                    .firstInstallTime
                // Some devices report a first install time of 0, so fall back to the current time
                // rather than recording the epoch as the backup baseline.
                repository.initializeBackupStatus(firstInstallAt.takeIf { it > 0L } ?: System.currentTimeMillis())
                val current = repository.currentSettings()
                initializeReminderOnStart(current)
                refresh()
            } catch (error: Exception) {
                fail(error)
            }
        }
        viewModelScope.launch {
            repository.unresolvedWrongFlow.collect { words ->
                _wrongWords.value = words
            }
        }
        viewModelScope.launch {
            repository.settingsFlow.collect { current ->
                _settings.value = current
            }
        }
        checkForUpdate(force = true, silent = true)
    }

}
