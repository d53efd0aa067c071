/*
 * Reads the bundled CET6 word list from its JSON array asset, rejects it unless the count matches
 * EXPECTED_WORD_COUNT, then maps each element in order to a WordEntity tagged with WORD_BOOK_ID.
 */
package io.torvoza.app.data.seed

import android.content.Context
import io.torvoza.app.data.db.WordEntity
import org.json.JSONArray

/** CET6 bundled word book — loaded from assets */
object Cet6Seed {
    const val WORD_BOOK_ID = "builtin-cet6"
    const val WORD_BOOK_NAME = "CET6"
    const val EXPECTED_WORD_COUNT = 40

    fun load(context: Context): List<WordEntity> {
        // The whole asset is read into memory and the stream closed by use before parsing, so a
        // missing file or malformed JSON throws to the caller.
        val json = context.assets.open("cet6_seed.json").bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        // The load fails unless the asset holds exactly 40 entries, so changing the JSON means
        // updating EXPECTED_WORD_COUNT too.
        check(array.length() == EXPECTED_WORD_COUNT) { "CET6 seed count mismatch: ${array.length()}" }
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // A phonetic or example that is absent or blank is stored as null.
                add(
                    WordEntity(
                        wordbookId = WORD_BOOK_ID,
                        wordId = obj.getInt("id"),
                        spelling = obj.getString("word"),
                        phonetic = obj.optString("phonetic").takeIf { it.isNotBlank() },
                        meaning = obj.getString("meaning"),
                        example = obj.optString("example").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }
}
