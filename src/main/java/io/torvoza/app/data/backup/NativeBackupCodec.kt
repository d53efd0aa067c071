package io.torvoza.app.data.backup

import io.torvoza.app.data.db.LearningFlagEntity
import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps elements in index order. getJSONObject throws if an element isn't an object, so one bad
 * entry fails the whole list. An empty array gives an empty list.
 */
private fun <T> JSONArray.objects(transform: (JSONObject) -> T): List<T> =
    buildList {
        for (index in 0 until length()) {
            add(transform(getJSONObject(index)))
        }
    }

/**
 * A missing key, JSON null, or empty or blank text all become null. isNull is checked first so an
 * explicit null isn't read back as text.
 */
private fun JSONObject.nullableString(name: String): String? = if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)

/**
 * These key names are the stored backup format. Renaming one breaks reading backups already
 * written.
 */
private fun WordbookEntity.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("name", name)
        .put("builtIn", builtIn)
        .put("archived", archived)
        .put("taskEnabled", taskEnabled)
        .put("createdAt", createdAt)

/**
 * put with a null value leaves the key out, so nullable fields may be absent rather than null.
 */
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
