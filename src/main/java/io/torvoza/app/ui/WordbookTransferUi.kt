/*
 * Jetpack Compose dialogs for moving wordbooks in and out of the app: an import preview that shows
 * what a parsed file yields before anything is saved, and two export dialogs where the user picks
 * a file format. The preview reads everything from a ParsedWordbook and gates its confirm button
 * on canImport, so the caller's onConfirm can only fire for an importable result. Both export
 * dialogs build their options from the shared ExportChoice row, which passes the picked
 * WordbookExportFormat straight to onFormat. No dialog dismisses itself; closing is left to the
 * caller through onDismiss or its own handling of the callbacks.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.export.WordbookExportFormat
import io.torvoza.app.data.importer.ImportIssue
import io.torvoza.app.data.importer.ImportIssueSeverity
import io.torvoza.app.data.importer.ParsedWordbook

/**
 * Shows a parsed import in three stacked parts: errors, then warnings, then up to ten sample
 * entries. The body is capped at 500dp and scrolls, so long issue or entry lists stay inside the
 * dialog.
 */
@Composable
fun WordbookImportPreviewDialog(
    preview: ParsedWordbook,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                // The title switches on canImport: it names the wordbook when the file can be
                // imported, and asks for corrections when it cannot.
                Text(if (preview.canImport) "准备导入《${preview.name}》" else "导入文件需要修正")
                Spacer(Modifier.height(4.dp))
                // Shows recognized rows next to usable entries, so dropped rows show up as a gap;
                // for example, 120 rows with 115 entries means five rows produced no entry.
                Text(
                    text = "${preview.format} · 识别 ${preview.totalRows} 行 · 可用 ${preview.entries.size} 条",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 500.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Errors come before warnings so the problems that block import are read first;
                // each section is omitted entirely when its list is empty.
                if (preview.errors.isNotEmpty()) {
                    ImportIssueSection(
                        title = "需要修正 · ${preview.errors.size}",
                        issues = preview.errors,
                        error = true,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                if (preview.warnings.isNotEmpty()) {
                    ImportIssueSection(
                        title = "请确认 · ${preview.warnings.size}",
                        issues = preview.warnings,
                        error = false,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                if (preview.entries.isNotEmpty()) {
                    Text(
                        text = "词条预览",
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(7.dp))
                    // Only the first ten entries are drawn, numbered from 1.
                    preview.entries.take(10).forEachIndexed { index, entry ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                            Text(
                                text = "${index + 1}. ${entry.word}",
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                text = entry.meaning,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Draws dividers between shown entries only, never after the last one.
                        // With 3 entries, lastIndex is 2, so dividers follow indices 0 and 1; with
                        // 25 entries the bound is min(9, 24) = 9, so dividers follow 0 through 8
                        // and none follows the tenth row.
                        if (index < minOf(9, preview.entries.lastIndex)) {
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }
                    }
                    // Counts the entries left out of the preview, for example 25 entries gives "15
                    // more".
                    if (preview.entries.size > 10) {
                        Text(
                            text = "另有 ${preview.entries.size - 10} 条，将按当前顺序导入。",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 7.dp),
                        )
                    }
                }
                // When canImport is false, a note explains that nothing is written to the database
                // while errors remain; the confirm button below is disabled for the same
                // condition.
                if (!preview.canImport) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "为保护词书质量，存在错误时不会写入数据库。修改原文件后重新选择即可。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = preview.canImport,
            ) {
                // The button label follows the same canImport switch as the title, so the disabled
                // state reads as "fix first" rather than an inert import action.
                Text(if (preview.canImport) "导入并使用" else "请先修正")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = WordbookTransferUiSingletons.importPreviewCancelLabel)
        },
    )
}

/**
 * Renders one titled list of issues as cards. The section colour comes from the error flag, but
 * each card's colours come from that issue's own severity, so the two can differ when a list mixes
 * severities.
 */
@Composable
private fun ImportIssueSection(
    title: String,
    issues: List<ImportIssue>,
    error: Boolean,
) {
    Text(
        text = title,
        color = if (error) MaterialTheme.colorScheme.error else Color(0xFF8A6418),
        fontWeight = FontWeight.Medium,
    )
    Spacer(Modifier.height(6.dp))
    // At most twelve cards are drawn; the overflow count is reported after the loop.
    issues.take(12).forEach { issue ->
        val colors = if (issue.severity == ImportIssueSeverity.ERROR) {
            MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.65f) to MaterialTheme.colorScheme.onErrorContainer
        } else {
            Color(0xFFFFF3D6) to Color(0xFF62470F)
        }
        val foreground = colors.second
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            shape = RoundedCornerShape(10.dp),
            color = colors.first,
        ) {
            Column(Modifier.padding(horizontal = 11.dp, vertical = 9.dp)) {
                Text(
                    text = buildString {
                        // The header is the location, followed by " · " and the field name when
                        // one is present. A null fieldName leaves just the location.
                        append(issue.location)
                        issue.fieldName?.let { append(" · ").append(it) }
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = foreground,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = issue.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = foreground,
                )
                // A suggestion line appears only when the issue carries one, and is drawn in a
                // lighter shade of the card's text colour.
                issue.suggestion?.let {
                    Text(
                        text = "建议：$it",
                        style = MaterialTheme.typography.labelSmall,
                        color = foreground.copy(alpha = 0.78f),
                    )
                }
            }
        }
    }
    // For example, 15 issues shows twelve cards and then a line saying three more remain.
    if (issues.size > 12) {
        Text(
            text = "另有 ${issues.size - 12} 个问题，请优先修复以上位置后重新检查。",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Lets the user pick an export format for one wordbook. Tapping a choice calls onFormat at once,
 * so the shared confirm slot is not needed to finish the choice.
 */
@Composable
fun WordbookExportFormatDialog(
    book: WordbookSummary,
    onFormat: (WordbookExportFormat) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("导出《${book.name}》") },
        text = {
            Column {
                // The ordering by error count is only described to the user here; this dialog
                // passes on nothing but the chosen format.
                Text("共 ${book.wordCount} 个词条，将按错误次数从高到低排列并附错误次数。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(8.dp))
                ExportChoice("Excel 表格", "保留词条信息和错误次数，适合编辑、分享和再次导入", WordbookExportFormat.XLSX, onFormat)
                ExportChoice("CSV 表格", "兼容性最好，适合其它背词软件和批量处理", WordbookExportFormat.CSV, onFormat)
                ExportChoice("PDF 文档", "排版固定，适合阅读、打印和发送", WordbookExportFormat.PDF, onFormat)
            }
        },
        confirmButton = WordbookTransferUiSingletons.wordbookExportEmptyConfirmContent,
        dismissButton = { TextButton(onClick = onDismiss, content = WordbookTransferUiSingletons.wordbookExportCancelLabel) },
    )
}

/**
 * Same format picker for exporting wrong words. allWordbooks changes only the title, and itemCount
 * is only displayed; neither reaches onFormat.
 */
@Composable
fun WrongBookExportFormatDialog(
    itemCount: Int,
    allWordbooks: Boolean,
    onFormat: (WordbookExportFormat) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (allWordbooks) "导出全部词书错题" else "导出当前词书错题") },
        text = {
            Column {
                Text(
                    text = "共 $itemCount 个错词，将按错误次数从高到低排列。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                ExportChoice("Excel 表格", "适合筛选、编辑和继续整理", WordbookExportFormat.XLSX, onFormat)
                ExportChoice("CSV 表格", "兼容性最好，适合跨软件处理", WordbookExportFormat.CSV, onFormat)
                ExportChoice("PDF 文档", "排版固定，适合阅读、打印和分享", WordbookExportFormat.PDF, onFormat)
            }
        },
        confirmButton = WordbookTransferUiSingletons.wrongExportEmptyConfirmContent,
        dismissButton = { TextButton(onClick = onDismiss, content = WordbookTransferUiSingletons.wrongExportCancelLabel) },
    )
}

/**
 * A full-width text button showing a title over a description; a click reports the format bound to
 * this row.
 */
@Composable
private fun ExportChoice(
    title: String,
    description: String,
    format: WordbookExportFormat,
    onFormat: (WordbookExportFormat) -> Unit,
) {
    TextButton(
        onClick = { onFormat(format) },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text(title, fontWeight = FontWeight.Medium)
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
