/*
 * Robolectric tests of the wordbooks screen. They cover making, filling, renaming and choosing
 * books, switching their daily tasks, exporting to three file formats and importing back,
 * archiving and deleting, and searching and editing words across books. Books are set up either
 * through the UI or directly through the app container's repository. Every check waits through a
 * helper that also steps the main looper's clock, so debounced work runs while the test polls.
 * File pickers are answered through the activity's shadow, and exported files are read back with
 * the app's own import parser.
 */
package io.torvoza.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import io.torvoza.app.MainActivityHarness
import io.torvoza.app.TorvoZaApplication
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.importer.WordbookImportParser
import io.torvoza.stubs.ShadowPdfDocument
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// Wider than Robolectric's default 320dp, a dialog holding a text field never settles
// (robolectric/robolectric#8460): the screen keeps that width.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp-xxhdpi")
class WordbooksScreenTest : MainActivityHarness() {
    /**
     * single fails the test when no book, or more than one book, has the name, so it is not used
     * once two books share a name.
     */
    private fun book(name: String) = vm.wordbooks.value.single { it.name == name }

    /** Waits while the main looper runs and its clock moves (the search waits out its debounce). */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Each poll advances the main looper by 50 ms of its clock before checking the condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * Waits until at least one node matches, without asserting that it is displayed.
     */
    private fun shown(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** A book the user made before, written through the repository so no notice covers the screen. */
    private fun ownBook(name: String, vararg words: Pair<String, String>) {
        // The repository is reached through the application's container.
        val repository = (compose.activity.application as TorvoZaApplication).container.repository
        // Creates the book and adds each word in turn, blocking the test thread until both are
        // done.
        runBlocking { repository.createWordbook(name).let { id -> words.forEach { (word, meaning) -> repository.addWord(id, WordImportEntry(word, meaning)) } } }
        // Refreshes the view model so it picks up the repository writes before the wait below.
        vm.refresh()
        // Waits until the book is listed with all its words.
        until { vm.wordbooks.value.any { it.name == name && it.wordCount == words.size } }
    }

    private fun openWordbooks() {
        awaitHome()
        compose.onNodeWithText("词书").performScrollTo().performClick()
    }

    /** A control on the card of the named book. */
    private fun onCard(label: String, book: String) = compose.onNode(hasText(label) and hasAnyAncestor(hasAnyChild(hasText(book))))

    private fun manage(book: String, item: String) {
        // Opens the card's manage menu, then taps the item in it.
        onCard("管理", book).performScrollTo().performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Finds the text field that also carries the label text and replaces whatever it holds.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /** Answers the document picker that the last tap opened with a file of the cache dir, by default named as the picker suggests. */
    private fun answerPicker(file: File? = null): File {
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult.intent
        // Without a file, the picker's suggested title becomes the file name, so the export's
        // default name gets checked too.
        val picked = file ?: File(compose.activity.cacheDir, request.getStringExtra(Intent.EXTRA_TITLE)!!)
        // Returns OK with that file's URI.
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        return picked
    }

    @Test
    fun ownBookIsCreatedFilledRenamedMadeCurrentAndStartedAsATask() {
        openWordbooks()
        compose.onNodeWithText("新建").performClick()
        type("词书名称", "水果")
        compose.onNodeWithText("保存").performClick()
        until { vm.wordbooks.value.any { it.name == "水果" } }
        // Each word is added through the dialog, and the count must reach index + 1 before the
        // next word is added.
        listOf("apple" to "苹果", "pear" to "梨").forEachIndexed { index, (word, meaning) ->
            manage("水果", "添加单词")
            type("英文单词", word)
            type("中文释义", meaning)
            compose.onNodeWithText("添加").performClick()
            until { book("水果").wordCount == index + 1 }
        }
        // The card's stats line shows two words, with none learned, due or wrong.
        onCard("2 词 · 已学 0 · 到期复习 0 · 错题 0", "水果").assertIsDisplayed()

        manage("水果", "重命名")
        type("词书名称", "水果词汇")
        compose.onNodeWithText("保存").performClick()
        until { vm.wordbooks.value.any { it.name == "水果词汇" } }

        onCard("设为当前", "水果词汇").performClick()
        // Making the book current marks it and also stores its id as the settings' wordbook.
        until { book("水果词汇").current && vm.settings.value.wordbookId == book("水果词汇").id }
        onCard("当前", "水果词汇").assertIsDisplayed()
        // The set-current button goes away once the book is current.
        onCard("设为当前", "水果词汇").assertDoesNotExist()

        // Off the daily task, the book's task can't be started; back on, it starts.
        val toggle = compose.onNode(isToggleable() and hasAnyAncestor(hasAnyChild(hasText("水果词汇"))))
        toggle.performClick()
        until { !book("水果词汇").taskEnabled }
        // With the book's task off, its start button is disabled.
        onCard("开始任务", "水果词汇").assertIsNotEnabled()
        toggle.performClick()
        until { book("水果词汇").taskEnabled }
        onCard("开始任务", "水果词汇").assertIsEnabled().performClick()
        // Starting the task opens a study session whose source is the wordbooks screen.
        until { vm.study.value.source == "wordbooks" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [ShadowPdfDocument::class])
    fun bookExportsToEachFormatItsXlsxImportsBackAndAFileWithErrorsIsRefused() {
        ownBook("水果", "apple" to "苹果", "pear" to "梨")
        openWordbooks()
        // Exports the book once per format, and waits for each file to hold bytes.
        val (csv, xlsx, pdf) = listOf("CSV 表格", "Excel 表格", "PDF 文档").map { format ->
            manage("水果", "导出词书")
            compose.onNodeWithText(format).performClick()
            answerPicker().also { file -> until { file.length() > 0 } }
        }
        // Each default name is the book name plus the format's extension.
        assertEquals(listOf("水果.csv", "水果.xlsx", "水果.pdf"), listOf(csv.name, xlsx.name, pdf.name))
        // The CSV parses back into the same two spellings.
        assertEquals(setOf("apple", "pear"), WordbookImportParser.parse(csv.name, csv.readBytes()).entries.map { it.word }.toSet())
        // A PDF file begins with the %PDF header.
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())

        // The export reads back as a new book, after its preview, and becomes the current one.
        compose.onNodeWithText("导入词书").performClick()
        answerPicker(xlsx)
        // The import shows its preview before anything is added.
        shown(hasText("准备导入《水果》"))
        compose.onNodeWithText("导入并使用").performClick()
        // The import adds a second book with the same name rather than merging into the first.
        until { vm.wordbooks.value.count { it.name == "水果" } == 2 }
        val imported = vm.wordbooks.value.single { it.name == "水果" && it.current }
        assertEquals(2, imported.wordCount)

        // A row without a meaning holds the import back until the file is fixed.
        val broken = File(compose.activity.cacheDir, "坏.csv").apply { writeText("word,meaning\nkiwi,\n") }
        compose.onNodeWithText("导入词书").performClick()
        answerPicker(broken)
        shown(hasText("导入文件需要修正"))
        // The import button stays disabled while the file has issues.
        compose.onNodeWithText("请先修正").assertIsNotEnabled()
        compose.onNodeWithText("取消").performClick()
        until { vm.importPreview.value == null }
        // Cancelling adds nothing, so the book count stays at four.
        assertEquals(4, vm.wordbooks.value.size)

        // The template is the header the importer reads, with no rows.
        compose.onNodeWithText("下载模板").performClick()
        // The template gets the picker's suggested name, and the wait lasts until it is written.
        val template = answerPicker().also { file -> until { file.length() > 0 } }
        assertEquals("词书模板.xlsx", template.name)
        val parsed = WordbookImportParser.parse(template.name, template.readBytes())
        // The template parses with no entries and no issues.
        assertTrue(parsed.entries.isEmpty() && parsed.issues.isEmpty())
    }

    @Test
    fun bookIsArchivedRestoredAndDeletedForGoodWhileTheOthersStudyFreely() {
        ownBook("旧书")
        openWordbooks()
        manage("旧书", "归档词书")
        until { book("旧书").archived }
        // The archived book shows the archived label and can't be made current.
        compose.onNodeWithText("已归档").assertIsDisplayed()
        onCard("设为当前", "旧书").assertDoesNotExist()
        manage("旧书", "恢复词书")
        until { !book("旧书").archived }
        manage("旧书", "归档词书")
        until { book("旧书").archived }
        manage("旧书", "永久删除")
        // A permanent delete asks for confirmation first.
        compose.onNodeWithText("永久删除词书？").assertIsDisplayed()
        compose.onNodeWithText("删除").performClick()
        until { vm.wordbooks.value.none { it.name == "旧书" } }
        // With no archived books left, the archived label is gone.
        compose.onNodeWithText("已归档").assertDoesNotExist()

        // The CET4 book, which this test does not make, starts free study from its card.
        onCard("自由学习", "CET4").performClick()
        until { vm.study.value.source == "free" }
    }

    @Test
    fun wordIsFoundAcrossBooksEditedAndDeleted() {
        ownBook("水果", "apple" to "苹果")
        openWordbooks()
        // A short query lists the first 50 matches under the notice.
        type("搜索全部词书中的单词", "e")
        shown(hasText("只显示前 50 条结果，请输入更完整的拼写缩小范围。"))

        type("搜索全部词书中的单词", "apple")
        // Each result row's edit and delete buttons are described by the word and its book.
        shown(hasContentDescription("编辑 apple（水果）"))
        compose.onNodeWithContentDescription("编辑 apple（水果）").performClick()
        type("中文释义", "苹果；苹果树")
        compose.onNodeWithText("保存").performClick()
        // The edited meaning appears in the results.
        shown(hasText("苹果；苹果树"))

        compose.onNodeWithContentDescription("删除 apple（水果）").performClick()
        // The confirm button is matched only inside the dialog.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        // Deleting the only word leaves the book empty and removes its row from the results.
        until { book("水果").wordCount == 0 }
        compose.onNodeWithContentDescription("删除 apple（水果）").assertDoesNotExist()
    }
}
