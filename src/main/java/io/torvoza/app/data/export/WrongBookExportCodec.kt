/*
 * Converts wrong-word records into wrong-book export data, and `encode` turns that data into CSV
 * text by decoding the bytes from `WordbookExportCodec.csv` as UTF-8. Entries are ordered by wrong
 * count, highest first, and each last-wrong timestamp is reduced to a calendar date in the given
 * zone.
 */
package io.torvoza.app.data.export

import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.repository.WordbookExportData
import io.torvoza.app.data.repository.WordbookExportEntry
import io.torvoza.app.data.repository.WordbookExportKind
import java.time.Instant
import java.time.ZoneId

object WrongBookExportCodec {
    fun encode(items: List<WordWithWrong>, zoneId: ZoneId = ZoneId.systemDefault()): String =
        data(items, zoneId = zoneId).let { String(WordbookExportCodec.csv(it), Charsets.UTF_8) }

    fun data(
        items: List<WordWithWrong>,
        name: String = "TorvoZa 错题本",
        zoneId: ZoneId = ZoneId.systemDefault(),
    ) = WordbookExportData(
        name = name,
        entries = items
            .sortedWith(compareByDescending<WordWithWrong> { it.wrongCount }.thenBy { it.spelling.lowercase() })
            .map { item ->
                WordbookExportEntry(
                    word = item.spelling,
                    meaning = item.meaning,
                    wrongCount = item.wrongCount,
                    wordbookName = item.wordbookName,
                    lastWrongDate = Instant.ofEpochMilli(item.lastWrongAt).atZone(zoneId).toLocalDate().toString(),
                )
            },
        kind = WordbookExportKind.WRONG_BOOK,
    )
}
