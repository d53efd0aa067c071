/*
 * Turns a NativeBackup into a versioned JSON envelope and back. encode builds the payload object,
 * hashes its compact text with SHA-256, and wraps both with a schema tag and version. decode
 * checks the tag and version, and from version 2 on the hash. It then parses each list, normalizes
 * a few fields, enforces identity and reference rules across the lists, and rebuilds settings with
 * defaults. preview runs the full decode and reports counts. Rejections come as an
 * IllegalArgumentException from require or a JSONException from a missing or mistyped key.
 */
package io.torvoza.app.data.backup

import io.torvoza.app.data.db.LearningFlagEntity
import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.data.settings.TorvoZaSettings
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object NativeBackupCodec {
    /**
     * Version 1 files have no payload wrapper and no hash; versions from
     * FIRST_INTEGRITY_SCHEMA_VERSION up to SCHEMA_VERSION have both.
     */
    private const val LEGACY_SCHEMA_VERSION: Int = 1
    private const val FIRST_INTEGRITY_SCHEMA_VERSION: Int = 2
    /**
     * Stamped into every encoded file and used as the upper bound in decode, so a file stamped
     * with a higher version is rejected.
     */
    const val SCHEMA_VERSION: Int = 4

    /**
     * The hash covers payload.toString(), the compact form, while the file itself is written
     * indented by toString(2). decode recomputes the hash over the parsed payload serialized
     * again, so the check holds only while that round trip reproduces the same text, key order
     * included.
     */
    fun encode(backup: NativeBackup): String {
        val payload = payloadJson(backup)
        return JSONObject().apply {
            put("schema", "torvoza-native-backup")
            put("schemaVersion", SCHEMA_VERSION)
            put("integrity", JSONObject().apply {
                put("algorithm", "SHA-256")
                put("payloadSha256", sha256(payload.toString()))
            })
            put("payload", payload)
        }.toString(2)
    }

    /**
     * Key names here must match the ones decode reads. Settings are copied field by field, so a
     * new TorvoZaSettings field is missing from backups unless it is added both here and in
     * decode.
     */
    private fun payloadJson(backup: NativeBackup): JSONObject {
        return JSONObject().apply {
            put("exportedAt", backup.exportedAt)
            put("settings", JSONObject().apply {
                put("dailyNewTarget", backup.settings.dailyNewTarget)
                put("dailyReviewTarget", backup.settings.dailyReviewTarget)
                put("autoplayPronunciation", backup.settings.autoplayPronunciation)
                put("reminderEnabled", backup.settings.reminderEnabled)
                put("reminderTime", backup.settings.reminderTime)
                put("wordbookId", backup.settings.wordbookId)
                put("pronunciationRate", backup.settings.pronunciationRate)
                put("pronunciationPitch", backup.settings.pronunciationPitch)
                put("wrongSpellingMode", backup.settings.wrongSpellingMode)
                put("correctFeedbackMs", backup.settings.correctFeedbackMs)
                put("manualContinueCorrect", backup.settings.manualContinueCorrect)
                put("themeMode", backup.settings.themeMode)
                put("aiPersona", backup.settings.aiPersona)
            })
            put("wordbooks", JSONArray().apply { backup.wordbooks.forEach { put(it.toJson()) } })
            put("words", JSONArray().apply { backup.words.forEach { put(it.toJson()) } })
            put("studyEvents", JSONArray().apply { backup.studyEvents.forEach { put(it.toJson()) } })
            put("reviewStates", JSONArray().apply { backup.reviewStates.forEach { put(it.toJson()) } })
            put("wrongStates", JSONArray().apply { backup.wrongStates.forEach { put(it.toJson()) } })
            put("learningFlags", JSONArray().apply { backup.learningFlags.forEach { put(it.toJson()) } })
        }
    }

    /**
     * Order matters: the envelope and hash are checked before any entity is built, then every list
     * is parsed, and only then are the cross-list rules checked. A bad file therefore fails as a
     * whole and nothing partial is returned.
     */
    fun decode(raw: String): NativeBackup {
        val envelope = JSONObject(raw)
        require(envelope.optString("schema") == "torvoza-native-backup") { "不是 TorvoZa Native 备份" }
        // optInt yields 0 for a missing or non-numeric version, which falls outside the accepted
        // range and is rejected.
        val version = envelope.optInt("schemaVersion")
        require(version in LEGACY_SCHEMA_VERSION..SCHEMA_VERSION) { "不支持的备份版本" }
        // Legacy backups carry the data at the top level without an integrity block.
        val root = if (version == LEGACY_SCHEMA_VERSION) {
            envelope
        } else {
            val payload = envelope.getJSONObject("payload")
            val integrity = envelope.getJSONObject("integrity")
            require(integrity.optString("algorithm") == "SHA-256") { "不支持的备份校验算法" }
            // Uppercased because sha256 emits uppercase hex, so a lowercase digest in the file
            // still matches; the regex then demands exactly 64 hex digits.
            val expected = integrity.optString("payloadSha256").uppercase()
            require(expected.matches(Regex("[0-9A-F]{64}"))) { "备份完整性校验值无效" }
            val actual = sha256(payload.toString())
            // Compares the two hex strings as ASCII bytes with MessageDigest.isEqual. Any
            // difference, such as a truncated or edited payload, fails the require.
            require(MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), actual.toByteArray(Charsets.US_ASCII))) {
                "备份完整性校验失败，文件可能不完整或已被修改"
            }
            payload
        }

        val settings = root.getJSONObject("settings")
        // Only id and name are required. Missing flags default to not built-in, not archived and
        // task enabled, and createdAt defaults to 0.
        val wordbooks = root.getJSONArray("wordbooks").let { array ->
            buildList<WordbookEntity> {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        WordbookEntity(
                            id = item.getString("id"),
                            name = item.getString("name"),
                            builtIn = item.optBoolean("builtIn", false),
                            archived = item.optBoolean("archived", false),
                            taskEnabled = item.optBoolean("taskEnabled", true),
                            createdAt = item.optLong("createdAt", 0L),
                        )
                    )
                }
            }
        }
        val words = root.getJSONArray("words").let { array ->
            // As MIGRATION_6_7 leaves them, a spelling repeated in one book keeps no normalized
            // form after its first word, so the unique index takes the restored rows.
            val normalized = mutableSetOf<Pair<String, String?>>()
            buildList<WordEntity> {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    val word =
                        WordEntity(
                            wordbookId = item.getString("wordbookId"),
                            wordId = item.getInt("wordId"),
                            spelling = item.getString("spelling"),
                            phonetic = item.nullableString("phonetic"),
                            meaning = item.getString("meaning"),
                            example = item.nullableString("example"),
                        )
                    // add returns false for a (wordbookId, normalizedSpelling) pair already seen,
                    // so only the first word with that pair keeps its value. Example: two entries
                    // in book b1 with the same spelling; the first keeps its normalized form and
                    // the second is copied with null.
                    add(if (normalized.add(word.wordbookId to word.normalizedSpelling)) word else word.copy(normalizedSpelling = null))
                }
            }
        }
        // Every field is required here, and a missing key throws, unlike the defaulted fields of
        // wordbooks and flags.
        val studyEvents = root.getJSONArray("studyEvents").let { array ->
            buildList<StudyEventEntity> {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        StudyEventEntity(
                            eventId = item.getLong("eventId"),
                            attemptId = item.getString("attemptId"),
                            wordbookId = item.getString("wordbookId"),
                            wordId = item.getInt("wordId"),
                            answeredAt = item.getLong("answeredAt"),
                            isCorrect = item.getBoolean("isCorrect"),
                            isNew = item.getBoolean("isNew"),
                            mode = item.getString("mode"),
                        )
                    )
                }
            }
        }
        // lastReviewLocalDate is the only optional field; a missing, null or blank value becomes
        // null.
        val reviewStates = root.getJSONArray("reviewStates").let { array ->
            buildList<ReviewStateEntity> {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        ReviewStateEntity(
                            wordbookId = item.getString("wordbookId"),
                            wordId = item.getInt("wordId"),
                            level = item.getInt("level"),
                            intervalDays = item.getInt("intervalDays"),
                            dueDate = item.getString("dueDate"),
                            correctCount = item.getInt("correctCount"),
                            wrongCount = item.getInt("wrongCount"),
                            lastAnsweredAt = item.getLong("lastAnsweredAt"),
                            lastReviewLocalDate = item.nullableString("lastReviewLocalDate"),
                        )
                    )
                }
            }
        }
        // resolvedAt becomes null when it is absent, JSON null, non-numeric or not above 0.
        // correctStreak defaults to 0 and is clamped, so 7 becomes 3 and -1 becomes 0.
        val wrongStates = root.getJSONArray("wrongStates").let { array ->
            buildList<WrongStateEntity> {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        WrongStateEntity(
                            wordbookId = item.getString("wordbookId"),
                            wordId = item.getInt("wordId"),
                            wrongCount = item.getInt("wrongCount"),
                            firstWrongAt = item.getLong("firstWrongAt"),
                            lastWrongAt = item.getLong("lastWrongAt"),
                            resolved = item.getBoolean("resolved"),
                            resolutionReason = item.nullableString("resolutionReason"),
                            resolvedAt = if (item.isNull("resolvedAt")) null else item.optLong("resolvedAt").takeIf { it > 0L },
                            correctStreak = item.optInt("correctStreak", 0).coerceIn(0, 3),
                        )
                    )
                }
            }
        }
        // optJSONArray gives null when the key is absent, so a file without learning flags decodes
        // as an empty list. archivedAt and uncertainAt follow the same null-or-positive rule as
        // resolvedAt.
        val learningFlags = (root.optJSONArray("learningFlags") ?: JSONArray()).let { array ->
            buildList<LearningFlagEntity> {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(
                        LearningFlagEntity(
                            wordbookId = item.getString("wordbookId"),
                            wordId = item.getInt("wordId"),
                            archived = item.optBoolean("archived", false),
                            uncertain = item.optBoolean("uncertain", false),
                            archivedAt = if (item.isNull("archivedAt")) null else item.optLong("archivedAt").takeIf { it > 0L },
                            uncertainAt = if (item.isNull("uncertainAt")) null else item.optLong("uncertainAt").takeIf { it > 0L },
                        )
                    )
                }
            }
        }

        // Duplicate ids shrink the set, so comparing sizes detects them. An empty list is rejected
        // too, since activeId below needs at least one wordbook.
        val wordbookIds = wordbooks.map { it.id }.toSet()
        require(wordbooks.isNotEmpty() && wordbookIds.size == wordbooks.size) { "备份中的词书身份无效" }
        require(wordbooks.all { it.id.isNotBlank() && it.name.isNotBlank() }) { "备份包含空词书" }
        // Each word must point at a decoded wordbook; for example, a word with wordbookId b7 fails
        // here when only b1 and b2 were decoded.
        require(words.all { it.wordbookId in wordbookIds && it.spelling.isNotBlank() && it.meaning.isNotBlank() }) { "备份包含无效词条" }
        // (wordbookId, wordId) identifies a word, so a wordId may repeat across books but not
        // within one.
        require(words.map { it.wordbookId to it.wordId }.toSet().size == words.size) { "备份包含重复词条 ID" }
        require(studyEvents.map { it.attemptId }.toSet().size == studyEvents.size) { "备份包含重复答题身份" }
        // wordKeys is the set of word identities; each flag must name one of them, and at most one
        // flag may exist per word.
        val wordKeys = words.map { it.wordbookId to it.wordId }.toSet()
        require(learningFlags.all { it.wordbookId to it.wordId in wordKeys }) { "备份包含无效学习标记" }
        require(learningFlags.map { it.wordbookId to it.wordId }.toSet().size == learningFlags.size) { "备份包含重复学习标记" }
        // The active book is the saved wordbookId when it names a decoded book, else the first
        // non-archived book, else the first book. Example: saved b9 with books [b1 archived, b2]
        // gives b2. A missing key never matches, because every id was required to be non-blank.
        val activeId = settings.optString("wordbookId").takeIf { it in wordbookIds }
            ?: wordbooks.firstOrNull { !it.archived }?.id
            ?: wordbooks.first().id

        // exportedAt falls back to 0 when absent and settings fall back to fixed defaults.
        // correctFeedbackMs is clamped, so 200 becomes 500 and 9000 becomes 5000.
        return NativeBackup(
            exportedAt = root.optLong("exportedAt", 0L),
            settings = TorvoZaSettings(
                dailyNewTarget = settings.optInt("dailyNewTarget", 20),
                dailyReviewTarget = settings.optInt("dailyReviewTarget", 10),
                autoplayPronunciation = settings.optBoolean("autoplayPronunciation", false),
                reminderEnabled = settings.optBoolean("reminderEnabled", false),
                reminderTime = settings.optString("reminderTime", "20:00"),
                wordbookId = activeId,
                pronunciationRate = settings.optDouble("pronunciationRate", 1.0).toFloat(),
                pronunciationPitch = settings.optDouble("pronunciationPitch", 1.0).toFloat(),
                wrongSpellingMode = settings.optString("wrongSpellingMode", "repeated"),
                correctFeedbackMs = settings.optInt("correctFeedbackMs", 1000).coerceIn(500, 5000),
                manualContinueCorrect = settings.optBoolean("manualContinueCorrect", false),
                themeMode = settings.optString("themeMode", "system"),
                aiPersona = settings.optString("aiPersona", "concise"),
            ),
            wordbooks = wordbooks,
            words = words,
            studyEvents = studyEvents,
            reviewStates = reviewStates,
            wrongStates = wrongStates,
            learningFlags = learningFlags,
        )
    }

    /**
     * Parses the envelope a second time only to read its version, which NativeBackup does not
     * keep. decode then throws on any invalid file, so a returned preview always describes a
     * backup that decodes fully.
     */
    fun preview(raw: String): BackupPreview {
        val version = JSONObject(raw).optInt("schemaVersion")
        val backup = decode(raw)
        // integrityVerified is true for version 2 and up because decode has already matched the
        // hash for those; version 1 files carry no hash.
        return BackupPreview(
            exportedAt = backup.exportedAt,
            wordbooks = backup.wordbooks.size,
            words = backup.words.size,
            studyEvents = backup.studyEvents.size,
            unresolvedWrong = backup.wrongStates.count { !it.resolved },
            schemaVersion = version,
            integrityVerified = version >= FIRST_INTEGRITY_SCHEMA_VERSION,
        )
    }

    /**
     * Hashes the UTF-8 bytes and prints each byte as two uppercase hex digits, giving the 64
     * characters that decode's regex expects.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "%02X".format(it) }
    }
}

/**
 * Maps each element of the array, in order, through transform; getJSONObject throws if an element
 * is not an object.
 */
internal fun <T> JSONArray.objects(transform: (JSONObject) -> T): List<T> =
    buildList {
        for (index in 0 until length()) {
            add(transform(getJSONObject(index)))
        }
    }

/**
 * isNull is also true for a missing key, so an absent key, JSON null and a blank string all give
 * null.
 */
private fun JSONObject.nullableString(name: String): String? = if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)

/**
 * Each toJson writes the keys decode reads back. org.json's put with a null value removes the key,
 * so a null field is left out and decode reads it as absent.
 */
private fun WordbookEntity.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("name", name)
        .put("builtIn", builtIn)
        .put("archived", archived)
        .put("taskEnabled", taskEnabled)
        .put("createdAt", createdAt)

private fun WordEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("spelling", spelling)
        .put("phonetic", phonetic)
        .put("meaning", meaning)
        .put("example", example)

private fun StudyEventEntity.toJson(): JSONObject =
    JSONObject()
        .put("eventId", eventId)
        .put("attemptId", attemptId)
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("answeredAt", answeredAt)
        .put("isCorrect", isCorrect)
        .put("isNew", isNew)
        .put("mode", mode)

private fun ReviewStateEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("level", level)
        .put("intervalDays", intervalDays)
        .put("dueDate", dueDate)
        .put("correctCount", correctCount)
        .put("wrongCount", wrongCount)
        .put("lastAnsweredAt", lastAnsweredAt)
        .put("lastReviewLocalDate", lastReviewLocalDate)

/**
 * A null resolvedAt is left out of the object; decode also turns a stored 0 into null.
 */
private fun WrongStateEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("wrongCount", wrongCount)
        .put("firstWrongAt", firstWrongAt)
        .put("lastWrongAt", lastWrongAt)
        .put("resolved", resolved)
        .put("resolutionReason", resolutionReason)
        .put("resolvedAt", resolvedAt)
        .put("correctStreak", correctStreak)

private fun LearningFlagEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("archived", archived)
        .put("uncertain", uncertain)
        .put("archivedAt", archivedAt)
        .put("uncertainAt", uncertainAt)
