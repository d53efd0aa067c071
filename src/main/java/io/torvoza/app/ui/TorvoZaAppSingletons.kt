/*
 * Holds the app's fixed Compose labels, icons and small content blocks as lambdas stored once in a
 * singleton object, so the same instances are reused on every recomposition. Each value has a
 * receiver type matching a Material 3 slot: RowScope for button-style content, LazyItemScope for
 * lazy-list items, and a bare function type for dialog titles, texts and menu item texts. None of
 * them take parameters or hold state. Colors come from the `visual` value, and only a few entries
 * pass their own styling.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.torvoza.app.R

/**
 * Because each lambda is built once when the object loads, callers get the same instance on every
 * recomposition. Compose can then treat the slot argument as unchanged rather than as a new
 * lambda.
 */
internal object TorvoZaAppSingletons {
    @JvmField
    val viewDiagnosticsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "查看诊断")
    }
    @JvmField
    val gotItLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "知道了")
    }
    @JvmField
    val previousCrashTitle: @Composable () -> Unit = @Composable {
        Text(text = "检测到上次异常退出")
    }
    @JvmField
    val exportReminderLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "学习记录值得保存，导出一份备份吧")
    }
    @JvmField
    val exportReminderDismissLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "关闭提示")
    }
    /**
     * The style parameter supplies the small label size, while the explicit `color` argument takes
     * precedence over any color the style carries.
     */
    @JvmField
    val backupOverdueLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "已超过 30 天未导出备份",
            color = visual.secondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    /**
     * Padding is applied on the Text itself, so the 18 dp inset travels with the message in
     * whatever container shows it.
     */
    @JvmField
    val lowEnergyRestContent: @Composable () -> Unit = @Composable {
        Text(
            text = "今天没有到期复习，也没有待处理错词。安心休息。",
            modifier = Modifier.padding(18.dp),
            color = visual.secondary,
        )
    }
    @JvmField
    val restTodayLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "今天先休息")
    }
    @JvmField
    val exitStudyTitle: @Composable () -> Unit = @Composable {
        Text(text = "暂时退出学习？")
    }
    @JvmField
    val exitStudyText: @Composable () -> Unit = @Composable {
        Text(text = "当前已完成的进度已经保存。")
    }
    @JvmField
    val exitStudyLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "退出学习")
    }
    @JvmField
    val continueStudyLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "继续学习")
    }
    /**
     * Renders a single glyph at 23 sp in the TorvoZaKaiti family, so it draws as a larger symbol
     * rather than as ordinary button text.
     */
    @JvmField
    val archiveWordLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "归",
            fontSize = 23.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = TorvoZaKaiti,
        )
    }
    @JvmField
    val pronounceLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "听发音")
    }
    @JvmField
    val wrongExportLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "导出")
    }
    @JvmField
    val restoreLearningLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "恢复学习")
    }
    @JvmField
    val markMasteredLabel: @Composable () -> Unit = @Composable {
        Text(text = "✓ 标记掌握")
    }
    @JvmField
    val tooEasyLabel: @Composable () -> Unit = @Composable {
        Text(text = "✕ 太简单")
    }
    @JvmField
    val keepWrongLabel: @Composable () -> Unit = @Composable {
        Text(text = "保持错题")
    }
    /**
     * painterResource loads the drawable during composition. The explicit 20 dp size and accent
     * tint override the Icon defaults, and contentDescription is what accessibility services
     * announce.
     */
    @JvmField
    val previousMonthIcon: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "上个月",
            modifier = Modifier.size(20.dp),
            tint = visual.accent,
        )
    }
    /**
     * Uses the same size and tint as the previous-month icon, with a different drawable, so the
     * two arrows match visually.
     */
    @JvmField
    val nextMonthIcon: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            painter = painterResource(R.drawable.ic_chevron_right),
            contentDescription = "下个月",
            modifier = Modifier.size(20.dp),
            tint = visual.accent,
        )
    }
    @JvmField
    val deleteWordbookTitle: @Composable () -> Unit = @Composable {
        Text(text = "永久删除词书？")
    }
    @JvmField
    val deleteWordbookText: @Composable () -> Unit = @Composable {
        Text(text = "将删除该词书的词条、学习状态和当前错题；历史学习事实仍保留。")
    }
    /**
     * Only the text color changes here: `visual.error` marks the destructive choice, and the
     * surrounding button keeps its own styling.
     */
    @JvmField
    val deleteWordbookConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "删除", color = visual.error)
    }
    @JvmField
    val deleteWordbookCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消")
    }
    @JvmField
    val newWordbookLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "新建")
    }
    @JvmField
    val importWordbookLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "导入词书")
    }
    @JvmField
    val downloadTemplateLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "下载模板")
    }
    /**
     * The LazyItemScope receiver means this can be given directly as a lazy list item's content.
     * The 10 dp top padding separates the section heading from the items above it.
     */
    @JvmField
    val archivedSectionTitle: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            text = "已归档",
            modifier = Modifier.padding(top = 10.dp),
            color = visual.secondary,
        )
    }
    @JvmField
    val wordbookMenuLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "管理")
    }
    @JvmField
    val exportWordbookLabel: @Composable () -> Unit = @Composable {
        Text(text = "导出词书")
    }
    @JvmField
    val restoreWordbookLabel: @Composable () -> Unit = @Composable {
        Text(text = "恢复词书")
    }
    /**
     * Repeats the error color used by the delete confirmation, so both destructive entries look
     * alike.
     */
    @JvmField
    val deletePermanentlyLabel: @Composable () -> Unit = @Composable {
        Text(text = "永久删除", color = visual.error)
    }
    @JvmField
    val addWordLabel: @Composable () -> Unit = @Composable {
        Text(text = "添加单词")
    }
    @JvmField
    val renameWordbookLabel: @Composable () -> Unit = @Composable {
        Text(text = "重命名")
    }
    @JvmField
    val archiveWordbookLabel: @Composable () -> Unit = @Composable {
        Text(text = "归档词书")
    }
    @JvmField
    val setCurrentLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "设为当前")
    }
    @JvmField
    val startTaskLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "开始任务")
    }
    @JvmField
    val freeStudyLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "自由学习")
    }
    @JvmField
    val addWordTitle: @Composable () -> Unit = @Composable {
        Text(text = "添加单词")
    }
    @JvmField
    val addWordConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "添加")
    }
    /**
     * Several cancel labels below render identical text but are separate instances. Changing one
     * does not affect the others.
     */
    @JvmField
    val addWordCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消")
    }
    @JvmField
    val wordbookNameSaveLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "保存")
    }
    @JvmField
    val wordbookNameCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消")
    }
    /**
     * An empty body composes nothing. It gives a slot that requires a lambda a no-op value that is
     * still allocated only once.
     */
    @JvmField
    val wordbooksEmptyContent: @Composable () -> Unit = @Composable {
    }
    @JvmField
    val manageWordbooksLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "管理")
    }
    @JvmField
    val systemThemeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "系统")
    }
    @JvmField
    val lightThemeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "浅色")
    }
    @JvmField
    val darkThemeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "深色")
    }
    @JvmField
    val pickBackgroundLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "选择")
    }
    @JvmField
    val clearBackgroundLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "清除")
    }
    @JvmField
    val pickReminderTimeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "选择")
    }
    @JvmField
    val openNotificationSettingsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "打开系统通知设置")
    }
    /**
     * Like the earlier empty content, this emits no UI.
     */
    @JvmField
    val settingsEmptyContent: @Composable () -> Unit = @Composable {
    }
    @JvmField
    val deleteApiKeyLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "删除本机 API Key")
    }
    @JvmField
    val reminderTimeTitle: @Composable () -> Unit = @Composable {
        Text(text = "选择提醒时间")
    }
    @JvmField
    val reminderTimeSaveLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "保存")
    }
    @JvmField
    val reminderTimeCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消")
    }
    @JvmField
    val restoreBackupTitle: @Composable () -> Unit = @Composable {
        Text(text = "恢复这份备份？")
    }
    @JvmField
    val restoreBackupConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "确认恢复")
    }
    @JvmField
    val restoreBackupCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消")
    }
    @JvmField
    val legacyImportTitle: @Composable () -> Unit = @Composable {
        Text(text = "增量导入旧版 TorvoZa 数据？")
    }
    @JvmField
    val legacyImportConfirmLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "确认增量导入")
    }
    @JvmField
    val legacyImportCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "取消")
    }
    @JvmField
    val exportBackupLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "导出")
    }
    @JvmField
    val pickRestoreFileLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "选择文件")
    }
    @JvmField
    val pickLegacyFileLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "选择文件")
    }
    @JvmField
    val openDownloadPageLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "前往下载页")
    }
    @JvmField
    val checkUpdateLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "检查")
    }
    @JvmField
    val refreshLogLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "刷新")
    }
    @JvmField
    val copyLogLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "复制")
    }
    @JvmField
    val clearLogLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "清除")
    }
    /**
     * The minus and plus glyphs are single characters chosen for display. Callers that need the
     * step amount must supply it themselves, because these lambdas only draw text.
     */
    @JvmField
    val decreaseTargetLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "−")
    }
    @JvmField
    val increaseTargetLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "＋")
    }
    /**
     * Delegates to AiTutorBubble with a fixed first argument and a fixed placeholder string. It is
     * built as a lazy item so it can be appended to the chat list.
     */
    @JvmField
    val tutorLoadingContent: @Composable LazyItemScope.() -> Unit = @Composable {
        AiTutorBubble(false, "正在读取学习摘要并组织回答…")
    }
    @JvmField
    val analyzeProgressLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "分析今天的进度")
    }
    @JvmField
    val reviewWrongsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "陪我复盘错题")
    }
    @JvmField
    val checkReviewPaceLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "检查复习节奏")
    }
    @JvmField
    val newChatLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "新对话")
    }
    /**
     * Sets an explicit `visual.secondary` color so this label renders in a muted tone. Most other
     * labels here inherit color from their container.
     */
    @JvmField
    val modelAndApiLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "模型与 API", color = visual.secondary)
    }
    /**
     * TextAlign.Center applies within the width the Text is measured at. The centering shows when
     * the parent stretches the Text or the text wraps.
     */
    @JvmField
    val todayDoneContent: @Composable () -> Unit = @Composable {
        Text(
            text = "今日已完成",
            modifier = Modifier.padding(vertical = 15.dp),
            color = visual.accent,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )
    }
    /**
     * Builds a full-width row that the caller can wrap in a clickable container. The horizontal
     * and vertical padding sit inside fillMaxWidth, so they shrink the content area, not the row's
     * width.
     */
    @JvmField
    val lowEnergyEntryContent: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 17.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` is available only inside the Row's scope. It gives the text column all
            // the width left after the fixed 20 dp icon, which keeps the icon pinned to the end
            // edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "低能量空间",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A 3 dp spacer separates the title from the description, instead of padding on
                // either Text.
                Spacer(Modifier.height(3.dp))
                Text(
                    text = "只复习 3 个，不学新词，不要求拼写",
                    color = visual.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The content description labels the whole row for screen readers, since neither Text
            // gives the row an action name.
            Icon(
                painter = painterResource(R.drawable.ic_chevron_right),
                contentDescription = "进入低能量空间",
                modifier = Modifier.size(20.dp),
                tint = visual.accent,
            )
        }
    }
    @JvmField
    val updateAdviceLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "更新建议")
    }
    @JvmField
    val adviceRetryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "重试")
    }
    @JvmField
    val todayAdviceLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "今日建议")
    }
    @JvmField
    val wrongMnemonicsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "错词助记")
    }
    /**
     * Like every label in this object, this only draws its text. What happens on tap depends
     * entirely on the button or slot it is passed to.
     */
    @JvmField
    val stopHereLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "先到这里")
    }
    @JvmField
    val goBackLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "回到上一页")
    }
}
