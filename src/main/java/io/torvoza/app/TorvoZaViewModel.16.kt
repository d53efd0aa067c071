package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.export.WrongBookExportCodec
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.repository.WordbookExportData
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.reminder.ReminderAvailability
import io.torvoza.app.reminder.ReminderNotifications
import io.torvoza.app.reminder.parseReminderClockTime
import io.torvoza.app.widget.ProgressWidgetUpdater
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var repository: TorvoZaRepository
    internal lateinit var _settings: MutableStateFlow<TorvoZaSettings>
    val settings: StateFlow<TorvoZaSettings>
        get() = _settings

    private lateinit var _allWrongWords: MutableStateFlow<List<WordWithWrong>>

    private lateinit var _wordbooks: MutableStateFlow<List<WordbookSummary>>

    internal lateinit var _notice: MutableStateFlow<String?>

    fun restoreLearningWord(wordbookId: String, wordId: Int) {
        viewModelScope.launch {
            // A failed restore goes to fail() and skips both the notice and refresh().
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
        val words = if (allWordbooks) _allWrongWords.value else _allWrongWords.value.filter { it.wordbookId == id }
        // If the current id matches no loaded wordbook, the title falls back to the generic
        // "current wordbook" label.
        val title = if (allWordbooks) "TorvoZa 全部错题" else "${_wordbooks.value.firstOrNull { it.id == id }?.name ?: "当前词书"} 错题本"
        return WrongBookExportCodec.data(words, title)
    }

    fun setDailyNewTarget(value: Int) {
        // The order matters: save the target, reload settings from the repository, then redraw
        // widgets so they show the new target.
        viewModelScope.launch { repository.setDailyNewTarget(value); _settings.value = repository.currentSettings(); ProgressWidgetUpdater.updateAll(getApplication()) }
    }

    fun setDailyReviewTarget(value: Int) {
        viewModelScope.launch { repository.setDailyReviewTarget(value); _settings.value = repository.currentSettings(); ProgressWidgetUpdater.updateAll(getApplication()) }
    }

    fun setReminderTime(value: String) {
        // Parsing happens before any coroutine starts, so bad input only sets a notice and never
        // reaches the repository.
        val parsed = parseReminderClockTime(value)
        if (parsed == null) { _notice.value = "提醒时间格式应为 HH:mm"; return }
        viewModelScope.launch {
            // An enabled reminder goes through enableReminder with the normalized time; a disabled
            // one only stores that time and stays off.
            if (settings.value.reminderEnabled) enableReminder(parsed.normalized)
            else { repository.setReminder(false, parsed.normalized); _notice.value = "提醒时间已设置为 ${parsed.normalized}" }
        }
    }

    fun sendTestReminder() {
        val delivered = ReminderNotifications.show(getApplication(), true)
        val availability = ReminderNotifications.availability(getApplication())
        // The availability message appears only when the test notification was not delivered; both
        // outcomes are logged.
        _notice.value = if (delivered) "测试通知已发送，请检查通知栏" else reminderUnavailableMessage(availability)
        DiagnosticLogStore.record("REMINDER_TEST", "delivered=$delivered availability=${availability.name}")
    }

    internal fun reminderUnavailableMessage(availability: ReminderAvailability): String = when (availability) {
        ReminderAvailability.RUNTIME_PERMISSION_REQUIRED -> "每日提醒默认设为 20:00；授予通知权限后生效"
        ReminderAvailability.APP_NOTIFICATIONS_DISABLED -> "系统已关闭 TorvoZa 通知，请先打开系统通知设置"
        ReminderAvailability.CHANNEL_DISABLED -> "“学习提醒”通知类别已关闭，请在系统通知设置中打开"
        ReminderAvailability.AVAILABLE -> "提醒当前可用"
    }

    fun switchWordbook(value: String) {
        // Settings are replaced with the newly selected wordbook before refresh() runs.
        viewModelScope.launch { repository.switchWordbook(value); _settings.value = repository.currentSettings(); refresh() }
    }

    fun createWordbook(name: String) {
        viewModelScope.launch { repository.createWordbook(name); refresh() }
    }

}
