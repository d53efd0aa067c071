package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.StudySource
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.WordSearchMatch
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.export.WordbookExportFormat
import io.torvoza.app.data.importer.WordbookImportParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The wordbooks: create, import, the template, word search across books, and each book's card,
 * the active ones first and the archived ones below them.
 */
@Composable
internal fun WordbooksScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val wordbooks by vm.wordbooks.collectAsState()
    val search by vm.wordSearchResults.collectAsState()
    val importPreview by vm.importPreview.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    var newName by remember { mutableStateOf<String?>(null) }
    // The rows' actions write these; the dialogs below open from them.
    val renameId = remember { mutableStateOf<String?>(null) }
    val renameName = remember { mutableStateOf<String?>(null) }
    val addWordBookId = remember { mutableStateOf<String?>(null) }
    val deleteId = remember { mutableStateOf<String?>(null) }
    val exportDialogBook = remember { mutableStateOf<WordbookSummary?>(null) }
    var exportBook by remember { mutableStateOf<WordbookSummary?>(null) }
    var editing by remember { mutableStateOf<WordSearchMatch?>(null) }
    var deleting by remember { mutableStateOf<WordSearchMatch?>(null) }

    // Each format's document is created with its own type; the chosen book is written into it.
    val export = { uri: Uri?, write: suspend (Context, Uri, TorvoZaViewModel, WordbookSummary) -> Unit ->
        val book = exportBook
        if (uri != null && book != null) scope.launch { write(context, uri, vm, book) }
    }
    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(WordbookExportFormat.CSV.mimeType)) { export(it, ::exportCsvWordbook) }
    val xlsxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(WordbookExportFormat.XLSX.mimeType)) { export(it, ::exportXlsx) }
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(WordbookExportFormat.PDF.mimeType)) { export(it, ::exportPdf) }
    val templateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(WordbookExportFormat.XLSX.mimeType)) { uri ->
        if (uri != null) scope.launch { exportTemplate(context, uri, vm) }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val bytes = (context.contentResolver.openInputStream(uri) ?: error("无法读取文件")).use { it.readBytes() }
                    WordbookImportParser.parse(displayName(context, uri), bytes)
                }
            }
                .onSuccess(vm::prepareImport)
                .onFailure { vm.reportNotice("读取文件失败：${it.message}") }
        }
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        TorvoZaTopBar("词书") { navController.popBackStack() }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { newName = "" }, content = TorvoZaAppSingletons.newWordbookLabel)
            OutlinedButton(
                onClick = { importLauncher.launch(arrayOf(WordbookExportFormat.XLSX.mimeType, WordbookExportFormat.CSV.mimeType, "text/comma-separated-values")) },
                content = TorvoZaAppSingletons.importWordbookLabel,
            )
            OutlinedButton(onClick = { templateLauncher.launch("词书模板.xlsx") }, content = TorvoZaAppSingletons.downloadTemplateLabel)
        }
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                vm.setWordSearchQuery(it)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("搜索全部词书中的单词") },
            singleLine = true,
        )
        if (query.isNotBlank()) {
            WordSearchResultsList(search.matches, Modifier.weight(1f), onEdit = { editing = it }, onDelete = { deleting = it })
        } else {
            val active = wordbooks.filterNot { it.archived }
            val archived = wordbooks.filter { it.archived }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(active.size, WordbooksItemKey(WordbookSummary::id, active), WordbooksItemContentType(WordbooksNullKey.INSTANCE, active)) { index ->
                    WordbooksItemContent(active, vm, navController, renameId, renameName, addWordBookId, deleteId, exportDialogBook)
                        .invoke(this, index, currentComposer, 0)
                }
                if (archived.isNotEmpty()) {
                    item(content = TorvoZaAppSingletons.archivedSectionTitle)
                    items(archived.size, ItemKeyAt({ (it as WordbookSummary).id }, archived), ContentTypeAt(NullItemKey, archived)) { index ->
                        WordbooksItemContentPlain(archived, vm, navController, deleteId, exportDialogBook)
                            .invoke(this, index, currentComposer, 0)
                    }
                }
            }
        }
    }

    newName?.let { name ->
        WordbookNameDialog("新建词书", name, { newName = it }, onSave = { vm.createWordbook(name) }, onDismiss = { newName = null })
    }
    renameId.value?.let { id ->
        val name = renameName.value.orEmpty()
        WordbookNameDialog("重命名词书", name, { renameName.value = it }, onSave = { vm.renameWordbook(id, name) }, onDismiss = { renameId.value = null })
    }
    addWordBookId.value?.let { id ->
        AddWordDialog(onAdd = { word, meaning -> vm.addWord(id, word, meaning) }, onDismiss = { addWordBookId.value = null })
    }
    deleteId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteId.value = null },
            title = TorvoZaAppSingletons.deleteWordbookTitle,
            text = TorvoZaAppSingletons.deleteWordbookText,
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.deleteWordbook(id)
                        deleteId.value = null
                    },
                    content = TorvoZaAppSingletons.deleteWordbookConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { deleteId.value = null }, content = TorvoZaAppSingletons.deleteWordbookCancelLabel) },
        )
    }
    exportDialogBook.value?.let { book ->
        WordbookExportFormatDialog(
            book = book,
            onFormat = { format ->
                exportDialogBook.value = null
                exportBook = book
                val launcher = when (format) {
                    WordbookExportFormat.CSV -> csvLauncher
                    WordbookExportFormat.XLSX -> xlsxLauncher
                    WordbookExportFormat.PDF -> pdfLauncher
                }
                launcher.launch("${book.name}.${format.extension}")
            },
            onDismiss = { exportDialogBook.value = null },
        )
    }
    importPreview?.let { preview ->
        WordbookImportPreviewDialog(preview, onConfirm = vm::confirmImportAndUse, onDismiss = vm::cancelImport)
    }
    editing?.let { match ->
        WordEditorDialog(match, onSave = { entry -> vm.updateCustomWord(match.word, entry) }, onDismiss = { editing = null })
    }
    deleting?.let { match ->
        DeleteWordDialog(match, onDelete = { vm.deleteCustomWord(match.word) }, onDismiss = { deleting = null })
    }
}

/**
 * One wordbook's card in the compiled form that the list's item bodies call, on their composer:
 * its counts, the current mark, the task toggle, the study entries and the "管理" menu. The menu
 * offers what the book allows: an archived book is restored or deleted, an active own book takes
 * words, a new name or the archive, and every book exports.
 */
fun WordbookRow(
    book: WordbookSummary,
    vm: TorvoZaViewModel,
    navController: NavHostController,
    onRename: () -> Unit,
    onAdd: () -> Unit,
    onDelete: () -> Unit,
    onExport: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    val row: @Composable () -> Unit = {
        var menu by remember { mutableStateOf(false) }
        val choose = { action: () -> Unit ->
            menu = false
            action()
        }
        TorvoZaSection {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(book.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${book.wordCount} 词 · 已学 ${book.learnedCount} · 到期复习 ${book.dueCount} · 错题 ${book.wrongCount}",
                        color = visual.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (book.current) Text("当前", color = visual.accent, fontWeight = FontWeight.Medium)
                Box {
                    TextButton(onClick = { menu = true }, content = TorvoZaAppSingletons.wordbookMenuLabel)
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = TorvoZaAppSingletons.exportWordbookLabel, onClick = { choose(onExport) })
                        if (!book.builtIn && book.archived) {
                            DropdownMenuItem(text = TorvoZaAppSingletons.restoreWordbookLabel, onClick = { choose { vm.restoreWordbook(book.id) } })
                            DropdownMenuItem(text = TorvoZaAppSingletons.deletePermanentlyLabel, onClick = { choose(onDelete) })
                        } else if (!book.builtIn) {
                            DropdownMenuItem(text = TorvoZaAppSingletons.addWordLabel, onClick = { choose(onAdd) })
                            DropdownMenuItem(text = TorvoZaAppSingletons.renameWordbookLabel, onClick = { choose(onRename) })
                            DropdownMenuItem(text = TorvoZaAppSingletons.archiveWordbookLabel, onClick = { choose { vm.archiveWordbook(book.id) } })
                        }
                    }
                }
            }
            if (!book.archived) {
                SwitchRow("计入每日任务", book.taskEnabled) { vm.setWordbookTaskEnabled(book.id, it) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!book.current) {
                        OutlinedButton(onClick = { vm.switchWordbook(book.id) }, content = TorvoZaAppSingletons.setCurrentLabel)
                    }
                    Button(
                        onClick = { navController.navigate(Routes.study(StudySource.WORDBOOKS, wordbookId = book.id)) },
                        enabled = book.taskEnabled,
                        content = TorvoZaAppSingletons.startTaskLabel,
                    )
                    OutlinedButton(
                        onClick = { navController.navigate(Routes.study(StudySource.FREE, wordbookId = book.id)) },
                        content = TorvoZaAppSingletons.freeStudyLabel,
                    )
                }
            }
        }
    }
    // A composable lambda compiles to a function of the composer and the changed bits.
    @Suppress("UNCHECKED_CAST")
    (row as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The name of a new or renamed wordbook; a blank name can't be saved.
 */
@Composable
private fun WordbookNameDialog(title: String, name: String, onNameChange: (String) -> Unit, onSave: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, onNameChange, label = { Text("词书名称") }, singleLine = true) },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave()
                    onDismiss()
                },
                enabled = name.isNotBlank(),
                content = TorvoZaAppSingletons.wordbookNameSaveLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = TorvoZaAppSingletons.wordbookNameCancelLabel) },
    )
}

@Composable
private fun AddWordDialog(onAdd: (String, String) -> Unit, onDismiss: () -> Unit) {
    var word by rememberSaveable { mutableStateOf("") }
    var meaning by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = TorvoZaAppSingletons.addWordTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(word, { word = it }, label = { Text("英文单词") }, singleLine = true)
                OutlinedTextField(meaning, { meaning = it }, label = { Text("中文释义") })
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onAdd(word, meaning)
                    onDismiss()
                },
                enabled = word.isNotBlank() && meaning.isNotBlank(),
                content = TorvoZaAppSingletons.addWordConfirmLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = TorvoZaAppSingletons.addWordCancelLabel) },
    )
}

/**
 * The picked file's name as the provider shows it, else the last part of its path.
 */
private fun displayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: uri.lastPathSegment.orEmpty()
