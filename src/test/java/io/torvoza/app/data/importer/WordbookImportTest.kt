/*
 * Round-trips wordbooks through the export codecs and the import parser, and feeds the parser
 * hand-built spreadsheet packages and CSV text. The parser takes a file name and raw bytes and
 * returns a result carrying the book name, format, entries, row total and issues split into errors
 * and warnings. Errors keep `canImport` false even when some rows parsed.
 */
package io.torvoza.app.data.importer

import io.torvoza.app.data.export.WordbookExportCodec
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.repository.WordbookExportData
import io.torvoza.app.data.repository.WordbookExportEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class WordbookImportTest {
    /**
     * The first entry carries a comma, quotes, angle brackets, an ampersand and a line break, so
     * both CSV quoting and XML escaping are exercised; the colon in the name is exercised too.
     */
    private val data = WordbookExportData(
        name = "My: book",
        entries = listOf(
            WordbookExportEntry("apple", "苹果, \"红的\"", "/ˈæpl/", "An apple <a day> & more\nsecond line", wrongCount = 3),
            WordbookExportEntry("pear", "梨"),
        ),
    )
    /**
     * Import entries carry no wrong count, so the 3 on the export side is dropped on the way back.
     */
    private val expected = listOf(
        WordImportEntry("apple", "苹果, \"红的\"", "/ˈæpl/", "An apple <a day> & more\nsecond line"),
        WordImportEntry("pear", "梨"),
    )

    @Test
    fun exportedXlsxAndCsvAndTheTemplateReadBack() {
        val xlsx = WordbookImportParser.parse("My book.xlsx", WordbookExportCodec.xlsx(data))
        // The book name is the file name without its extension, not the name stored inside the
        // file.
        assertEquals("My book", xlsx.name)
        assertEquals("XLSX", xlsx.format)
        assertEquals(expected, xlsx.entries)
        assertTrue(xlsx.issues.isEmpty())
        // The name stored in the sheet differs from the book name: the colon in "My: book" becomes
        // a space next to the existing one, giving two spaces.
        assertEquals("My  book", WordbookXlsxCodec.decode(WordbookExportCodec.xlsx(data)).single().name)

        val csv = WordbookImportParser.parse("My book.csv", WordbookExportCodec.csv(data))
        assertEquals("CSV", csv.format)
        assertEquals(expected, csv.entries)
        assertTrue(csv.canImport)

        val template = WordbookImportParser.parse("template.xlsx", WordbookExportCodec.templateXlsx())
        assertTrue(template.issues.isEmpty())
        // The template holds headers and no data rows, so nothing can be imported even though it
        // has no issues.
        assertEquals(0, template.totalRows)
        assertFalse(template.canImport)
    }

    @Test
    fun spreadsheetAppFilesWithSharedStringsAndSkippedCellsRead() {
        val ns = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
        // The relationship target is an absolute path, column B is skipped, row 2 is missing, and
        // the third shared string is split into two runs that join as "app" + "le" = "apple".
        val parts = mapOf(
            "xl/workbook.xml" to "<workbook $ns xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\"词表\" sheetId=\"1\" r:id=\"rId3\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId3\" Target=\"/xl/worksheets/data.xml\"/></Relationships>",
            "xl/sharedStrings.xml" to "<sst $ns><si><t>word</t></si><si><t>meaning</t></si><si><r><t>app</t></r><r><t>le</t></r></si><si><t>苹果</t></si></sst>",
            "xl/worksheets/data.xml" to "<worksheet $ns><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"s\"><v>1</v></c></row>" +
                "<row r=\"3\"><c r=\"A3\" t=\"s\"><v>2</v></c><c r=\"C3\" t=\"s\"><v>3</v></c></row><row r=\"4\"><c r=\"A4\"><v>42</v></c></row></sheetData></worksheet>",
        )
        val bytes = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> parts.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
        }.toByteArray()
        val parsed = WordbookImportParser.parse("saved.xlsx", bytes)
        assertEquals(listOf(WordImportEntry("apple", "苹果")), parsed.entries)
        // Row 4 holds only a number in the word column and no meaning, so it is the one error; its
        // location joins the sheet name and the sheet's own row number.
        assertEquals(listOf("词表 第 4 行"), parsed.errors.map { it.location })
    }

    @Test
    fun csvRowsWithoutWordOrMeaningBlockAndDuplicatesAreSkippedWithAWarning() {
        // The headers are in a different order and case, row 3 is blank, row 4 repeats apple apart
        // from case and trailing space, row 5 lacks a meaning and row 6 lacks a word.
        val file = "Meaning,Word,note\r\n苹果,apple,x\r\n\r\n苹果树,\"Apple \",\r\n,pear,\r\n梨,,\r\n".toByteArray()
        val parsed = WordbookImportParser.parse("fruit.csv", file)
        assertEquals(listOf(WordImportEntry("apple", "苹果")), parsed.entries)
        // The blank line is not counted, so rows 2, 4, 5 and 6 give 4.
        assertEquals(4, parsed.totalRows)
        assertEquals(listOf("第 5 行 meaning", "第 6 行 word"), parsed.errors.map { "${it.location} ${it.fieldName}" })
        assertEquals(listOf("第 4 行"), parsed.warnings.map { it.location })
        assertFalse(parsed.canImport)

        val noHeader = WordbookImportParser.parse("raw.csv", "apple,苹果\n".toByteArray())
        // Without a recognised header the first row is reported as an error, and no entries are
        // read.
        assertEquals(listOf("第 1 行"), noHeader.errors.map { it.location })
        assertTrue(noHeader.entries.isEmpty())

        val broken = WordbookImportParser.parse("broken.xlsx", "PK not a zip".toByteArray())
        // Bytes that start like a zip archive but are not one give a single error instead of an
        // exception.
        assertEquals(1, broken.errors.size)
    }
}
