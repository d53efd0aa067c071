package io.torvoza.app.data.settings

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

data class StoredAiChatMessage(
    val fromUser: Boolean,
    val text: String,
)

/**
 * updatedAt is epoch milliseconds; the history lists the latest first.
 */
data class StoredAiChatSession(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val messages: List<StoredAiChatMessage>,
)

/**
 * Keeps the AI tutor's conversations on this device, as one JSON file in the app's private files.
 * Calls block on file I/O, so callers run them off the main thread.
 */
class AiChatHistoryStore(context: Context) {
    private val file = File(context.filesDir, "ai_chat_history.json")

    // Newest first; an unreadable file reads as no history.
    @Synchronized
    fun sessions(): List<StoredAiChatSession> = runCatching {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        List(array.length()) { index -> decode(array.getJSONObject(index)) }
    }.getOrDefault(emptyList()).sortedByDescending { it.updatedAt }

    fun session(id: String): StoredAiChatSession? = sessions().firstOrNull { it.id == id }

    // A session with the same id is replaced.
    @Synchronized
    fun save(session: StoredAiChatSession) = write(sessions().filterNot { it.id == session.id } + session)

    @Synchronized
    fun delete(id: String) = write(sessions().filterNot { it.id == id })

    private fun write(sessions: List<StoredAiChatSession>) {
        file.writeText(JSONArray(sessions.map(::encode)).toString())
    }

    private fun encode(session: StoredAiChatSession): JSONObject =
        JSONObject()
            .put("id", session.id)
            .put("title", session.title)
            .put("updatedAt", session.updatedAt)
            .put("messages", JSONArray(session.messages.map { JSONObject().put("fromUser", it.fromUser).put("text", it.text) }))

    private fun decode(json: JSONObject): StoredAiChatSession {
        val messages = json.getJSONArray("messages")
        return StoredAiChatSession(
            id = json.getString("id"),
            title = json.getString("title"),
            updatedAt = json.getLong("updatedAt"),
            messages = List(messages.length()) { index ->
                messages.getJSONObject(index).let { StoredAiChatMessage(it.getBoolean("fromUser"), it.getString("text")) }
            },
        )
    }
}
