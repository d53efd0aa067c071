/*
 * Draws each row of the wordbooks lazy list. For a row index it looks up the wordbook, builds or
 * reuses that book's rename, add, delete and export callbacks, and hands them to WordbookRow. Each
 * callback is kept in the composer's remembered slots. It is rebuilt only when the book or a
 * checked MutableState holder changes, so an unchanged row keeps the same callback objects across
 * recompositions. The state holders come from the caller and are passed into the callbacks along
 * with the book.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavHostController
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.WordbookSummary

/**
 * Rows are read only by index, so items must be the same list the lazy list took its count from.
 */
class WordbooksItemContent(
    private val items: List<WordbookSummary>,
    private val vm: TorvoZaViewModel,
    private val navController: NavHostController,
    private val renameId: MutableState<String?>,
    private val renameName: MutableState<String?>,
    private val addWordBookId: MutableState<String?>,
    private val deleteId: MutableState<String?>,
    private val exportDialogBook: MutableState<WordbookSummary?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemsIndexed: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bit flags recording which parameters changed since the last composition.
        var dirty = changed
        // Each parameter has two bits. If the caller left the scope's bits (mask 6) at zero, the
        // composer is asked and 4 (changed) or 2 (same) is recorded. The index is handled the same
        // way, using 32 or 16 under mask 0x30.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(itemsIndexed)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when dirty and 0x93 equals 146, which needs bits 2, 16 and 128
        // set and bit 1 clear, and only the caller can set bit 128. For example, changed 0 with
        // nothing changed gives 2 or 16 = 18, and 18 and 0x93 stays 18, so the row is drawn.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val book = items[index]
            composer.startReplaceGroup(471643195)
            sourceInformation(
                composer,
                "CN(book)*1755@84436L46,1756@84520L27,1757@84584L22,1758@84643L27,1751@84291L401:TorvoZaApp.kt#l9f7rb"
            )
            val model = vm
            val controller = navController
            sourceInformationMarkerStart(composer, -538970747, "CC(remember):TorvoZaApp.kt#9igjgp")
            // Remember blocks read slots in sequence, so the four blocks must keep their order. A
            // callback is rebuilt when the book or a checked holder changes, or when its slot is
            // still Composer.Empty.
            val invalidRename = composer.changed(renameId) or composer.changed(book) or
                composer.changed(renameName)
            var onRename = composer.rememberedValue()
            if (invalidRename || onRename === Composer.Empty) {
                onRename = RenameBookAction(book, renameId, renameName)
                composer.updateRememberedValue(onRename)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -538968078, "CC(remember):TorvoZaApp.kt#9igjgp")
            val invalidAdd = composer.changed(addWordBookId) or composer.changed(book)
            var onAdd = composer.rememberedValue()
            if (invalidAdd || onAdd === Composer.Empty) {
                onAdd = AddWordBookAction(book, addWordBookId)
                composer.updateRememberedValue(onAdd)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -538966035, "CC(remember):TorvoZaApp.kt#9igjgp")
            val invalidDelete = composer.changed(deleteId) or composer.changed(book)
            var onDelete = composer.rememberedValue()
            if (invalidDelete || onDelete === Composer.Empty) {
                onDelete = DeleteBookAction(book, deleteId)
                composer.updateRememberedValue(onDelete)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -538964142, "CC(remember):TorvoZaApp.kt#9igjgp")
            val invalidExport = composer.changed(book)
            var onExport = composer.rememberedValue()
            if (invalidExport || onExport === Composer.Empty) {
                onExport = ExportBookAction(book, exportDialogBook)
                composer.updateRememberedValue(onExport)
            }
            sourceInformationMarkerEnd(composer)
            // Remembered slots are typed Any?, hence the casts back to Function0. Passing 0 as the
            // changed flags leaves WordbookRow to compare each argument itself.
            WordbookRow(
                book, model, controller,
                onRename as Function0<Unit>,
                onAdd as Function0<Unit>,
                onDelete as Function0<Unit>,
                onExport as Function0<Unit>,
                composer, 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing relevant changed, so the composer keeps the row drawn last time and moves past
        // its group.
        composer.skipToGroupEnd()
    }
}
