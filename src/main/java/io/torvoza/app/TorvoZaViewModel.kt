/*
 * Connects the app's screens to the repository and to platform services. It publishes each piece
 * of screen data as a read-only StateFlow, and fills or changes those flows from coroutines in
 * viewModelScope. A study session runs in a fixed order. startStudySession restores or loads the
 * cards, builds a StudyEngine and saves an ActiveStudySession. Each answer starts a background
 * commit through beginCommit, and advanceCurrentAnswer waits for that commit, folds the result
 * into the summary, then shows the next question or the completed state. StudySessionWork ties
 * study coroutines to a request id, and work checks that id again after each suspending call.
 * Cloud, AI, reminder, backup and wordbook actions share one shape: check a loading flag, launch
 * the work, then publish the result or send the error to fail or cloudFailure.
 */
package io.torvoza.app

import android.app.Application
import android.os.Build
import android.os.SystemClock
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.cloud.CloudBackupScheduler
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.cloud.CloudAuthResult
import io.torvoza.app.data.db.ArchivedWrongWord
import io.torvoza.app.data.db.LearningFlaggedWord
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordLearningFact
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.export.WrongBookExportCodec
import io.torvoza.app.data.importer.ParsedWordbook
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.ActiveStudySessionCard
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.StatisticsSnapshot
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.repository.WordbookExportData
import io.torvoza.app.data.settings.BackupStatus
import io.torvoza.app.data.settings.BackupUsage
import io.torvoza.app.data.settings.StoredAiChatMessage
import io.torvoza.app.data.settings.StoredAiChatSession
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.companion.AiCompanionRequest
import io.torvoza.app.domain.companion.AiConversationRequest
import io.torvoza.app.domain.companion.AiConversationTurn
import io.torvoza.app.domain.companion.AiDailyPlanRequest
import io.torvoza.app.domain.companion.AiLearningFlagContext
import io.torvoza.app.domain.companion.AiLearningProgressContext
import io.torvoza.app.domain.companion.AiProviderPresets
import io.torvoza.app.domain.companion.AiRemoteConfiguration
import io.torvoza.app.domain.companion.AiStudyCompanionApi
import io.torvoza.app.domain.companion.AiStudyCountsContext
import io.torvoza.app.domain.companion.AiWordExplanationRequest
import io.torvoza.app.domain.companion.AiWordLearningFactContext
import io.torvoza.app.domain.companion.AiWordbookProgressContext
import io.torvoza.app.domain.companion.AiWrongReviewRequest
import io.torvoza.app.domain.companion.AiWrongWordContext
import io.torvoza.app.domain.companion.LocalAiStudyCompanionApi
import io.torvoza.app.domain.companion.OpenAiCompatibleStudyCompanionApi
import io.torvoza.app.domain.study.RecallSignal
import io.torvoza.app.domain.study.RecallSignalPolicy
import io.torvoza.app.domain.study.StudyAnswerFlow
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyQuestion
import io.torvoza.app.domain.study.StudyRecallWord
import io.torvoza.app.domain.study.StudyResponseTimer
import io.torvoza.app.domain.study.StudySessionRecovery
import io.torvoza.app.domain.study.StudySessionSummary
import io.torvoza.app.domain.study.StudySessionWork
import io.torvoza.app.reminder.ReminderAvailability
import io.torvoza.app.reminder.ReminderNotifications
import io.torvoza.app.reminder.ReminderScheduler
import io.torvoza.app.reminder.parseReminderClockTime
import io.torvoza.app.update.UpdateCheckResult
import io.torvoza.app.widget.ProgressWidgetUpdater
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The plain var fields below are read and written from viewModelScope coroutines. Unless a
 * dispatcher is passed, these run on the main dispatcher, which is why updateCustomWord and
 * deleteCustomWord switch to Dispatchers.Main.immediate before they read engine and the start and
 * exit flags.
 */
class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the manifest declares TorvoZaApplication as the
     * application class.
     */
    private val app = application as TorvoZaApplication
    private val repository = app.container.repository
    /**
     * One local companion instance is kept for the life of the view model. A remote client, by
     * contrast, is built anew on every call to currentAiCompanionApi, so a saved configuration
     * takes effect on the next request.
     */
    private val localAiCompanionApi: AiStudyCompanionApi = LocalAiStudyCompanionApi()

    private val aiCredentials = app.container.aiCredentials
    private val aiChatHistory = app.container.aiChatHistory
    private val cloudCredentials = app.container.cloudCredentials
    private val cloudBackupApi = app.container.cloudBackupApi
    /**
     * Collection of the repository flow stops 5 seconds after the last subscriber leaves and
     * starts again on the next subscription. Until the first emission, readers see a default
     * BackupStatus().
     */
    val backupStatus = repository.backupStatus
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            BackupStatus(),
        )
    /**
     * Changed only by refresh and refreshProgressNow. It is not collected continuously, so it can
     * lag behind backups made elsewhere until the next refresh.
     */
    private val _backupUsage = MutableStateFlow(BackupUsage())
    val backupUsage = _backupUsage.asStateFlow()

    /**
     * Non-null from the moment a session has been prepared until clearStudyMemory runs, including
     * while SESSION_COMPLETE is showing. startRoute, startStudySession, updateCustomWord and
     * deleteCustomWord all refuse to act while it is set. This is why continueLowEnergyStudy has
     * to finish the exit before it can start a new session.
     */
    private var engine: StudyEngine? = null
    /**
     * begin() returns a new request id and sessionId holds the current one. Each study coroutine
     * is launched against an id and calls ensureCurrent after every suspending call, before it
     * writes state. This way work from an exited or replaced session does not overwrite the
     * screen.
     */
    private val studyWork = StudySessionWork(viewModelScope)
    /**
     * The persisted snapshot of the running session. It is null when the session has no cards or
     * recovery reports it as completed, and recordCompletedAttempt does nothing while it is null.
     * renderNextQuestionOrComplete replaces it with a copy that carries the new index and summary.
     */
    private var activeSession: ActiveStudySession? = null
    /**
     * Guards against advancing twice, for example from a double tap. advanceCurrentAnswer and
     * archiveCurrentWord set it. Their finally blocks clear it only while their request id is
     * still current. clearStudyMemory and a failed exit also reset it.
     */
    private var continuing = false
    private var currentAttempt: AnswerAttempt? = null
    /**
     * recordCompletedAttempt runs both on advance and in finishStudyExit. This flag keeps the same
     * attempt from being counted twice in sessionSummary.
     */
    private var currentAttemptRecorded = false
    /**
     * The pending database write of the current answer, created in beginCommit. awaitCurrentCommit
     * swaps it for a retry if the first write fails.
     */
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    /**
     * Set by continueWrongExplanation and submitSpelling. Each resolution awaits the commit that
     * existed when it was created, so waiting on it also waits for the answer to be saved.
     */
    private var currentResolution: Deferred<Unit>? = null
    /**
     * Set as soon as a start is requested and kept true for the whole session, so a second start
     * request during loading or study is ignored. It is reset only when a start fails, when an
     * exit fails, or in clearStudyMemory.
     */
    private var sessionStartRequested = false
    /**
     * True only while finishStudyExit runs. Every answer, spelling, archive and start entry point
     * returns early while it is set.
     */
    private var studyExiting = false
    private var pendingReminderEnable = false
    /**
     * Counts for the current session. recordCompletedAttempt rebuilds the answer counts from
     * stored events and carries the recall and timing counters forward from the previous value.
     */
    private var sessionSummary = StudySessionSummary()
    private val updateChecker = app.container.updateChecker
    /**
     * Uses elapsedRealtime, a monotonic clock, so response times are not affected when the user
     * changes the wall-clock time.
     */
    private val responseTimer = StudyResponseTimer { SystemClock.elapsedRealtime() }
    /**
     * The response time captured when the commit starts. recordCompletedAttempt counts it only
     * when the stored event confirms the attempt.
     */
    private var currentResponseTimeMs: Long? = null
    /**
     * The scope and month the statistics screen last asked for. refresh reuses them, and the
     * private refreshStatistics compares against them to drop results that arrive too late.
     */
    private var statisticsAllWordbooks = false
    private var statisticsShownMonth = YearMonth.now()
    /**
     * Raw backup text kept between a successful inspection and the user's confirmation. Only
     * confirmBackupRestore and cancelBackupRestore clear it.
     */
    private var pendingBackupRaw: String? = null
    /**
     * The same hold-until-confirm slot as pendingBackupRaw, used for the legacy import path.
     */
    private var pendingLegacyBackupRaw: String? = null

    private val _study = MutableStateFlow(StudyUiState())
    val study = _study.asStateFlow()
    private val _settings = MutableStateFlow(TorvoZaSettings())
    val settings = _settings.asStateFlow()

    /**
     * These zero counts only fill the flows until refresh finishes its first load from the
     * repository.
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
     * A query changed every 100 ms while typing "a", "ab", "abc" sends only "abc", once typing
     * pauses for 180 ms. distinctUntilChanged drops a repeat of the same query, and flatMapLatest
     * cancels the search flow of the previous query when a new one arrives.
     */
    @OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
    val wordSearchResults = wordSearchQuery
        .debounce(180L)
        .distinctUntilChanged()
        .flatMapLatest { query ->
            if (query.isBlank()) {
                // A blank or whitespace-only query never reaches the repository.
                flowOf(WordSearchUiState(query = query))
            } else {
                // Each non-blank query maps every emission of the repository flow into a fresh UI
                // state that carries the query it belongs to.
                repository.searchWords(query).map { matches ->
                    WordSearchUiState(query = query, matches = matches)
                }.catch { exception ->
                    if (exception is CancellationException) throw exception
                    // A search error is logged and written to the study state's lastError. The
                    // screen then gets an empty result that still carries the query, not a stale
                    // list. Cancellation is rethrown above so flatMapLatest can replace the inner
                    // flow.
                    fail(exception)
                    emit(WordSearchUiState(query = query))
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), WordSearchUiState())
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
     * Read synchronously at construction. saveAiConfiguration and clearAiApiKey update it later,
     * after they change the stored key.
     */
    private val _aiHasApiKey = MutableStateFlow(aiCredentials.hasApiKey())
    val aiHasApiKey = _aiHasApiKey.asStateFlow()
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)
    val backupPreview = _backupPreview.asStateFlow()
    private val _legacyBackupPreview = MutableStateFlow<LegacyBackupPreview?>(null)
    val legacyBackupPreview = _legacyBackupPreview.asStateFlow()

    init {
        // The order matters here. Cloud state and AI history are restored from local storage
        // first, with no network call, and only then are the crash report, the seed and the
        // refresh started.
        DiagnosticLogStore.record("RUNTIME_BUILD_IDENTITY", BuildIdentity.asLine())
        // A saved session fills in the username and auto-backup flag at once. The backup list
        // itself is loaded only when refreshCloudBackups is called.
        cloudCredentials.session()?.let { session ->
            _cloudBackup.value = CloudBackupUiState(
                username = session.username,
                autoBackupEnabled = cloudCredentials.autoBackupEnabled(),
            )
        }
        restoreAiTutorHistory()
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher. A report, if there is one, stays in previousCrash until
            // dismissPreviousCrash clears it.
            DiagnosticLogStore.consumeCrashReport()?.let { report ->
                _previousCrash.value = report
            }
        }
        viewModelScope.launch {
            try {
                // The seed must exist before the install time, settings and counts are read. If
                // any of these steps throws, the remaining ones are skipped and the error goes to
                // fail.
                repository.ensureSeed()
                val firstInstallAt = getApplication<Application>().packageManager
                    .getPackageInfo(getApplication<Application>().packageName, 0)
                    .firstInstallTime
                // A firstInstallTime of 0 or less is replaced with the current time. The backup
                // status therefore always starts from a positive timestamp.
                repository.initializeBackupStatus(firstInstallAt.takeIf { it > 0L } ?: System.currentTimeMillis())
                val current = repository.currentSettings()
                initializeReminderOnStart(current)
                refresh()
            } catch (error: Exception) {
                fail(error)
            }
        }
        // This collector and both refresh paths all write _wrongWords, and whichever write comes
        // last is what the screen shows.
        viewModelScope.launch {
            repository.unresolvedWrongFlow.collect { words ->
                _wrongWords.value = words
            }
        }
        viewModelScope.launch {
            // Keeps settings current for reads such as settings.value.wordbookId in the study
            // starters. Several setters also copy settings into the flow directly, so it updates
            // without waiting for this collector.
            repository.settingsFlow.collect { current ->
                _settings.value = current
            }
        }
        // force=true makes the checker check again rather than reuse an earlier result.
        // silent=true hides the "already current" and "failed" messages at startup, while an
        // available update still shows its message.
        checkForUpdate(force = true, silent = true)
    }

    /**
     * Returns the Preferences snapshot that the repository returns after recording the backup.
     */
    suspend fun recordSuccessfulBackup(): Preferences = repository.recordSuccessfulBackup()
    fun dismissExportReminder() { viewModelScope.launch { repository.dismissExportReminder() } }
    /**
     * Only sets the query. The debounced pipeline in wordSearchResults does the search.
     */
    fun setWordSearchQuery(query: String) { wordSearchQuery.value = query }

    /**
     * Reads everything one after another in a single coroutine. If one read throws, the flows
     * already written keep their new values and the rest keep their old ones. The home month
     * always uses YearMonth.now(), while the statistics screen keeps its own month.
     */
    fun refresh() {
        viewModelScope.launch {
            try {
                val settings = repository.currentSettings()
                _settings.value = settings
                val wordbookId = settings.wordbookId
                _today.value = repository.todayCounts(wordbookId)
                _week.value = repository.weekCounts(wordbookId)
                _month.value = repository.monthStatistics(wordbookId, YearMonth.now())
                _wrongWords.value = repository.unresolvedWrong(wordbookId)
                _allWrongWords.value = repository.allUnresolvedWrong()
                _archivedWrongWords.value = repository.allArchivedWrong()
                _wordbooks.value = repository.allWordbooks()
                _archivedLearningWords.value = repository.archivedLearningWords()
                _uncertainLearningWords.value = repository.uncertainLearningWords()
                _eventCount.value = repository.eventCount()
                _backupUsage.value = repository.backupUsage()
                // The statistics keep the scope and month the statistics screen last asked for.
                refreshStatistics(statisticsAllWordbooks, statisticsShownMonth)
                DiagnosticLogStore.record("HOME_READY", "events=${_eventCount.value}")
                // The widget is updated last, after the counts it shows have been reloaded.
                ProgressWidgetUpdater.updateAll(getApplication())
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    fun checkForUpdate(force: Boolean, silent: Boolean = false) {
        // checking is set synchronously before the launch, so a second call made before the first
        // returns is ignored.
        if (_update.value.checking) return
        _update.update { it.copy(checking = true, message = null) }
        viewModelScope.launch {
            // With the startup call (force=true, silent=true), a Current result produces message
            // null and no UPDATE_CURRENT log. A Failed result is always logged, but it shows a
            // message only when force is true and silent is false.
            when (val result = updateChecker.check(BuildIdentity.versionCode, BuildIdentity.applicationId, force)) {
                is UpdateCheckResult.Available -> {
                    _update.value = UpdateUiState(
                        checking = false,
                        available = result.info,
                        message = "发现 ${result.info.versionName}",
                    )
                    DiagnosticLogStore.record("UPDATE_AVAILABLE", "code=${result.info.versionCode}")
                }
                is UpdateCheckResult.Current -> {
                    _update.value = UpdateUiState(
                        checking = false,
                        message = if (force && !silent) "当前已是最新版本" else null,
                    )
                    if (force && !silent) DiagnosticLogStore.record("UPDATE_CURRENT", "code=${BuildIdentity.versionCode}")
                }
                is UpdateCheckResult.Failed -> {
                    _update.value = UpdateUiState(
                        checking = false,
                        message = if (force && !silent) "检查失败：${result.message}" else null,
                    )
                    DiagnosticLogStore.record("UPDATE_CHECK_FAILED", result.message)
                }
            }
        }
    }

    fun clearAvailableUpdate() {
        // Clears only the offered update. The checking flag and any message stay as they are.
        _update.update { it.copy(available = null) }
    }

    fun cloudLogin(username: String, password: String) {
        // Blank fields or a request already in flight make the call a no-op. loading is set
        // synchronously so that a second tap before the coroutine starts is rejected.
        if (username.isBlank() || password.isBlank() || _cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching { cloudBackupApi.login(username, password) }
                .onSuccess { completeCloudAuth(it, "登录成功") }
                .onFailure { cloudFailure(it, "登录失败") }
        }
    }

    fun cloudRegister(username: String, password: String, inviteCode: String) {
        if (username.isBlank() || password.isBlank() || inviteCode.isBlank() || _cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching { cloudBackupApi.register(username, password, inviteCode) }
                .onSuccess { completeCloudAuth(it, "注册成功") }
                .onFailure { cloudFailure(it, "注册失败") }
        }
    }

    private fun completeCloudAuth(result: CloudAuthResult, message: String) {
        // The session is saved before the state is replaced. refreshCloudBackups, called at the
        // end, reads it back from cloudCredentials, and the new state has loading false, so that
        // refresh is not skipped.
        cloudCredentials.saveSession(result.session)
        CloudBackupScheduler.ensureScheduled(getApplication())
        _cloudBackup.value = CloudBackupUiState(
            username = result.session.username,
            account = result.account,
            autoBackupEnabled = cloudCredentials.autoBackupEnabled(),
            message = message,
        )
        DiagnosticLogStore.record("CLOUD_AUTH", "username=${result.session.username}")
        refreshCloudBackups()
    }

    fun refreshCloudBackups() {
        // Without a stored session the state is reset to logged out, keeping only the auto-backup
        // flag. With one, the call is skipped while another cloud request is loading.
        val session = cloudCredentials.session()
        if (session == null) {
            _cloudBackup.value = CloudBackupUiState(autoBackupEnabled = cloudCredentials.autoBackupEnabled())
            return
        }
        if (_cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, username = session.username, autoBackupEnabled = cloudCredentials.autoBackupEnabled(), error = null, message = null)
        viewModelScope.launch {
            // On success the whole state is replaced, which clears loading, error and any message.
            runCatching { cloudBackupApi.listBackups(session.token) }
                .onSuccess { result ->
                    _cloudBackup.value = CloudBackupUiState(
                        username = session.username,
                        account = result.account,
                        backups = result.backups,
                        autoBackupEnabled = cloudCredentials.autoBackupEnabled(),
                    )
                }
                .onFailure { cloudFailure(it, "读取云备份失败") }
        }
    }

    fun uploadCloudBackup() {
        val session = cloudCredentials.session() ?: return
        if (_cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                // A local backup is created first, then uploaded with the app version and a device
                // label. With an empty model the label is just the manufacturer, and trim removes
                // the trailing space.
                val backup = repository.createBackup()
                cloudBackupApi.uploadBackup(
                    session.token,
                    backup,
                    BuildIdentity.versionName,
                    "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                )
            }.onSuccess { result ->
                DiagnosticLogStore.record("CLOUD_BACKUP_UPLOAD", "created=${result.created} bytes=${result.backup.sizeBytes}")
                _cloudBackup.value = _cloudBackup.value.copy(
                    loading = false,
                    message = if (result.created) "云备份完成" else "相同备份已存在",
                )
                refreshCloudBackups()
            }.onFailure {
                cloudFailure(it, "云备份失败")
            }
        }
    }

    fun prepareCloudBackupRestore(id: String) {
        val session = cloudCredentials.session() ?: return
        if (_cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                // The downloaded text goes through the same inspection as a local file. It is
                // stored as pending only when inspection succeeds, so confirmBackupRestore
                // restores only text that produced a preview.
                cloudBackupApi.downloadBackup(session.token, id)
            }.onSuccess { raw ->
                try {
                    val preview = repository.inspectBackup(raw)
                    pendingBackupRaw = raw
                    _backupPreview.value = preview
                    _cloudBackup.value = _cloudBackup.value.copy(loading = false)
                } catch (e: Exception) {
                    // A download that succeeds but cannot be inspected is reported as an invalid
                    // cloud backup, not as a download error.
                    cloudFailure(e, "云端备份无效")
                }
            }.onFailure {
                cloudFailure(it, "下载备份失败")
            }
        }
    }

    fun deleteCloudBackup(id: String) {
        val session = cloudCredentials.session() ?: return
        if (_cloudBackup.value.loading) return
        _cloudBackup.value = _cloudBackup.value.copy(loading = true, error = null, message = null)
        viewModelScope.launch {
            runCatching {
                // After a delete the list is loaded again. loading is set to false first so the
                // refresh is not skipped.
                cloudBackupApi.deleteBackup(session.token, id)
            }.onSuccess {
                _cloudBackup.value = _cloudBackup.value.copy(loading = false, message = "云端备份已删除")
                refreshCloudBackups()
            }.onFailure {
                cloudFailure(it, "删除失败")
            }
        }
    }

    fun setCloudAutoBackup(enabled: Boolean) {
        // The flag is stored and the scheduler is started or cancelled even when no session
        // exists.
        cloudCredentials.setAutoBackupEnabled(enabled)
        _cloudBackup.value = _cloudBackup.value.copy(autoBackupEnabled = enabled)
        if (enabled) {
            CloudBackupScheduler.ensureScheduled(getApplication())
        } else {
            CloudBackupScheduler.cancel(getApplication())
        }
    }

    fun cloudLogout() {
        // The session is captured before local credentials are cleared. The UI can then return to
        // logged out at once, while the server logout runs in the background with the old token.
        val session = cloudCredentials.session()
        cloudCredentials.clearSession()
        CloudBackupScheduler.cancel(getApplication())
        _cloudBackup.value = CloudBackupUiState(
            autoBackupEnabled = cloudCredentials.autoBackupEnabled(),
        )
        if (session != null) {
            viewModelScope.launch { cloudBackupApi.logout(session.token) }
        }
        DiagnosticLogStore.record("CLOUD_LOGOUT")
    }

    private fun cloudFailure(error: Throwable, prefix: String) {
        // The message is cut to 180 characters. A null or blank message falls back to the prefix,
        // so a null message with prefix P gives "P：P".
        val message = error.message?.take(180).orEmpty().ifBlank { prefix }
        _cloudBackup.value = _cloudBackup.value.copy(loading = false, error = "$prefix：$message")
        DiagnosticLogStore.record("CLOUD_ERROR", "$prefix: $message")
    }

    fun startStudy() {
        // The loader lambda runs later, inside startStudySession's coroutine. It reads
        // settings.value at that point, so the daily targets are the ones current when loading
        // happens.
        startStudySession(source = StudySource.HOME, wordbookId = settings.value.wordbookId) {
            repository.dailyStudyCandidates(
                wordbookId = settings.value.wordbookId,
                reviewTarget = settings.value.dailyReviewTarget,
                newTarget = settings.value.dailyNewTarget,
            )
        }
    }

    fun startHomeReviewStudy(wordbookId: String) {
        // Uses the same daily candidates but keeps only RETRY and REVIEW. A day with 5 new, 3
        // REVIEW and 2 RETRY candidates gives a 5-card session.
        startStudySession(StudySource.HOME_REVIEW, wordbookId = wordbookId, loadCards = {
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
        // The inverse filter: only NEW candidates. With the example above it gives 5 cards.
        startStudySession(StudySource.HOME_NEW, wordbookId = wordbookId, loadCards = {
            repository.dailyStudyCandidates(
                wordbookId,
                reviewTarget = settings.value.dailyReviewTarget,
                newTarget = settings.value.dailyNewTarget
            ).filter { it.type == StudyCandidateType.NEW }
        })
    }

    // Continues with low-energy study only after a completed session, once the exit has finished.
    fun continueLowEnergyStudy(wordbookId: String = settings.value.wordbookId) {
        // finishStudyExit clears engine and the start flag. Without that, the startStudySession
        // guard would reject the low-energy start.
        if (!studyExiting && _study.value.phase == StudyPhase.SESSION_COMPLETE) {
            viewModelScope.launch {
                if (finishStudyExit()) {
                    startLowEnergyStudy(wordbookId)
                }
            }
        }
    }

    fun startLowEnergyStudy(wordbookId: String = settings.value.wordbookId) {
        // The source LOW_ENERGY also changes how answers are labelled in beginCommit, and it turns
        // off the spelling step after a wrong answer.
        startStudySession(StudySource.LOW_ENERGY, wordbookId = wordbookId, loadCards = {
            repository.lowEnergyCandidates(wordbookId)
        })
    }

    fun startWrongStudy(wordbookId: String = settings.value.wordbookId) {
        // Loads at most 100 wrong words and marks every one of them as RETRY.
        startStudySession(StudySource.WRONG, wordbookId = wordbookId, loadCards = {
            repository.wrongStudyWords(wordbookId, 100).map { StudyCandidate(it, StudyCandidateType.RETRY) }
        })
    }

    fun startUncertainStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession(StudySource.UNCERTAIN, wordbookId = wordbookId, loadCards = {
            repository.uncertainStudyCandidates(wordbookId)
        })
    }

    fun startWordbookStudy(wordbookId: String) {
        startStudySession(StudySource.WORDBOOKS, wordbookId = wordbookId, loadCards = {
            repository.dailyStudyCandidates(
                wordbookId,
                reviewTarget = settings.value.dailyReviewTarget,
                newTarget = settings.value.dailyNewTarget
            )
        })
    }

    fun startFreeStudy(wordbookId: String) {
        startStudySession(StudySource.FREE, wordbookId = wordbookId, loadCards = {
            repository.freeStudyCandidates(wordbookId)
        })
    }

    fun startDateStudy(date: String, wordbookId: String = settings.value.wordbookId) {
        // LocalDate.parse expects an ISO date such as 2024-03-05. A malformed date throws inside
        // the loader and ends up as a persistenceError from startStudySession's catch.
        startStudySession(StudySource.STATISTICS, date, wordbookId) {
            repository.wrongWordsForEventDate(wordbookId, LocalDate.parse(date))
                .map { StudyCandidate(it, StudyCandidateType.RETRY) }
        }
    }

    fun startWrongDateStudy(
        date: String,
        wordbookId: String,
    ) {
        // Uses the WRONG source with a target date. A stored session is resumed only when its date
        // matches as well.
        startStudySession(StudySource.WRONG, date, wordbookId) {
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
        // Route entry is ignored while a session exists, is starting or is exiting. A null
        // wordbookId falls back to the current wordbook, and a STATISTICS route without a date
        // starts nothing.
        if (engine != null) return
        if (sessionStartRequested || studyExiting) return
        when (source) {
            StudySource.WRONG ->
                if (!date.isNullOrBlank()) {
                    startWrongDateStudy(date, wordbookId ?: settings.value.wordbookId)
                } else {
                    startWrongStudy(wordbookId ?: settings.value.wordbookId)
                }
            StudySource.HOME_REVIEW -> startHomeReviewStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.HOME_NEW -> startHomeNewStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.FREE -> startFreeStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.UNCERTAIN -> startUncertainStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.STATISTICS -> {
                if (!date.isNullOrBlank()) startDateStudy(date, wordbookId ?: settings.value.wordbookId)
            }
            StudySource.LOW_ENERGY -> startLowEnergyStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.WORDBOOKS -> startWordbookStudy(wordbookId ?: settings.value.wordbookId)
            else -> startStudy()
        }
    }

    // Uncertain words open with a spelling correction step instead of the plain question.
    private fun initialStudyPhase(question: StudyQuestion): StudyPhase =
        if (question.candidateType == StudyCandidateType.UNCERTAIN) StudyPhase.SPELLING_CORRECTION else StudyPhase.QUESTION

    // Restores or loads the session cards, prepares the engine and publishes the first question.
    private fun startStudySession(
        source: String,
        targetDate: String? = null,
        wordbookId: String,
        loadCards: suspend () -> List<StudyCandidate>,
    ) {
        // The flag and a new request id are taken synchronously. Two quick calls therefore start
        // at most one load.
        if (engine != null || sessionStartRequested || studyExiting) return
        sessionStartRequested = true
        val sessionRequest = studyWork.begin()
        studyWork.launch(sessionRequest) {
            // Shows the loading phase right away, before any repository work.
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
                studyWork.ensureCurrent(sessionRequest)
                val today = LocalDate.now().toString()
                val stored = repository.activeStudySession()
                // A stored session is reused only if its source, wordbook and target date all
                // match. Daily sources (HOME, HOME_REVIEW, HOME_NEW, LOW_ENERGY) must also be from
                // today, so an unfinished daily session from yesterday is dropped, while a FREE
                // session is not.
                val restored = stored
                    ?.takeIf { session ->
                        session.source == source &&
                            session.wordbookId == wordbookId &&
                            session.targetDate == targetDate &&
                            (source !in setOf(StudySource.HOME, StudySource.HOME_REVIEW, StudySource.HOME_NEW, StudySource.LOW_ENERGY) ||
                                session.localDate == today)
                    }
                // Restoring needs every stored card to resolve again. If one of 20 stored words
                // was deleted, 19 come back and the stored session is abandoned in favour of a
                // fresh load.
                val restoredCards = restored?.let { repository.restoreStudyCandidates(it) } ?: emptyList()
                val selectedRestore = restored?.takeIf { session ->
                    restoredCards.size == session.cards.size
                }
                val cards = selectedRestore?.let { restoredCards } ?: loadCards()
                studyWork.ensureCurrent(sessionRequest)
                // A restored session keeps its id, so its stored events still match it. A new
                // session gets a random UUID.
                val sessionId = selectedRestore?.sessionId ?: UUID.randomUUID().toString()
                // The index and summary are rebuilt from the events already stored for the
                // session. This is why a resumed session continues at the right question with the
                // right counts.
                val recovered = selectedRestore?.let { session ->
                    StudySessionRecovery.recover(session, repository.sessionEvents(session))
                }
                val restoredSession = selectedRestore
                val startedIndex = recovered?.currentIndex ?: 0
                val startedSummary = recovered?.summary ?: StudySessionSummary()
                sessionSummary = startedSummary
                val engineStartedAt = System.nanoTime()
                // Distractors come from the first card's wordbook. The requested wordbook is used
                // only when there are no cards.
                val wordPool = repository.studyWordPool(cards.firstOrNull()?.word?.wordbookId ?: wordbookId)
                studyWork.ensureCurrent(sessionRequest)
                // Building the engine and its first question runs on the Default dispatcher, off
                // the main thread.
                val preparedEngine = withContext(Dispatchers.Default) {
                    buildStudyEngine(cards, wordPool, sessionId, startedIndex, restoredSession)
                }
                studyWork.ensureCurrent(sessionRequest)
                // engine is assigned only after the request is confirmed current, so a stale load
                // never installs its engine.
                engine = preparedEngine
                DiagnosticLogStore.record(
                    "STUDY_QUESTION_PREPARED",
                    "pool=${wordPool.size} " +
                        "durationMs=${(System.nanoTime() - engineStartedAt) / 1_000_000L}",
                )
                // Empty or already completed sessions are not stored. Any other session is saved
                // with its current question options, so a resume shows the same choices.
                activeSession = if (cards.isEmpty() || recovered?.isCompleted == true) {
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
                        questionOptions = engine?.question()?.options.orEmpty(),
                    ).also { session ->
                        repository.saveActiveStudySession(session)
                    }
                }
                studyWork.ensureCurrent(sessionRequest)
                // Any attempt state left from an earlier session is dropped before the first
                // question appears.
                currentCommit = null
                currentResolution = null
                currentAttempt = null
                currentAttemptRecorded = false
                if (activeSession == null) {
                    repository.clearActiveStudySession()
                }
                studyWork.ensureCurrent(sessionRequest)
                // Recovery reporting completion, or the engine returning no question, shows
                // SESSION_COMPLETE instead. The response timer starts only when there is a
                // question to time.
                val question = if (recovered?.isCompleted == true) null else engine?.question()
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
                // The current-request check comes first, so the failure of a stale load cannot
                // clear a newer session. Resetting sessionStartRequested lets the user try again.
                studyWork.ensureCurrent(sessionRequest)
                engine = null
                activeSession = null
                fail(error)
                sessionStartRequested = false
                _study.value = StudyUiState(source = source, persistenceError = error.message)
            }
        }
    }

    fun answer(option: String) {
        // Answers count only in the QUESTION phase. A card that opens in SPELLING_CORRECTION never
        // reaches this path.
        if (studyExiting) return
        val state = _study.value
        val question = state.question ?: return
        if (state.phase != StudyPhase.QUESTION) return
        // Correctness is exact string equality between the chosen option and the word's meaning.
        val correct = option == question.word.meaning
        // The response time is measured once, before the commit starts, and that one value is
        // passed both to the commit and to the feedback state.
        val responseTimeMs = responseTimeSinceQuestionShown()
        val transition = StudyAnswerFlow.afterSelection(
            correct = correct,
            feedbackMs = settings.value.correctFeedbackMs.toLong(),
            manualContinue = settings.value.manualContinueCorrect,
        )
        DiagnosticLogStore.record("ANSWER_SELECTED", "attemptId=${question.attemptId} correct=$correct")
        // The database write starts before feedback is drawn, so it runs while the user reads the
        // feedback.
        beginCommit(question, correct, responseTimeMs)
        val feedbackState = state.copy(
            phase = transition.phase,
            selectedMeaning = option,
            responseTimeMs = responseTimeMs,
            recallSignal = responseTimeMs?.let { RecallSignalPolicy.classify(correct, it) },
            spellingInput = "",
            spellingError = false,
            persistenceError = null,
            manualContinueCorrect = correct && !transition.autoAdvance,
        )
        _study.value = feedbackState
        DiagnosticLogStore.record("ANSWER_FEEDBACK_RENDERED", "attemptId=${question.attemptId} correct=$correct")
        if (transition.autoAdvance) {
            // The feedback stays visible for the transition's feedback time before loading starts.
            // If saving fails, the question comes back without the selection, so it can be
            // answered again.
            advanceCurrentAnswer(
                state = feedbackState,
                awaitResolution = false,
                failureState = state.copy(
                    selectedMeaning = null,
                    persistenceError = null,
                ),
                eventName = "ANSWER_AUTO_ADVANCE",
                minimumVisibleMs = transition.feedbackMs,
            )
        }
    }

    fun setSpellingInput(value: String) {
        // Each keystroke also clears the error mark, so an old error does not stay on a new input.
        _study.update { it.copy(spellingInput = value, spellingError = false) }
    }

    fun continueCorrectAnswer() {
        val current = _study.value
        // All four conditions must pass, and continuing blocks a second tap while an advance is
        // running.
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
        // LOW_ENERGY never shows spelling. Mode "always" shows it for every card, and "repeated"
        // only for RETRY cards. In "repeated" mode a wrong NEW card goes straight to
        // READY_TO_CONTINUE and advances.
        val showSpelling = state.source != StudySource.LOW_ENERGY &&
            (settings.value.wrongSpellingMode == "always" ||
                (settings.value.wrongSpellingMode == "repeated" && question.candidateType == StudyCandidateType.RETRY))
        // The current commit is captured now, so the resolution waits for this answer's write even
        // if currentCommit is replaced later.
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
        // The comparison ignores case and surrounding spaces, so " Apple " matches "apple".
        val spellingCorrect = state.spellingInput.trim().equals(question.word.spelling, ignoreCase = true)
        // A card that opens in SPELLING_CORRECTION has no commit yet. Its first submission commits
        // the spelling result, so that first try decides correctness, and later tries only clear
        // or show the error.
        if (currentCommit == null) beginCommit(question, spellingCorrect)
        if (!spellingCorrect) {
            // A wrong spelling keeps the user in SPELLING_CORRECTION with the error shown and does
            // not advance.
            _study.value = state.copy(
                phase = StudyPhase.SPELLING_CORRECTION,
                spellingError = true,
            )
            return
        }
        val commit = currentCommit
        // Replaces the resolution set in continueWrongExplanation. Advancing then also waits for
        // the SPELLING_CORRECTED log entry.
        currentResolution = viewModelScope.async(Dispatchers.IO) {
            submitSpellingResolution(commit, question)
        }
        val readyState = state.copy(
            phase = StudyPhase.READY_TO_CONTINUE,
            spellingError = false,
            persistenceError = null,
        )
        _study.value = readyState
        // On failure the user is returned to the spelling phase with the error cleared, so the
        // spelling can be sent again.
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
        // Requires a current study request. A word already marked for this question is not sent
        // again.
        val sessionId = studyWork.sessionId ?: return
        if (state.uncertainMarked) return
        studyWork.launch(sessionId) {
            try {
                repository.markUncertain(question.word.wordbookId, question.word.wordId)
                val refreshed = repository.uncertainLearningWords()
                studyWork.ensureCurrent(sessionId)
                // The flag is set only if the same question is still on screen, because the user
                // may have advanced while the marking was saved.
                if (_study.value.question?.attemptId == question.attemptId) {
                    _study.update { it.copy(uncertainMarked = true) }
                }
                _uncertainLearningWords.value = refreshed
                _notice.value = "已加入不确定词队列"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                studyWork.ensureCurrent(sessionId)
                fail(error)
            }
        }
    }

    fun archiveCurrentWord() {
        if (studyExiting) return
        val snapshot = _study.value
        val question = snapshot.question ?: return
        val sessionId = studyWork.sessionId ?: return
        // Only allowed on an open question. The continuing guard keeps it from racing an advance.
        if (snapshot.phase != StudyPhase.QUESTION || continuing) return
        continuing = true
        _study.value = snapshot.copy(
            phase = StudyPhase.LOADING_NEXT,
            persistenceError = null
        )
        studyWork.launch(sessionId) {
            try {
                // Archiving skips the question without recording an answer.
                repository.archiveLearningWord(
                    question.word.wordbookId,
                    question.word.wordId
                )
                studyWork.ensureCurrent(sessionId)
                _notice.value = "已归入归档本；原词书记录保留"
                refreshProgressNow()
                _archivedLearningWords.value = repository.archivedLearningWords()
                _uncertainLearningWords.value = repository.uncertainLearningWords()
                // The banner keeps showing the answer from before the archive, not the archived
                // word.
                renderNextQuestionOrComplete(
                    sessionId,
                    snapshot.source,
                    snapshot.previousAnswer
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                studyWork.ensureCurrent(sessionId)
                fail(error)
                // On failure the untouched snapshot comes back, still in the QUESTION phase, with
                // the error attached.
                _study.value = snapshot.copy(
                    persistenceError = error.message ?: "归档失败"
                )
            } finally {
                // Only release the guard if this request still owns the study session.
                if (studyWork.sessionId == sessionId) continuing = false
            }
        }
    }

    private suspend fun renderNextQuestionOrComplete(
        requestId: String,
        source: String,
        previousAnswer: StudyAnswerBanner?
    ) {
        // For a session of 10 cards at index 9, nextIndex is 10, so the session completes. For any
        // lower index the next question is prepared first.
        studyWork.ensureCurrent(requestId)
        // A missing engine or activeSession throws CancellationException. Callers rethrow it, so
        // the advance stops quietly without an error message.
        val activeEngine = engine ?: throw CancellationException("学习会话已结束")
        val nextIndex = activeEngine.index + 1
        val nextSession = if (nextIndex < activeEngine.total) {
            val nextQuestion = withContext(Dispatchers.Default) {
                prepareQuestion(activeEngine, nextIndex)
            }
            studyWork.ensureCurrent(requestId)
            (activeSession?.copy(
                index = nextIndex,
                answers = sessionSummary.answers,
                correct = sessionSummary.correct,
                wrong = sessionSummary.wrong,
                newWords = sessionSummary.newWords,
                reviews = sessionSummary.reviews,
                retries = sessionSummary.retries,
                free = sessionSummary.free,
                questionOptions = nextQuestion.options
            ) ?: throw CancellationException("学习会话已结束"))
                .also { repository.saveActiveStudySession(it) }
        } else {
            // Completion clears the stored session and runs a full refresh. engine stays set until
            // the user exits.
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
                summary = sessionSummary
            )
            return
        }
        studyWork.ensureCurrent(requestId)
        // The engine must still be the one this advance started with. check throws otherwise, and
        // the caller's catch turns that into a persistence error.
        check(engine?.sessionId == activeEngine.sessionId)
        activeEngine.advance()
        val question = requireNotNull(activeEngine.question())
        activeSession = nextSession
        // Attempt state is reset before the new question is published, so the next answer starts
        // with a clean attempt.
        currentCommit = null
        currentResolution = null
        currentAttempt = null
        currentAttemptRecorded = false
        currentResponseTimeMs = null
        DiagnosticLogStore.record("NEXT_QUESTION_RENDERED", "attemptId=${question.attemptId}")
        // Timing restarts when the new question is rendered, not when it was prepared.
        responseTimer.startQuestion()
        _study.value = StudyUiState(
            phase = initialStudyPhase(question),
            question = question,
            index = activeEngine.index,
            total = activeEngine.total,
            previousAnswer = previousAnswer,
            source = source,
            summary = sessionSummary
        )
    }

    private fun advanceCurrentAnswer(
        state: StudyUiState,
        awaitResolution: Boolean,
        failureState: StudyUiState,
        eventName: String,
        minimumVisibleMs: Long = 0L,
    ) {
        // Needs both a current study request and an engine. Their ids are captured now so the
        // launched work can tell whether the session was replaced while it waited.
        val sessionId = studyWork.sessionId ?: return
        val engineSessionId = engine?.sessionId ?: return
        if (continuing || studyExiting) return
        continuing = true
        val question = state.question
        // The banner shows the word just answered above the next question.
        val answer = question?.word?.let {
            StudyAnswerBanner(it.spelling, it.meaning)
        }
        DiagnosticLogStore.record(
            eventName,
            "attemptId=${currentAttempt?.attemptId ?: "none"} " +
                "minimumVisibleMs=$minimumVisibleMs",
        )
        // With no minimum display time the loading phase shows at once. Otherwise the feedback
        // stays for that long first.
        if (minimumVisibleMs == 0L) {
            _study.value = state.copy(phase = StudyPhase.LOADING_NEXT, persistenceError = null)
        }
        studyWork.launch(sessionId) {
            // The overload below does the waiting and the rendering inside the study request's
            // coroutine.
            advanceCurrentAnswer(minimumVisibleMs, awaitResolution, sessionId, engineSessionId, state, answer, failureState)
        }
    }

    private suspend fun advanceCurrentAnswer(
        minimumVisibleMs: Long,
        awaitResolution: Boolean,
        requestId: String,
        expectedSessionId: String,
        state: StudyUiState,
        banner: StudyAnswerBanner?,
        failureState: StudyUiState,
    ) {
        try {
            // The delay keeps the feedback visible for at least the given time. Then the step
            // waits for either the resolution or the bare commit, so nothing advances before the
            // answer is stored.
            if (minimumVisibleMs > 0) delay(minimumVisibleMs)
            if (awaitResolution) awaitCurrentResolution() else awaitCurrentCommit()
            studyWork.ensureCurrent(requestId)
            // Abort if another session replaced the engine while waiting.
            if (engine?.sessionId != expectedSessionId) throw CancellationException("学习会话已更换")
            // recordCompletedAttempt reads the stored events, so it must run after the commit has
            // finished.
            recordCompletedAttempt()
            studyWork.ensureCurrent(requestId)
            // Not awaited: the counts reload in a separate coroutine while the next question
            // renders.
            refreshProgress()
            if (minimumVisibleMs > 0) {
                _study.value = state.copy(phase = StudyPhase.LOADING_NEXT, persistenceError = null)
            }
            renderNextQuestionOrComplete(requestId, state.source, banner)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            studyWork.ensureCurrent(requestId)
            fail(e)
            // On failure the state shown before the advance comes back with the error. Repeating
            // the same action tries again, and awaitCurrentCommit retries the write.
            _study.value = failureState.copy(
                persistenceError = e.message ?: "保存失败"
            )
        } finally {
            // Only the request that still owns the work may clear the flag.
            if (studyWork.sessionId == requestId) continuing = false
        }
    }

    suspend fun finishStudyExit(): Boolean {
        // A second call during an exit returns false at once.
        if (studyExiting) return false
        studyExiting = true
        return try {
            // Study coroutines are cancelled and joined first. The commit and resolution are not
            // started through studyWork, so they are still awaited here and the last answer is
            // written before the study state is cleared.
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
            // On failure a new request id lets study work launch again, the guards are released,
            // and the screen returns to the current question, or to completion when no question is
            // left, showing the error.
            studyWork.begin()
            continuing = false
            sessionStartRequested = false
            val current = engine?.question()
            _study.update {
                it.copy(
                    phase = current?.let(::initialStudyPhase) ?: StudyPhase.SESSION_COMPLETE,
                    question = current,
                    previousAnswer = null,
                    persistenceError = error.message ?: "保存失败",
                )
            }
            fail(error)
            false
        } finally {
            studyExiting = false
        }
    }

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
        // Resets the screen to a default StudyUiState with no question.
        _study.value = StudyUiState()
    }

    fun enableReminder(time: String = settings.value.reminderTime) {
        viewModelScope.launch {
            // An unparsable time does nothing. If notifications are not available, any schedule is
            // cancelled and the stored preference is left unchanged.
            val parsed = parseReminderClockTime(time) ?: return@launch
            val context = getApplication<Application>()
            if (ReminderNotifications.availability(context) !=
                ReminderAvailability.AVAILABLE
            ) {
                ReminderScheduler.cancel(context)
                return@launch
            }
            // The normalized time is saved as enabled before the alarm is scheduled.
            repository.setReminder(true, parsed.normalized)
            ReminderScheduler.schedule(context, parsed.hour, parsed.minute)
        }
    }

    fun requestReminderEnable() {
        // Only marks the request. The caller asks for permission, and
        // onNotificationPermissionResult uses the mark once.
        pendingReminderEnable = true
    }

    fun onNotificationPermissionResult(granted: Boolean) {
        // If permission was granted, enableReminder uses the stored reminder time. The mark is
        // cleared in every case, and a result that arrives without a pending request does nothing.
        if (pendingReminderEnable && granted) enableReminder()
        if (pendingReminderEnable && !granted) {
            // Keep the reminder preference enabled until permission is granted.
            viewModelScope.launch {
                val currentSettings = settings.value
                repository.setReminder(true, currentSettings.reminderTime)
            }
            // A fixed notice from the companion object is shown when permission is denied.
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

    fun reconcileReminderAvailability() {
        // Only an enabled reminder is checked. When notifications are unavailable the alarm is
        // cancelled but the preference stays on, and once they are available again the stored time
        // is scheduled again.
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

    private fun initializeReminderOnStart(current: TorvoZaSettings) {
        // On startup an unavailable notification state is only logged; nothing is cancelled. An
        // unparsable stored time skips both scheduling and logging.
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
        /**
         * Shown as the notice in onNotificationPermissionResult when permission is denied.
         */
        const val REMINDER_PERMISSION_ERROR =
            "\u5df2\u4fdd\u7559\u6bcf\u65e5 20:00 \u63d0\u9192\u504f\u597d\uff1b\u6388\u4e88\u901a\u77e5\u6743\u9650\u540e\u751f\u6548"
    }

    fun setPronunciation(rate: Float, pitch: Float) {
        viewModelScope.launch { repository.setPronunciation(rate, pitch) }
    }

    fun setThemeMode(value: String) {
        viewModelScope.launch { repository.setThemeMode(value) }
    }

    fun setCustomBackgroundUri(value: String?) {
        viewModelScope.launch { repository.setCustomBackgroundUri(value) }
    }

    fun setCustomBackgroundOpacity(value: Float) {
        viewModelScope.launch { repository.setCustomBackgroundOpacity(value) }
    }

    fun setWrongSpellingMode(value: String) {
        viewModelScope.launch { repository.setWrongSpellingMode(value) }
    }

    fun setCorrectFeedbackMs(value: Int) {
        viewModelScope.launch { repository.setCorrectFeedbackMs(value) }
    }

    fun setManualContinueCorrect(value: Boolean) {
        viewModelScope.launch { repository.setManualContinueCorrect(value) }
    }

    fun setAiPersona(value: String) {
        viewModelScope.launch { repository.setAiPersona(value) }
    }

    fun saveAiConfiguration(
        enabled: Boolean,
        provider: String,
        model: String,
        apiKey: String?
    ) {
        viewModelScope.launch {
            runCatching {
                // The base URL always comes from the provider preset. A custom URL is never saved
                // here.
                val models = AiProviderPresets.models(provider)
                val baseUrl = AiProviderPresets.defaultBaseUrl(provider)
                val normalizedModel = model.trim()
                // Checks run only when enabling. The provider must be one of the two listed ids,
                // its preset URL must use HTTPS, the trimmed model must be in the preset list, and
                // a key must either be given now or be stored already.
                if (enabled) {
                    require(provider == "deepseek" || provider == "qwen") {
                        "请选择支持的服务商"
                    }
                    require(baseUrl.startsWith("https://")) { "AI 接口必须使用 HTTPS" }
                    require(models.any { it.id == normalizedModel }) { "请选择列表中的模型" }
                    require(!apiKey.isNullOrBlank() || aiCredentials.hasApiKey()) { "请填写 API Key" }
                }
                // A given key is stored even when the companion is being disabled.
                if (!apiKey.isNullOrBlank()) aiCredentials.setApiKey(apiKey)
                // When disabled, fall back to the local companion and clear the remote endpoint and model.
                repository.setAiConfiguration(
                    enabled,
                    if (enabled) provider else "local",
                    if (enabled) baseUrl else "",
                    if (enabled) normalizedModel else ""
                )
                _aiHasApiKey.value = aiCredentials.hasApiKey()
                // Any earlier companion reply or error is dropped, so it is not shown against the
                // new configuration.
                _aiCompanion.value = AiCompanionUiState()
            }.onSuccess {
                // Success clears lastError in the study state. Failures go through fail, so
                // validation messages appear there too.
                _study.update { it.copy(lastError = null) }
                _notice.value = if (enabled) "AI 伴学配置已保存" else "已切换为本地伴学"
            }.onFailure(::fail)
        }
    }

    fun requestAiCompanion(request: AiCompanionRequest) {
        // Only one request runs at a time. Failures log only the exception's class name, not its
        // message.
        if (_aiCompanion.value.loading) return
        _aiCompanion.value = AiCompanionUiState(loading = true)
        viewModelScope.launch {
            runCatching {
                val api = currentAiCompanionApi()
                api.respond(withFullLearningProgress(request))
            }.onSuccess { reply ->
                _aiCompanion.value = AiCompanionUiState(reply = reply)
            }.onFailure { error ->
                _aiCompanion.value = AiCompanionUiState(
                    error = error.message ?: "伴学建议暂时不可用",
                )
                DiagnosticLogStore.record("AI_COMPANION_ERROR", error.javaClass.simpleName)
            }
        }
    }

    fun sendAiTutorMessage(raw: String) {
        // Input is trimmed and cut to 500 characters. Blank input, or a reply still loading, makes
        // the call a no-op.
        val text = raw.trim().take(500)
        if (text.isBlank() || _aiTutor.value.loading) return
        // The first message of a new chat creates its session id here.
        val sessionId = _aiTutor.value.sessionId ?: UUID.randomUUID().toString()
        val priorMessages = _aiTutor.value.messages
        val nextMessages = priorMessages + AiTutorMessage(fromUser = true, text = text)
        _aiTutor.value = AiTutorUiState(
            sessionId = sessionId,
            messages = nextMessages,
            loading = true,
        )
        viewModelScope.launch {
            // The user's message is saved before the tutor is asked.
            persistAiTutorSession(sessionId, nextMessages)
            val request = AiConversationRequest(
                messages = nextMessages.map { message ->
                    AiConversationTurn(
                        role = if (message.fromUser) "user" else "assistant",
                        content = message.text,
                    )
                },
            )
            runCatching {
                currentAiCompanionApi().respond(withFullLearningProgress(request))
            }.onSuccess { reply ->
                val updatedMessages = nextMessages + AiTutorMessage(fromUser = false, text = reply.message)
                _aiTutor.value = AiTutorUiState(
                    sessionId = sessionId,
                    messages = updatedMessages,
                    loading = false,
                )
                // The assistant reply is stored together with the history.
                persistAiTutorSession(sessionId, updatedMessages)
            }.onFailure { error ->
                _aiTutor.value = AiTutorUiState(
                    sessionId = sessionId,
                    messages = nextMessages,
                    loading = false,
                    error = error.message ?: "老师暂时没有回应，请稍后再试。",
                )
                DiagnosticLogStore.record("AI_TUTOR_ERROR", error.javaClass.simpleName)
            }
        }
    }

    fun clearAiTutorChat() {
        // Only starts a fresh chat. The stored conversation stays in the history.
        startNewAiTutorChat()
    }

    fun startNewAiTutorChat() {
        if (_aiTutor.value.loading) return
        _aiTutor.value = AiTutorUiState()
    }

    fun openAiTutorConversation(sessionId: String) {
        if (_aiTutor.value.loading) return
        viewModelScope.launch {
            // A session id that no longer exists leaves the current chat unchanged.
            val session = withContext(Dispatchers.IO) { loadAiTutorSession(sessionId) } ?: return@launch
            _aiTutor.value = session.toUiState()
        }
    }

    fun deleteAiTutorConversation(sessionId: String) {
        if (_aiTutor.value.loading) return
        viewModelScope.launch {
            // Returns the remaining sessions. The open chat is reset only if it is the one
            // deleted.
            val sessions = withContext(Dispatchers.IO) { deleteAiTutorSession(sessionId) }
            _aiTutorHistory.value = sessions.map { session -> session.toHistoryItem() }
            if (_aiTutor.value.sessionId == sessionId) {
                _aiTutor.value = AiTutorUiState()
            }
        }
    }

    fun clearAiApiKey() {
        // The remote setting is not changed. A later remote request is sent with an empty key,
        // through orEmpty in currentAiCompanionApi.
        aiCredentials.setApiKey(null)
        _aiHasApiKey.value = false
        _notice.value = "API Key 已从本机删除"
    }

    private fun restoreAiTutorHistory() {
        viewModelScope.launch {
            val sessions = withContext(Dispatchers.IO) {
                // The first session returned is opened as the current chat.
                aiChatHistory.sessions()
            }
            _aiTutorHistory.value = sessions.map { session -> session.toHistoryItem() }
            sessions.firstOrNull()?.let { session -> _aiTutor.value = session.toUiState() }
        }
    }

    private suspend fun persistAiTutorSession(
        sessionId: String,
        messages: List<AiTutorMessage>,
    ) {
        // Saving and re-reading the list both happen on the IO dispatcher, so the history shown
        // includes the session just saved.
        val sessions = withContext(Dispatchers.IO) {
            aiChatHistory.save(
                StoredAiChatSession(
                    id = sessionId,
                    title = aiTutorConversationTitle(messages),
                    updatedAt = System.currentTimeMillis(),
                    messages = messages.map { message -> StoredAiChatMessage(message.fromUser, message.text) },
                ),
            )
            aiChatHistory.sessions()
        }
        _aiTutorHistory.value = sessions.map { session -> session.toHistoryItem() }
    }

    private fun StoredAiChatSession.toUiState(): AiTutorUiState =
        AiTutorUiState(
            sessionId = id,
            messages = messages.map { message -> AiTutorMessage(message.fromUser, message.text) }
                .ifEmpty { listOf(AI_TUTOR_GREETING) },
        )

    private fun StoredAiChatSession.toHistoryItem(): AiTutorHistoryItem =
        AiTutorHistoryItem(
            id = id,
            title = title,
            updatedAt = updatedAt,
            messageCount = messages.size,
        )

    // Title from the first user message, whitespace collapsed and cut to 28 characters.
    private fun aiTutorConversationTitle(messages: List<AiTutorMessage>): String =
        messages.firstOrNull { it.fromUser }
            ?.text
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(28)
            ?.takeIf { it.isNotBlank() }
            ?: "学习对话"

    private fun currentAiCompanionApi(): AiStudyCompanionApi {
        val current = settings.value
        // The local companion is used when remote is off or the provider is "local". Otherwise
        // blank stored URL or model values fall back to the provider's preset defaults.
        return if (!current.aiRemoteEnabled || current.aiProvider == "local") {
            localAiCompanionApi
        } else {
            OpenAiCompatibleStudyCompanionApi(
                AiRemoteConfiguration(
                    baseUrl = current.aiBaseUrl.ifBlank { AiProviderPresets.defaultBaseUrl(current.aiProvider) },
                    model = current.aiModel.ifBlank { AiProviderPresets.defaultModel(current.aiProvider) },
                    apiKey = aiCredentials.apiKey().orEmpty(),
                    persona = current.aiPersona,
                ),
            )
        }
    }

    private suspend fun withFullLearningProgress(request: AiCompanionRequest): AiCompanionRequest =
        coroutineScope {
            attachFullLearningProgress(request)
        }

    fun archiveWrong(wordbookId: String, wordId: Int, reason: String) {
        viewModelScope.launch {
            runCatching {
                repository.archiveWrong(wordbookId = wordbookId, wordId = wordId, reason = reason)
            }.onSuccess {
                // Only the reason "MASTERED" gets the mastered notice. Any other reason gets the
                // other notice.
                _notice.value = if (reason == "MASTERED") "已标记掌握" else "已标记为太简单"
                refresh()
            }.onFailure(::fail)
        }
    }

    fun restoreArchivedWrong(wordbookId: String, wordId: Int) {
        viewModelScope.launch {
            runCatching {
                repository.restoreArchivedWrong(wordbookId = wordbookId, wordId = wordId)
            }.onSuccess {
                _notice.value = "已恢复到错题本"
                refresh()
            }.onFailure(::fail)
        }
    }

    fun restoreLearningWord(wordbookId: String, wordId: Int) {
        viewModelScope.launch {
            runCatching { repository.restoreLearningWord(wordbookId, wordId) }
                .onSuccess {
                    _notice.value = "已恢复到学习队列"
                    refresh()
                }
                .onFailure { error -> fail(error) }
        }
    }

    fun wrongBookExportData(allWordbooks: Boolean): WordbookExportData {
        val id = settings.value.wordbookId
        // Uses the cached list from the last refresh, not a new query. Without allWordbooks it
        // keeps only the current wordbook's words, and the title falls back when that wordbook is
        // not in the cached list.
        val words = if (allWordbooks) _allWrongWords.value else _allWrongWords.value.filter { it.wordbookId == id }
        val title = if (allWordbooks) "TorvoZa 全部错题" else "${_wordbooks.value.firstOrNull { it.id == id }?.name ?: "当前词书"} 错题本"
        return WrongBookExportCodec.data(words, title)
    }

    fun setDailyNewTarget(value: Int) {
        // Settings are read again at once, so the study starters use the new target without
        // waiting for settingsFlow. The widget then shows the new target.
        viewModelScope.launch { repository.setDailyNewTarget(value); _settings.value = repository.currentSettings(); ProgressWidgetUpdater.updateAll(getApplication()) }
    }

    fun setDailyReviewTarget(value: Int) {
        viewModelScope.launch { repository.setDailyReviewTarget(value); _settings.value = repository.currentSettings(); ProgressWidgetUpdater.updateAll(getApplication()) }
    }

    fun setReminderTime(value: String) {
        val parsed = parseReminderClockTime(value)
        // The format is checked before any coroutine starts.
        if (parsed == null) { _notice.value = "提醒时间格式应为 HH:mm"; return }
        viewModelScope.launch {
            // When the reminder is on, enableReminder saves and schedules the time. If
            // notifications are unavailable, it cancels the alarm instead and does not save the
            // new time.
            if (settings.value.reminderEnabled) enableReminder(parsed.normalized)
            else { repository.setReminder(false, parsed.normalized); _notice.value = "提醒时间已设置为 ${parsed.normalized}" }
        }
    }

    fun sendTestReminder() {
        // The availability read afterwards only explains why a test notification was not
        // delivered.
        val delivered = ReminderNotifications.show(getApplication(), true)
        val availability = ReminderNotifications.availability(getApplication())
        _notice.value = if (delivered) "测试通知已发送，请检查通知栏" else reminderUnavailableMessage(availability)
        DiagnosticLogStore.record("REMINDER_TEST", "delivered=$delivered availability=${availability.name}")
    }

    /**
     * Covers every ReminderAvailability value, so adding a value causes a compile error here.
     */
    internal fun reminderUnavailableMessage(availability: ReminderAvailability): String = when (availability) {
        ReminderAvailability.RUNTIME_PERMISSION_REQUIRED -> "每日提醒默认设为 20:00；授予通知权限后生效"
        ReminderAvailability.APP_NOTIFICATIONS_DISABLED -> "系统已关闭 TorvoZa 通知，请先打开系统通知设置"
        ReminderAvailability.CHANNEL_DISABLED -> "“学习提醒”通知类别已关闭，请在系统通知设置中打开"
        ReminderAvailability.AVAILABLE -> "提醒当前可用"
    }

    fun switchWordbook(value: String) {
        // Settings are read again before refresh, so the new wordbook is in the flow before
        // refresh's own coroutine runs.
        viewModelScope.launch { repository.switchWordbook(value); _settings.value = repository.currentSettings(); refresh() }
    }

    fun createWordbook(name: String) {
        viewModelScope.launch { repository.createWordbook(name); refresh() }
    }

    fun addWord(wordbookId: String, word: String, meaning: String) {
        viewModelScope.launch {
            try {
                repository.addWord(wordbookId, WordImportEntry(word, meaning))
                _notice.value = "已添加 $word"
                refresh()
            } catch (e: Exception) {
                // Failures only show as a notice; they do not go through fail.
                _notice.value = e.message ?: "添加失败"
            }
        }
    }

    /**
     * Refused work and repository failures both reach the caller as exceptions. A successful save
     * ends with a full refresh.
     */
    suspend fun updateCustomWord(original: WordEntity, entry: WordImportEntry) = withContext(Dispatchers.Main.immediate) {
        // 学习进行中、正在开始或正在退出时都不允许修改词条
        if (engine != null || sessionStartRequested || studyExiting) throw IllegalStateException("请先结束当前学习，再修改词条")
        repository.updateWord(original, entry)
        _notice.value = "已保存 ${entry.word.trim()}"
        refresh()
    }

    suspend fun deleteCustomWord(original: WordEntity) = withContext(Dispatchers.Main.immediate) {
        // Uses the same guard as updateCustomWord, read on the main thread for the same reason.
        if (engine != null || sessionStartRequested || studyExiting) throw IllegalStateException("请先结束当前学习，再修改词条")
        repository.deleteWord(original)
        _notice.value = "已删除 ${original.spelling}；历史学习记录仍保留"
        refresh()
    }

    fun renameWordbook(id: String, name: String) {
        viewModelScope.launch {
            repository.renameWordbook(id, name)
            refresh()
        }
    }

    fun setWordbookTaskEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch {
            repository.setWordbookTaskEnabled(id, enabled)
            refresh()
        }
    }

    fun archiveWordbook(id: String) {
        viewModelScope.launch {
            repository.archiveWordbook(id)
            refresh()
        }
    }

    fun restoreWordbook(id: String) {
        viewModelScope.launch {
            repository.restoreWordbook(id)
            refresh()
        }
    }

    fun deleteWordbook(id: String) {
        viewModelScope.launch {
            // The following refresh reloads the wordbook list and the counts for whatever wordbook
            // the settings then name.
            repository.deleteWordbook(id)
            refresh()
        }
    }

    fun refreshStatistics(allWordbooks: Boolean, month: YearMonth) {
        // Scope and month are stored synchronously before loading. If the user picks March and
        // then April, a March result that arrives after April was picked is dropped.
        statisticsAllWordbooks = allWordbooks
        statisticsShownMonth = month
        viewModelScope.launch {
            refreshStatistics(allWordbooks, selectedStatsYear = month.year, selectedStatsMonth = month.monthValue)
        }
    }

    /**
     * Returns the id of the new wordbook. confirmImportAndUse passes that id to switchWordbook.
     */
    suspend fun importWordbook(name: String, entries: List<WordImportEntry>): String =
        repository.importWordbook(name, entries)

    suspend fun wordbookExportData(wordbookId: String): WordbookExportData =
        repository.exportWordbook(wordbookId)

    fun prepareImport(preview: ParsedWordbook) {
        _importPreview.value = preview
        // Clearing the notice means an error from an earlier import is not shown next to the new
        // preview.
        _notice.value = null
    }

    fun cancelImport() {
        _importPreview.value = null
    }

    fun dismissPreviousCrash() {
        _previousCrash.value = null
    }

    fun reportNotice(message: String) {
        _notice.value = message
    }

    fun clearNotice() {
        _notice.value = null
    }

    fun confirmImportAndUse() {
        val preview = _importPreview.value ?: return
        // A preview that reports errors is refused with a notice and never reaches the repository.
        if (!preview.canImport) { _notice.value = "请先修复导入文件中的错误"; return }
        viewModelScope.launch {
            try {
                // The preview is cleared only after both the import and the switch succeed. After
                // a failure it stays, so the user can try again.
                val id = repository.importWordbook(preview.name, preview.entries)
                repository.switchWordbook(id)
                _importPreview.value = null
                _notice.value = "已导入并切换到《${preview.name}》"
                refresh()
            } catch (e: Exception) { _notice.value = e.message ?: "导入失败"; fail(e) }
        }
    }

    suspend fun createBackup(): String = repository.createBackup()

    /** 只检查备份并暂存原文，等待用户确认后再恢复。 */
    fun prepareBackupRestore(raw: String) {
        // Inspection runs on the IO dispatcher, and the raw text is kept only after inspection
        // succeeds.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val preview = repository.inspectBackup(raw)
                pendingBackupRaw = raw
                _backupPreview.value = preview
            } catch (e: Exception) { _notice.value = e.message ?: "备份文件无效"; fail(e) }
        }
    }

    fun cancelBackupRestore() { pendingBackupRaw = null; _backupPreview.value = null }

    fun confirmBackupRestore() {
        val raw = pendingBackupRaw ?: return
        viewModelScope.launch {
            try {
                // On failure the pending text and preview stay in place, so the restore can be
                // confirmed again.
                repository.restoreBackup(raw)
                pendingBackupRaw = null
                _backupPreview.value = null
                _notice.value = "备份恢复完成；提醒已保持关闭，请按需重新开启"
                refresh()
            } catch (e: Exception) { _notice.value = e.message ?: "恢复失败，原数据未被替换"; fail(e) }
        }
    }

    fun prepareLegacyBackupImport(raw: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The legacy path follows the same inspect-then-confirm pattern, and a successful
                // inspection clears any old notice.
                val preview = repository.inspectLegacyBackup(raw)
                pendingLegacyBackupRaw = raw
                _legacyBackupPreview.value = preview
                _notice.value = null
            } catch (e: Exception) { _notice.value = e.message ?: "旧版备份文件无效"; fail(e) }
        }
    }

    fun cancelLegacyBackupImport() { pendingLegacyBackupRaw = null; _legacyBackupPreview.value = null }

    fun confirmLegacyBackupImport() {
        val raw = pendingLegacyBackupRaw ?: return
        viewModelScope.launch {
            try {
                // The notice reports the imported counts, and the log also lists the ignored
                // sections.
                val result = repository.importLegacyBackup(raw)
                pendingLegacyBackupRaw = null
                _legacyBackupPreview.value = null
                _notice.value = "旧版数据已增量导入：${result.wordbooksImported} 本词书、${result.wordsImported} 个词、${result.wrongStatesImported} 个错题；旧会话/统计/运行日志未导入"
                DiagnosticLogStore.record("LEGACY_IMPORT", "books=${result.wordbooksImported} words=${result.wordsImported} wrong=${result.wrongStatesImported} settings=${result.settingsImported} ignored=${result.ignoredSections.joinToString(",")}")
                refresh()
            } catch (e: Exception) { _notice.value = e.message ?: "旧版数据导入失败，现有 Native 数据未被删除"; fail(e) }
        }
    }

    private fun beginCommit(question: StudyQuestion, correct: Boolean, responseTimeMs: Long? = responseTimeSinceQuestionShown()) {
        // LOW_ENERGY sessions label every answer the same way, whatever the candidate type.
        // Otherwise each type maps to its own mode.
        val mode = if (_study.value.source == StudySource.LOW_ENERGY) "low_energy_review" else when (question.candidateType) {
            StudyCandidateType.NEW -> "new_word"
            StudyCandidateType.REVIEW -> "scheduled_review"
            StudyCandidateType.RETRY -> "wrong_review"
            StudyCandidateType.FREE -> "free_study"
            StudyCandidateType.UNCERTAIN -> "uncertain_review"
        }
        // The attempt carries the question's attemptId, the wall-clock time and today's ISO date.
        val attempt = AnswerAttempt(question.attemptId, question.word, question.candidateType, correct, mode, System.currentTimeMillis(), LocalDate.now().toString())
        currentAttempt = attempt
        currentAttemptRecorded = false
        currentResponseTimeMs = responseTimeMs
        // The write runs on the IO dispatcher and is started directly in viewModelScope, not
        // through studyWork. Its duration is logged when it ends.
        currentCommit = viewModelScope.async(Dispatchers.IO) {
            val started = System.nanoTime(); val result = repository.commitAnswer(attempt)
            val durationMs = (System.nanoTime() - started) / 1_000_000L
            DiagnosticLogStore.record("ANSWER_COMMIT_END", "attemptId=${attempt.attemptId} durationMs=$durationMs"); result
        }
        DiagnosticLogStore.record("ANSWER_COMMIT_START", "attemptId=${attempt.attemptId}")
    }

    private suspend fun recordCompletedAttempt() {
        // Runs at most once per attempt. Without an attempt or an active session there is nothing
        // to record.
        if (currentAttemptRecorded) return
        val attempt = currentAttempt ?: return
        val session = activeSession ?: return
        val events = repository.sessionEvents(session)
        // The response time counts only if the stored events contain this attemptId for this word
        // with the same correctness. A missing or conflicting event leaves the answer untimed.
        val eventAcceptedAttempt = events.firstOrNull {
            it.attemptId == attempt.attemptId &&
                it.wordId == attempt.word.wordId
        }?.isCorrect == attempt.correct
        val responseMs = currentResponseTimeMs
            .takeIf { eventAcceptedAttempt }
        val recallSignal = responseMs
            ?.let { RecallSignalPolicy.classify(attempt.correct, it) }
        // Appending a spelling that is already listed keeps the earlier entry, because distinctBy
        // keeps the first, so the list does not change. A seventh new spelling pushes out the
        // oldest of six.
        val previous = sessionSummary
        // Keep only the six most recent distinct words that were not recalled strongly.
        val challengingWords = if (recallSignal != null && recallSignal != RecallSignal.STRONG) {
            (previous.challengingWords + StudyRecallWord(attempt.word.spelling, attempt.word.meaning))
                .distinctBy { it.spelling }
                .takeLast(6)
        } else {
            previous.challengingWords
        }
        // Answer counts are rebuilt from the events. The recall counters, the total time and the
        // timed-answer count add to the previous summary.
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
        // Screen visibility is passed to the response timer.
        responseTimer.setVisible(visible)
    }

    /**
     * A null value leaves the answer untimed: no recall signal, and no addition to the timed
     * totals.
     */
    internal fun responseTimeSinceQuestionShown(): Long? = responseTimer.elapsedMs()

    private fun refreshProgress() {
        // Runs under the current study request, so exiting cancels it. Errors are reported only
        // while that request is still current.
        val launchSessionId = studyWork.sessionId ?: return
        studyWork.launch(launchSessionId) {
            try {
                refreshProgressNow()
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                studyWork.ensureCurrent(launchSessionId)
                fail(error)
            }
        }
    }

    /**
     * Unlike refresh, this does not read settings again or reload the month and statistics-screen
     * data. It uses the wordbook from the cached settings.
     */
    private suspend fun refreshProgressNow() {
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
        val app = getApplication<Application>()
        ProgressWidgetUpdater.updateAll(app)
        DiagnosticLogStore.record(
            "PROGRESS_REFRESH",
            "new=${_today.value.newAnswers} review=${_today.value.reviewAnswers} answers=${_today.value.answers}",
        )
    }

    // Waits for the pending commit; if it failed, commits the current attempt again and waits for that.
    private suspend fun awaitCurrentCommit() {
        try {
            currentCommit?.await()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Only one retry is made. Without a current attempt the original error is rethrown,
            // and if the retry fails its error goes to the caller. The retry becomes
            // currentCommit, so later waits see it.
            val attempt = currentAttempt ?: throw error
            val retry = viewModelScope.async(Dispatchers.IO) {
                repository.commitAnswer(attempt)
            }
            currentCommit = retry
            retry.await()
        }
    }

    // Waits for the pending resolution; if it failed, falls back to waiting for the commit.
    private suspend fun awaitCurrentResolution() {
        try {
            // A resolution only waits for the commit, and for spelling it also logs. So its
            // failure comes from the commit, and the commit wait falls back to the retry.
            currentResolution?.await()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            awaitCurrentCommit()
        }
    }

    private fun fail(error: Throwable) {
        // Falls back to the exception's class name when there is no message. Every error is logged
        // as DB_ERROR, including search and AI configuration errors, and shown through lastError.
        val message = error.message ?: error.javaClass.simpleName
        DiagnosticLogStore.record("DB_ERROR", message)
        _study.update {
            it.copy(
                lastError = message,
            )
        }
    }

    /**
     * Loads every piece of learning data in parallel and returns a copy of [request]
     * carrying the complete learning progress context.
     */
    private suspend fun CoroutineScope.attachFullLearningProgress(
        request: AiCompanionRequest,
    ): AiCompanionRequest {
        // All ten loads start before the first await, so they run at the same time. Awaiting them
        // in order only collects the results.
        val booksDeferred = async { loadBooks() }
        val wrongWordsDeferred = async { loadWrongWords() }
        val learnedFactsDeferred = async { loadLearnedFacts() }
        val wrongFactsDeferred = async { loadWrongFacts() }
        val archivedWordsDeferred = async { loadArchivedWords() }
        val uncertainWordsDeferred = async { loadUncertainWords() }
        val todayDeferred = async { loadToday() }
        val weekDeferred = async { loadWeek() }
        val monthDeferred = async { loadMonth() }
        val allTimeDeferred = async { loadAllTime() }

        val books = booksDeferred.await()
        val wrongWords = wrongWordsDeferred.await()
        val learnedFacts = learnedFactsDeferred.await()
        val wrongFacts = wrongFactsDeferred.await()
        val archivedWords = archivedWordsDeferred.await()
        val uncertainWords = uncertainWordsDeferred.await()
        // A null count from the repository becomes a zero-valued context through toAiContext.
        val today = todayDeferred.await().toAiContext()
        val week = weekDeferred.await().toAiContext()
        val month = monthDeferred.await().toAiContext()
        val allTime = allTimeDeferred.await().toAiContext()
        // A wrong word whose wordbook is missing from this map gets an empty wordbook name.
        val bookNames = books.associate { it.id to it.name }

        val context = AiLearningProgressContext(
            today = today,
            lastSevenDays = week,
            currentMonth = month,
            allTime = allTime,
            wordbooks = books.map { book ->
                AiWordbookProgressContext(
                    name = book.name,
                    wordCount = book.wordCount,
                    learnedCount = book.learnedCount,
                    dueCount = book.dueCount,
                    unresolvedWrong = book.wrongCount,
                    current = book.current,
                    taskEnabled = book.taskEnabled,
                )
            },
            unresolvedWrongWords = wrongWords.map { item ->
                AiWrongWordContext(
                    word = item.spelling,
                    meaning = item.meaning,
                    wrongCount = item.wrongCount,
                    wordbookName = bookNames[item.wordbookId].orEmpty(),
                )
            },
            recentLearnedWords = learnedFacts.map { item ->
                AiWordLearningFactContext(
                    word = item.spelling,
                    meaning = item.meaning,
                    wordbookName = item.wordbookName,
                    answerCount = item.answerCount,
                    wrongCount = item.wrongCount,
                    lastAnsweredAt = item.lastAnsweredAt,
                )
            },
            wrongAnswerWords = wrongFacts.map { item ->
                AiWordLearningFactContext(
                    word = item.spelling,
                    meaning = item.meaning,
                    wordbookName = item.wordbookName,
                    answerCount = item.answerCount,
                    wrongCount = item.wrongCount,
                    lastAnsweredAt = item.lastAnsweredAt,
                )
            },
            archivedWords = archivedWords.map { item ->
                AiLearningFlagContext(
                    word = item.spelling,
                    meaning = item.meaning,
                    wordbookName = item.wordbookName,
                )
            },
            uncertainWords = uncertainWords.map { item ->
                AiLearningFlagContext(
                    word = item.spelling,
                    meaning = item.meaning,
                    wordbookName = item.wordbookName,
                )
            },
        )
        // The when has no else branch yet covers every case, so AiCompanionRequest is sealed, and
        // each of its four kinds receives the same context.
        return when (request) {
            is AiConversationRequest -> request.copy(learningProgress = context)
            is AiDailyPlanRequest -> request.copy(learningProgress = context)
            is AiWrongReviewRequest -> request.copy(learningProgress = context)
            is AiWordExplanationRequest -> request.copy(learningProgress = context)
        }
    }

    /**
     * Null is replaced with a StudyCounts built from its default arguments before the fields are
     * copied.
     */
    private fun StudyCounts?.toAiContext(): AiStudyCountsContext = (this ?: StudyCounts()).let {
        AiStudyCountsContext(it.answers, it.correct, it.wrong, it.newAnswers, it.reviewAnswers, it.retryAnswers, it.activeDays)
    }

    private suspend fun loadBooks(): List<WordbookSummary> = repository.allWordbooks()

    private suspend fun loadWrongWords(): List<WordWithWrong> = repository.allUnresolvedWrong()

    /**
     * Asks for at most 120 recently learned facts. The wrong-answer facts below use the same
     * limit.
     */
    private suspend fun loadLearnedFacts(): List<WordLearningFact> =
        repository.recentLearnedWordFacts(120)

    private suspend fun loadWrongFacts(): List<WordLearningFact> = repository.recentWrongAnswerFacts(120)

    private suspend fun loadArchivedWords(): List<LearningFlaggedWord> =
        repository.archivedLearningWords()

    private suspend fun loadUncertainWords(): List<LearningFlaggedWord> =
        repository.uncertainLearningWords()

    private suspend fun loadToday(): StudyCounts? = repository.allWordbooksTodayCounts()

    private suspend fun loadWeek(): StudyCounts? = repository.allWordbooksWeekCounts()

    private suspend fun loadMonth(): StudyCounts? =
        repository.allWordbooksMonthStatistics(YearMonth.now()).counts

    private suspend fun loadAllTime(): StudyCounts? = repository.allTimeCounts()

    private suspend fun refreshStatistics(allWordbooks: Boolean, selectedStatsYear: Int, selectedStatsMonth: Int) {
        // Year and month become a YearMonth. In single-wordbook mode the wordbook is read from
        // settings at call time.
        val month = YearMonth.of(selectedStatsYear, selectedStatsMonth)
        val wordbookId = settings.value.wordbookId
        val today = if (allWordbooks) repository.allWordbooksTodayCounts() else repository.todayCounts(wordbookId)
        val week = if (allWordbooks) repository.allWordbooksWeekCounts() else repository.weekCounts(wordbookId)
        val snapshot = if (allWordbooks) repository.allWordbooksMonthStatistics(month) else repository.monthStatistics(wordbookId, month)
        // A load that finishes after the screen asked for another month or scope is dropped.
        if (allWordbooks != statisticsAllWordbooks || month != statisticsShownMonth) return
        _statisticsToday.value = today
        _statisticsWeek.value = week
        _statisticsMonth.value = snapshot
    }

    private suspend fun buildStudyEngine(
        candidates: List<StudyCandidate>,
        pool: List<WordEntity>,
        sessionId: String,
        initialIndex: Int,
        restored: ActiveStudySession?,
    ): StudyEngine {
        // The word order follows the candidates. Types are keyed by word id, so if a word id
        // appears twice, the later candidate's type wins.
        val words = candidates.map { it.word }
        val types = candidates.associate { it.word.wordId to it.type }
        // Saved options apply only when resuming at the same question.
        val restoredOptions = restored
            ?.takeIf { it.index == initialIndex }
            ?.questionOptions
            .orEmpty()
        // Calling question() here computes the first question inside the caller's
        // Default-dispatcher context, before the engine is handed back.
        return StudyEngine(
            cards = words,
            candidateTypes = types,
            distractorPool = pool,
            sessionId = sessionId,
            initialIndex = initialIndex,
            restoredOptions = restoredOptions,
        ).also { it.question() }
    }

    private suspend fun prepareQuestion(currentEngine: StudyEngine, nextIndex: Int): StudyQuestion {
        // A missing question throws IllegalArgumentException. The advance's catch turns it into a
        // persistence error.
        return requireNotNull(currentEngine.questionAt(nextIndex))
    }

    private suspend fun continueWrongExplanationResolution(commit: Deferred<AnswerCommitResult>?) {
        // With no commit it returns at once. Otherwise it finishes when the answer is stored, or
        // throws the commit's error.
        commit?.await()
    }

    private suspend fun submitSpellingResolution(
        commit: Deferred<AnswerCommitResult>?,
        question: StudyQuestion,
    ) {
        commit?.await()
        // The log is written only after the commit. retainedInWrongBook is always logged as true
        // here.
        DiagnosticLogStore.record(
            "SPELLING_CORRECTED",
            "attemptId=${question.attemptId} retainedInWrongBook=true",
        )
    }

    /**
     * Called on the IO dispatcher by openAiTutorConversation.
     */
    private fun loadAiTutorSession(sessionId: String): StoredAiChatSession? = aiChatHistory.session(sessionId)

    private fun deleteAiTutorSession(sessionId: String): List<StoredAiChatSession> {
        // Deletes the session, then returns the sessions that remain. It runs on the IO
        // dispatcher, called from deleteAiTutorConversation.
        aiChatHistory.delete(sessionId)
        return aiChatHistory.sessions()
    }
}
