/*
 * Room migration from schema 7 to 8 that compiles one UPDATE once and rebinds it for each seed
 * entry, so no existing rows are read first.
 */
package io.torvoza.app.data.db

import android.content.Context
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import io.torvoza.app.data.seed.Cet4Seed

/**
 * 为 review_states 加 (wordbookId, dueDate) 索引，并从内置 CET4 种子库
 * 为内置词书中音标为空的词补入音标。
 */
class Migration7To8(private val context: Context) : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE INDEX index_review_states_wordbookId_dueDate ON review_states(wordbookId, dueDate)")
        // A row changes only when its wordId and spelling both match the seed entry, its phonetic
        // is null or blank, and its wordbook is marked builtIn, so a phonetic already present is
        // never overwritten.
        val updateSql = """
            UPDATE words SET phonetic = ?
            WHERE wordbookId IN ('builtin-cet4', 'cet4') AND wordId = ? AND spelling = ?
              AND (phonetic IS NULL OR trim(phonetic) = '')
              AND EXISTS (SELECT 1 FROM wordbooks b WHERE b.id = words.wordbookId AND b.builtIn = 1)
        """.trimIndent()
        db.compileStatement(updateSql).use { statement ->
            Cet4Seed.load(context).forEach { entity ->
                val phonetic = entity.phonetic ?: return@forEach
                // All three parameters are rebound on every pass, so no value from the previous
                // entry carries over.
                statement.bindString(1, phonetic)
                statement.bindLong(2, entity.wordId.toLong())
                statement.bindString(3, entity.spelling)
                statement.executeUpdateDelete()
            }
        }
    }
}
