/*
 * Shows word search results as a capped lazy list and offers dialogs to edit or delete one match.
 * The list only forwards row callbacks; the caller decides when a dialog opens. Both dialogs
 * follow one pattern: a busy flag and an error message are held in composition state, and
 * confirming launches a coroutine that passes the work to saveEdit or deleteWord. Callbacks from
 * those functions set the error text and clear the busy flag. While the flag is set, the buttons,
 * the fields and outside dismissal are all ignored.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import io.torvoza.app.data.db.WordSearchMatch
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.repository.WordImportEntry
import kotlinx.coroutines.launch

@Composable
fun WordSearchResultsList(
    matches: List<WordSearchMatch>,
    modifier: Modifier = Modifier,
    onEdit: (WordSearchMatch) -> Unit = {},
    onDelete: (WordSearchMatch) -> Unit = {}
) {
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Only the first 50 matches are listed; a notice is shown when there are more.
        if (matches.size > TorvoZaRepository.WORD_SEARCH_LIMIT) {
            // The notice appears only when the size is strictly greater than the limit, so a list
            // of exactly the limit shows no notice. It is emitted as the first item, before any
            // row.
            item { WordSearchLimitNotice() }
        }
        // take returns the whole list when it is shorter than the limit. The same rows list is
        // indexed by the item lambda and passed to the key and content-type helpers, so their
        // indices line up.
        val rows = matches.take(TorvoZaRepository.WORD_SEARCH_LIMIT)
        // The key lambda joins wordbook id and word id, for example "3:17". The same word id in
        // two wordbooks therefore yields two distinct strings.
        items(
            count = rows.size,
            key = WordSearchResultsListKey({ match -> "${match.word.wordbookId}:${match.word.wordId}" }, rows),
            contentType = WordSearchResultsListContentType(WordSearchResultsListDefaultContentType, rows),
        ) { index ->
            WordSearchResultItem(match = rows[index], onEdit = onEdit, onDelete = onDelete)
        }
    }
}

/**
 * Shown above the rows when a search finds more than the 50 it lists.
 */
@Composable
fun WordSearchLimitNotice() {
    Text(
        text = "只显示前 50 条结果，请输入更完整的拼写缩小范围。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
fun WordEditorDialog(
    match: WordSearchMatch,
    onSave: suspend (WordImportEntry) -> Unit,
    onDismiss: () -> Unit
) {
    // rememberSaveable keeps the drafts across activity recreation. The initial values are read
    // from match only when this state is first created.
    var spelling by rememberSaveable {
        mutableStateOf(match.word.spelling)
    }
    var meaning by rememberSaveable {
        mutableStateOf(match.word.meaning)
    }
    var phonetic by rememberSaveable {
        // A null phonetic or example becomes an empty string so the text field always has a value
        // to edit.
        mutableStateOf(match.word.phonetic.orEmpty())
    }
    var example by rememberSaveable {
        mutableStateOf(match.word.example.orEmpty())
    }
    // The busy flag and error use plain remember, so they start over as false and null after
    // recreation while the drafts survive.
    var isSaving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope belongs to the dialog's composition, so a save still running is cancelled when
    // the dialog leaves composition.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !isSaving,
                onClick = {
                    if (!isSaving) {
                        // The flag is set before launching, and the surrounding check turns away a
                        // second click that arrives before recomposition disables the button.
                        isSaving = true
                        scope.launch {
                            // The field values are passed as they stand at launch time. saveEdit
                            // decides when onError and onFinished run; the lambdas here only store
                            // the message and clear the flag.
                            saveEdit(
                                onSave = onSave, onDismiss = onDismiss, spelling = spelling,
                                meaning = meaning, phonetic = phonetic, example = example,
                                onError = { error = it }, onFinished = { isSaving = false }
                            )
                        }
                    }
                }
            ) { Text(if (isSaving) "正在保存…" else "保存") }
        },
        dismissButton = {
            TextButton(enabled = !isSaving, onClick = onDismiss) { Text("取消") }
        },
        title = { Text("编辑单词") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "${match.wordbookName} · 修改后保留已有学习记录。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    value = spelling,
                    onValueChange = { spelling = it; error = null },
                    modifier = Modifier.fillMaxWidth().semantics {
                        contentDescription = "编辑英文单词"
                    },
                    enabled = !isSaving,
                    label = { Text("英文拼写") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = phonetic,
                    onValueChange = { phonetic = it; error = null },
                    modifier = Modifier.fillMaxWidth().semantics {
                        contentDescription = "编辑音标"
                    },
                    enabled = !isSaving,
                    label = { Text("音标，可选") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = meaning,
                    onValueChange = { meaning = it; error = null },
                    modifier = Modifier.fillMaxWidth().semantics {
                        contentDescription = "编辑中文释义"
                    },
                    enabled = !isSaving,
                    label = { Text("中文释义") },
                    singleLine = false,
                    minLines = 2
                )
                OutlinedTextField(
                    value = example,
                    onValueChange = { example = it; error = null },
                    modifier = Modifier.fillMaxWidth().semantics {
                        contentDescription = "编辑例句"
                    },
                    enabled = !isSaving,
                    label = { Text("例句，可选") },
                    singleLine = false,
                    minLines = 2
                )
                // The message line exists only while error is non-null, so the column does not
                // keep an empty slot.
                error?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}

@Composable
fun DeleteWordDialog(
    match: WordSearchMatch,
    onDelete: suspend () -> Unit,
    onDismiss: () -> Unit
) {
    // This flag plays the same role as isSaving in the editor: it blocks dismissal and repeated
    // confirms while the delete runs.
    var isDeleting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!isDeleting) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !isDeleting,
                onClick = {
                    if (!isDeleting) {
                        isDeleting = true
                        scope.launch {
                            // The arguments are positional: delete action, dismiss, error setter,
                            // then the callback that clears the flag.
                            deleteWord(onDelete, onDismiss, { error = it }, { isDeleting = false })
                        }
                    }
                }
            ) {
                // The confirm label uses the error color to mark the action as destructive,
                // including while it shows the in-progress text.
                Text(
                    text = if (isDeleting) "正在删除…" else "删除",
                    color = MaterialTheme.colorScheme.error
                )
            }
        },
        dismissButton = {
            TextButton(enabled = !isDeleting, onClick = onDismiss) { Text("取消") }
        },
        title = { Text("删除单词") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both the spelling and the wordbook name are shown because the same spelling can
                // exist in several wordbooks.
                Text("${match.word.spelling} · ${match.wordbookName}")
                Text("将移除此词及当前学习状态、错题；历史学习记录仍保留。")
                error?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}
