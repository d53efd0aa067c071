/*
 * Checks that the PDF exporter paginates: twenty-five short entries are encoded under a shadowed
 * PdfDocument, and the output bytes are searched as text for the header, a page count of two and
 * the end-of-file marker.
 */
package io.torvoza.app.data.export

import android.app.Application
import io.torvoza.app.data.repository.WordbookExportData
import io.torvoza.app.data.repository.WordbookExportEntry
import io.torvoza.stubs.ShadowPdfDocument
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class, shadows = [ShadowPdfDocument::class])
class WordbookPdfExporterTest {
    @Test
    fun rowsBeyondTheFirstPageMoveToASecondPage() {
        // Nineteen one-line rows fit below the first page's title and headers; the rest go on page 2.
        val entries = (1..25).map { WordbookExportEntry("word$it", "释义 $it") }
        // Latin-1 maps each byte to exactly one character, so the binary PDF can be searched as a
        // string without any decoding errors.
        val pdf = String(WordbookPdfExporter.encode(WordbookExportData("Book", entries)), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF-"))
        assertTrue(pdf.contains("/Count 2 "))
        assertTrue(pdf.trimEnd().endsWith("%%EOF"))
    }
}
