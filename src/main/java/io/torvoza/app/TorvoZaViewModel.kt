package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.cloud.CloudBackupApi
import io.torvoza.app.data.db.ArchivedWrongWord
import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.importer.ParsedWordbook
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.StatisticsSnapshot
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.AiChatHistoryStore
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.data.settings.BackupStatus
import io.torvoza.app.data.settings.BackupUsage
import io.torvoza.app.data.settings.CloudCredentialStore
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.companion.AiStudyCompanionApi
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyResponseTimer
import io.torvoza.app.domain.study.StudySessionSummary
import io.torvoza.app.domain.study.StudySessionWork
import io.torvoza.app.update.UpdateChecker
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the manifest names any other Application class, so
     * this view model only works under TorvoZaApplication.
     */
    private val app = application as TorvoZaApplication
    private val repository: TorvoZaRepository = app.repository
    private val localAiCompanionApi: AiStudyCompanionApi = app.aiStudyCompanionApi
    private val aiCredentials: AiCredentialStore = app.aiCredentialStore
    private val aiChatHistory: AiChatHistoryStore = app.aiChatHistoryStore
    private val cloudCredentials: CloudCredentialStore = app.cloudCredentialStore
    private val cloudBackupApi: CloudBackupApi = app.cloudBackupApi
    /**
     * This is the credential store's own flow, not a copy, so status changes made there show here
     * with no extra wiring.
     */
    val backupStatus: StateFlow<BackupStatus> = cloudCredentials.status
    private val _backupUsage = MutableStateFlow(BackupUsage())
    val backupUsage: StateFlow<BackupUsage> = _backupUsage

    private var engine: StudyEngine? = null
    /**
     * Declared val, so one instance lives for the whole view model and starts with two empty
     * lists.
     */
    private val studyWork = StudySessionWork(emptyList(), emptyList())
    private var activeSession: ActiveStudySession? = null
    private var continuing = false
    private var currentAttempt: AnswerAttempt? = null
    private var currentAttemptRecorded = false
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    private var currentResolution: Deferred<Unit>? = null
    private var sessionStartRequested = false
    private var studyExiting = false
    private var pendingReminderEnable = false
    private var sessionSummary: StudySessionSummary? = null
    private val updateChecker: UpdateChecker = app.updateChecker
    private val responseTimer = StudyResponseTimer()
    private var currentResponseTimeMs: Long? = null
    private var pendingBackupRaw: String? = null
    private var pendingLegacyBackupRaw: String? = null

    private val _study = MutableStateFlow<StudyUiState>(StudyUiState.Start(true))
    val study = _study.asStateFlow()
    private val _settings = MutableStateFlow(TorvoZaSettings())
    val settings = _settings.asStateFlow()
    private val _today = MutableStateFlow(StudyCounts())
    val today = _today.asStateFlow()
    private val _week = MutableStateFlow(StudyCounts())
    val week = _week.asStateFlow()
    private val _month = MutableStateFlow(StatisticsSnapshot())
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

    private val _statisticsToday = MutableStateFlow(StudyCounts())
    val statisticsToday = _statisticsToday.asStateFlow()
    private val _statisticsWeek = MutableStateFlow(StudyCounts())
    val statisticsWeek = _statisticsWeek.asStateFlow()
    private val _statisticsMonth = MutableStateFlow(StatisticsSnapshot())
    val statisticsMonth = _statisticsMonth.asStateFlow()
    private val _wordbooks = MutableStateFlow<List<WordbookSummary>>(emptyList())
    val wordbooks = _wordbooks.asStateFlow()
    private val wordSearchQuery = MutableStateFlow("")
    /**
     * The search waits for 180 ms without typing before querying, and mapLatest cancels a search
     * still running when a newer query arrives, so an older result never replaces a newer one.
     * WhileSubscribed(5_000) keeps the search alive for 5 seconds after the last collector leaves,
     * so a brief loss of collectors does not restart it. Until the first query finishes,
     * collectors see an empty WordSearchUiState.
     */
    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    private val wordSearchResults = wordSearchQuery
        .debounce(180)
        .mapLatest { query -> WordSearchUiState(query = query, results = repository.searchWords(query)) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = WordSearchUiState()
        )
    private val _eventCount = MutableStateFlow(0)
    val eventCount = _eventCount.asStateFlow()
    private val _importPreview = MutableStateFlow<ParsedWordbook?>(null)
    val importPreview = _importPreview.asStateFlow()
    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()
    /**
     * aiCompanionStatus() runs while the object is still being built, so it may only use
     * properties declared above this line. Anything declared below is still unset at this point.
     */
    private val _aiCompanion = MutableStateFlow(AiCompanionUiState(status = aiCompanionStatus()))
    /**
     * The crash notice is read once, when the view model is created, and keeps that value unless
     * this flow is changed later.
     */
    private val _previousCrash = MutableStateFlow(app.consumeCrashReportNotice())
    val previousCrash = _previousCrash.asStateFlow()
    /**
     * This is declared after _previousCrash, but it still exposes the _aiCompanion flow built
     * above.
     */
    val aiCompanion = _aiCompanion.asStateFlow()
    private val _update = MutableStateFlow(UpdateUiState())
    val update = _update.asStateFlow()
    private val _cloudBackup = MutableStateFlow(CloudBackupUiState())
    val cloudBackup = _cloudBackup.asStateFlow()
    private val _aiTutor = MutableStateFlow(AiTutorUiState())
    val aiTutor = _aiTutor.asStateFlow()
    private val _aiTutorHistory = MutableStateFlow<List<AiTutorHistoryItem>>(emptyList())
    val aiTutorHistory = _aiTutorHistory.asStateFlow()
    private val _aiHasApiKey = MutableStateFlow(false)
    val aiHasApiKey = _aiHasApiKey.asStateFlow()
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)
    val backupPreview = _backupPreview.asStateFlow()
    private val _legacyBackupPreview = MutableStateFlow<LegacyBackupPreview?>(null)
    val legacyBackupPreview = _legacyBackupPreview.asStateFlow()

}
