/*
 * Reads the bundled CET4 word list from a JSON array asset and turns each element into a
 * WordEntity tagged with WORD_BOOK_ID, in array order and with no check on how many entries there
 * are.
 */
package io.torvoza.app.data.seed

import android.content.Context
import io.torvoza.app.data.db.WordEntity
import org.json.JSONArray

/** CET4 bundled word book — loaded from assets */
object Cet4Seed {
    const val WORD_BOOK_ID = "builtin-cet4"
    const val WORD_BOOK_NAME = "CET4"

    fun load(context: Context): List<WordEntity> {
        val json = context.assets.open("cet4_seed.json").bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                // The id, word and meaning fields are required and throw when missing, while a
                // missing or blank phonetic or example becomes null.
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
