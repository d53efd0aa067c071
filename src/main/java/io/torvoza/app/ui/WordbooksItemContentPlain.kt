/*
 * Draws each row of a wordbooks lazy list in which rename and add get shared objects that capture
 * no book. For a row index it looks up the wordbook and reuses EmptyAction and EmptyMenuAction for
 * rename and add. It then builds or reuses per-book delete and export callbacks before calling
 * WordbookRow. Callbacks live in the composer's remembered slots, so an unchanged row keeps the
 * same objects across recompositions.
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
 * Variant without rename or add state. Rows are read by index, so items must match the list the
 * lazy list counts.
 */
class WordbooksItemContentPlain(
    private val items: List<WordbookSummary>,
    private val vm: TorvoZaViewModel,
    private val navController: NavHostController,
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
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(itemsIndexed)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The skip rule is the same as in WordbooksItemContent. With changed 0 and an unchanged
        // scope and index, dirty is 18 and stays 18 after masking with 0x93, so the row is
        // redrawn.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val book = items[index]
            composer.startReplaceGroup(-328812089)
            sourceInformation(
                composer,
                "CN(book)*1763@84984L2,1763@85000L2,1763@85015L22,1763@85050L27,1763@84936L142:TorvoZaApp.kt#l9f7rb"
            )
            val model = vm
            val controller = navController
            // Slots are read in sequence, so the rename, add, delete and export blocks must stay
            // in this order.
            sourceInformationMarkerStart(composer, 1790509872, "CC(remember):TorvoZaApp.kt#9igjgp")
            var onRename = composer.rememberedValue()
            // There is no changed() check here, because EmptyAction captures nothing and the
            // first stored instance stays valid.
            if (onRename === Composer.Empty) {
                onRename = EmptyAction
                composer.updateRememberedValue(onRename)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1790510384, "CC(remember):TorvoZaApp.kt#9igjgp")
            var onAdd = composer.rememberedValue()
            // The add slot follows the same once-only pattern with EmptyMenuAction, so every row
            // shares that object.
            if (onAdd === Composer.Empty) {
                onAdd = EmptyMenuAction
                composer.updateRememberedValue(onAdd)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1790510884, "CC(remember):TorvoZaApp.kt#9igjgp")
            // Delete and export still capture the book, so both are rebuilt when the book changes.
            // Delete is also rebuilt when the deleteId holder changes.
            val invalidDelete = composer.changed(deleteId) or composer.changed(book)
            var onDelete = composer.rememberedValue()
            if (invalidDelete || onDelete === Composer.Empty) {
                onDelete = DeleteBookMenuAction(book, deleteId)
                composer.updateRememberedValue(onDelete)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 1790512009, "CC(remember):TorvoZaApp.kt#9igjgp")
            val invalidExport = composer.changed(book)
            var onExport = composer.rememberedValue()
            if (invalidExport || onExport === Composer.Empty) {
                onExport = ExportBookMenuAction(book, exportDialogBook)
                composer.updateRememberedValue(onExport)
            }
            sourceInformationMarkerEnd(composer)
            // Rename and add receive the shared objects rather than per-book callbacks, and 27648
            // is passed as the changed flags instead of 0.
            WordbookRow(
                book, model, controller,
                onRename as Function0<Unit>,
                onAdd as Function0<Unit>,
                onDelete as Function0<Unit>,
                onExport as Function0<Unit>,
                composer, 27648
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
