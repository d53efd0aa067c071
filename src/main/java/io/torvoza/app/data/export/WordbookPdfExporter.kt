/*
 * Renders a wordbook or wrong-book export as an A4-sized PDF table and returns the file's bytes.
 * `encode` picks a column set from the export kind, then lays out entries row by row on pages. The
 * local functions `startPage` and `finishPage` share the mutable page, canvas, page number and `y`
 * cursor, and each page opened by `startPage` is footed and closed by `finishPage` before the next
 * one begins. Cell text goes through `wrap`, which caps each cell at five lines, and each row is
 * as tall as its tallest wrapped cell.
 */
package io.torvoza.app.data.export

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import io.torvoza.app.data.repository.WordbookExportData
import io.torvoza.app.data.repository.WordbookExportEntry
import io.torvoza.app.data.repository.WordbookExportKind
import java.io.ByteArrayOutputStream

object WordbookPdfExporter {
    fun encode(data: WordbookExportData): ByteArray {
        // Both layouts have column widths that add up to 519 (100+165+80+130+44 and
        // 95+105+180+55+84), which is PAGE_WIDTH minus two margins (595-76), so the last column
        // ends exactly at the right margin.
        val columns = when (data.kind) {
            WordbookExportKind.WORDBOOK -> listOf(
                Column("单词", 100f) { it.word },
                Column("释义", 165f) { it.meaning },
                Column("音标", 80f) { it.phonetic.orEmpty() },
                Column("例句", 130f) { it.example.orEmpty() },
                Column("错", 44f) { it.wrongCount.toString() },
            )
            WordbookExportKind.WRONG_BOOK -> listOf(
                Column("词书", 95f) { it.wordbookName.orEmpty() },
                Column("单词", 105f) { it.word },
                Column("释义", 180f) { it.meaning },
                Column("错题次数", 55f) { it.wrongCount.toString() },
                Column("最近答错", 84f) { it.lastWrongDate ?: "" },
            )
        }
        val document = PdfDocument()
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(35, 39, 36); textSize = 10.5f; typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        val muted = Paint(text).apply { color = Color.rgb(105, 112, 107); textSize = 9f }
        val title = Paint(text).apply { color = Color.rgb(34, 92, 67); textSize = 25f; typeface = Typeface.DEFAULT_BOLD }
        val pageTitle = Paint(title).apply { textSize = 13f }
        val header = Paint(text).apply { color = Color.rgb(31, 91, 59); textSize = 9.5f; typeface = Typeface.DEFAULT_BOLD }
        val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(220, 226, 221); strokeWidth = .8f }
        val headerFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(229, 239, 232) }
        val stripe = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(248, 246, 240) }
        // `page` and `canvas` are null between pages, and `y` is the vertical cursor in points
        // measured down from the top of the page.
        var page: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var pageNumber = 0
        var y = 0f
        // Does nothing when no page is open, so `startPage` can call it unconditionally; otherwise
        // it draws the footer rule at 808 (842-34), the name and a right-aligned page number, then
        // closes the page.
        fun finishPage() { page?.let { p -> canvas?.let { c -> c.drawLine(MARGIN, PAGE_HEIGHT - FOOTER_HEIGHT, PAGE_WIDTH - MARGIN, PAGE_HEIGHT - FOOTER_HEIGHT, rule); c.drawText("TorvoZa · ${data.name}", MARGIN, PAGE_HEIGHT - FOOTER_HEIGHT + 18f, muted); c.drawText(pageNumber.toString(), PAGE_WIDTH - MARGIN - muted.measureText(pageNumber.toString()), PAGE_HEIGHT - FOOTER_HEIGHT + 18f, muted); document.finishPage(p); page = null; canvas = null } } }
        fun startPage() {
            finishPage(); pageNumber += 1
            val p = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
            page = p; canvas = p.canvas; y = MARGIN
            // The background has to be filled first, because everything else on the page is drawn
            // over it.
            canvas!!.drawColor(Color.rgb(250, 249, 246))
            // The first page gets the large title and the entry count and advances `y` by 70,
            // while later pages get a small title and advance by 20; in both cases the 30-point
            // header strip plus a 4-point gap follows.
            if (pageNumber == 1) {
                canvas!!.drawText(data.name, MARGIN, y + 24f, title)
                val label = if (data.kind == WordbookExportKind.WRONG_BOOK) "个错词" else "个词条"
                canvas!!.drawText("TorvoZa 导出 · ${data.entries.size} $label", MARGIN, y + 46f, muted)
                y += 70f
            } else {
                canvas!!.drawText(data.name, MARGIN, y + 4f, pageTitle)
                y += 20f
            }
            var x = MARGIN
            canvas!!.drawRoundRect(RectF(MARGIN, y, PAGE_WIDTH - MARGIN, y + 30f), 6f, 6f, headerFill)
            columns.forEach { column -> canvas!!.drawText(column.label, x + 7f, y + 20f, header); x += column.width }
            y += 34f
        }
        startPage()
        data.entries.forEachIndexed { index, entry ->
            val cells = columns.map { column -> wrap(column.value(entry), text, column.width - 14f, 5) }
            // For example, a 3-line cell gives 14+45=59, one-line rows fall back to the 34
            // minimum, and a full 5 lines gives 89, so a row always fits on a fresh page.
            val rowHeight = maxOf(34f, 14f + (cells.maxOfOrNull { it.size } ?: 1) * 15f)
            // Breaks the page when the row's bottom edge would pass 796 (842-34-12), which leaves
            // space above the footer.
            if (y + rowHeight > PAGE_HEIGHT - FOOTER_HEIGHT - 12f) startPage()
            val active = canvas!!
            // `index` counts across all entries, so the stripe pattern continues across page
            // breaks rather than restarting on each page.
            if (index % 2 == 1) active.drawRect(MARGIN, y, PAGE_WIDTH - MARGIN, y + rowHeight, stripe)
            var x = MARGIN
            cells.forEachIndexed { column, lines ->
                val width = columns[column].width
                // The clip keeps wide glyphs inside the cell, and restoring to the saved count
                // removes it before the next column, so clips never pile up.
                val clip = active.save()
                active.clipRect(x + 5f, y + 4f, x + width - 5f, y + rowHeight - 4f)
                // Baselines fall at 18, 33, 48 and so on below the top of the row.
                lines.forEachIndexed { line, value -> active.drawText(value, x + 7f, y + 18f + line * 15f, text) }
                active.restoreToCount(clip)
                x += width
                // Separators are drawn only between columns, so none follows the last one.
                if (column < cells.lastIndex) active.drawLine(x, y + 5f, x, y + rowHeight - 5f, rule)
            }
            active.drawLine(MARGIN, y + rowHeight, PAGE_WIDTH - MARGIN, y + rowHeight, rule)
            y += rowHeight
        }
        finishPage()
        // `writeTo` has to run before `close`, because the document cannot be written once it is
        // closed.
        return ByteArrayOutputStream().use { output -> document.writeTo(output); document.close(); output.toByteArray() }
    }

    private data class Column(val label: String, val width: Float, val value: (WordbookExportEntry) -> String)

    // Breaks text character by character at maxWidth; beyond maxLines the last kept line ends with an ellipsis.
    internal fun wrap(value: String, paint: Paint, maxWidth: Float, maxLines: Int): List<String> {
        /**
         * Blank input returns one empty line, so every cell has at least one line for the
         * row-height formula.
         */
        if (value.isBlank()) return listOf("")
        val lines = mutableListOf<String>(); var line = StringBuilder()
        /**
         * Newlines become spaces, and a break only happens when the current line is non-empty, so
         * a glyph wider than `maxWidth` still sits alone on its own line.
         */
        value.replace('\n', ' ').forEach { character -> val candidate = line.toString() + character; if (line.isNotEmpty() && paint.measureText(candidate) > maxWidth) { lines += line.toString(); line = StringBuilder().append(character) } else line.append(character) }
        if (line.isNotEmpty()) lines += line.toString()
        if (lines.size <= maxLines) return lines
        val clipped = lines.take(maxLines).toMutableList(); var last = clipped.last().trimEnd()
        if (paint.measureText("$last…") > maxWidth) last = last.dropLast(1).trimEnd()
        clipped[clipped.lastIndex] = "$last…"
        return clipped
    }
    /**
     * The page size is in PostScript points (1/72 inch), as `PdfDocument.PageInfo` uses them.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN = 38f
    private const val FOOTER_HEIGHT = 34f
}
