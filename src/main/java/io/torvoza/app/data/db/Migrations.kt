/*
 * Room migrations for schema versions 1 through 7, each changing tables in place with raw SQL so
 * existing rows survive. Most steps add columns that are nullable or carry defaults. The 1-to-2
 * step rebuilds study_events by copy and rename. The 6-to-7 step backfills a new column in Kotlin
 * before creating a unique index that relies on that backfill.
 */
package io.torvoza.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 单向结构迁移。
 *
 * - v1→v2 重建 study_events；历史行 attemptId 用 legacy-event-{eventId} 生成稳定的占位值，
 *   满足 NOT NULL 且互不重复，UNIQUE 索引可以直接建立。
 * - 历史 lastReviewLocalDate 留空。
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // ALTER TABLE cannot add a NOT NULL column without a default, so attemptId needs a new
        // table and a full copy.
        db.execSQL(
            "CREATE TABLE study_events_new (\n" +
                "    eventId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                "    attemptId TEXT NOT NULL,\n" +
                "    wordbookId TEXT NOT NULL,\n" +
                "    wordId INTEGER NOT NULL,\n" +
                "    answeredAt INTEGER NOT NULL,\n" +
                "    isCorrect INTEGER NOT NULL,\n" +
                "    isNew INTEGER NOT NULL,\n" +
                "    mode TEXT NOT NULL\n" +
                ")",
        )
        // eventId is copied unchanged, so event 42 gets attemptId legacy-event-42 and the
        // placeholders stay unique because eventId is the primary key.
        db.execSQL(
            "INSERT INTO study_events_new\n" +
                "    (eventId, attemptId, wordbookId, wordId, answeredAt, isCorrect, isNew, mode)\n" +
                "SELECT\n" +
                "    eventId, 'legacy-event-' || eventId, wordbookId, wordId,\n" +
                "    answeredAt, isCorrect, isNew, mode\n" +
                "FROM study_events",
        )
        // Dropping the old table also drops its indexes, so they are recreated on the renamed
        // table below.
        db.execSQL("DROP TABLE study_events")
        db.execSQL("ALTER TABLE study_events_new RENAME TO study_events")
        db.execSQL("CREATE INDEX index_study_events_answeredAt ON study_events(answeredAt)")
        db.execSQL("CREATE INDEX index_study_events_wordbookId_wordId ON study_events(wordbookId, wordId)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_study_events_attemptId ON study_events(attemptId)")
        // Existing review rows get NULL here.
        db.execSQL("ALTER TABLE review_states ADD COLUMN lastReviewLocalDate TEXT")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing wordbooks start unarchived.
        db.execSQL("ALTER TABLE wordbooks ADD COLUMN archived INTEGER NOT NULL DEFAULT 0")
        // DEFAULT 1：已有词书默认继续生成任务。
        db.execSQL("ALTER TABLE wordbooks ADD COLUMN taskEnabled INTEGER NOT NULL DEFAULT 1")
        // Existing wordbooks get createdAt 0, not their real creation time.
        db.execSQL("ALTER TABLE wordbooks ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // 新列可空，旧行保持 null。
        db.execSQL("ALTER TABLE wrong_states ADD COLUMN resolutionReason TEXT")
        db.execSQL("ALTER TABLE wrong_states ADD COLUMN resolvedAt INTEGER")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // 老数据从 0 开始累计。
        db.execSQL("ALTER TABLE wrong_states ADD COLUMN correctStreak INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // 学习过程标记：归档 / 不确定。
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS learning_flags (\n" +
                "    wordbookId TEXT NOT NULL,\n" +
                "    wordId INTEGER NOT NULL,\n" +
                "    archived INTEGER NOT NULL DEFAULT 0,\n" +
                "    uncertain INTEGER NOT NULL DEFAULT 0,\n" +
                "    archivedAt INTEGER,\n" +
                "    uncertainAt INTEGER,\n" +
                "    PRIMARY KEY(wordbookId, wordId)\n" +
                ")",
        )
        // IF NOT EXISTS keeps these statements from failing if the table and indexes are already
        // present.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_learning_flags_archived ON learning_flags(archived)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_learning_flags_uncertain ON learning_flags(uncertain)")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column is nullable so duplicates can stay NULL; SQLite treats NULLs as distinct in a
        // unique index.
        db.execSQL("ALTER TABLE words ADD COLUMN normalizedSpelling TEXT")
        // 每个词书内只有规范化拼写首次出现的词写入 normalizedSpelling，
        // 重复的留 NULL，唯一索引才能建立。
        db.query("SELECT wordbookId, wordId, spelling FROM words ORDER BY wordbookId, wordId").use { cursor ->
            var wordbookId: String? = null
            // Rows arrive sorted by wordbookId, so this set holds only one wordbook's spellings
            // and is cleared when the id changes.
            val seen = mutableSetOf<String>()
            while (cursor.moveToNext()) {
                val currentWordbookId = cursor.getString(0)
                if (currentWordbookId != wordbookId) {
                    wordbookId = currentWordbookId
                    seen.clear()
                }
                // Duplicates are judged on the normalized form, so two spellings that normalize
                // alike count as the same word.
                val normalized = normalizeWordSpelling(cursor.getString(2))
                // add returns false for a form already seen in this wordbook, so only the lowest
                // wordId gets the value; with wordIds 3 and 9 normalizing alike, row 9 stays NULL.
                if (seen.add(normalized)) {
                    db.execSQL(
                        "UPDATE words SET normalizedSpelling = ? WHERE wordbookId = ? AND wordId = ?",
                        arrayOf<Any>(normalized, currentWordbookId!!, cursor.getInt(1)),
                    )
                }
            }
        }
        // This index can only be built after the loop, which leaves each wordbook with at most one
        // non-NULL row per normalized spelling.
        db.execSQL(
            "CREATE UNIQUE INDEX index_words_wordbookId_normalizedSpelling " +
                "ON words(wordbookId, normalizedSpelling)",
        )
    }
}
