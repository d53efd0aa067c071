/*
 * Stand-in for an OpenAI-compatible chat-completions provider such as DeepSeek or Qwen (not part
 * of the app), which the app's domain/companion/OpenAiCompatibleStudyCompanionApi asks. It serves
 * POST /v1/chat/completions over HTTPS with a certificate made when it starts, accepts the one API
 * key it is given, and builds its reply from the request: the teacher style named in the system
 * prompt, and the task and words of the user message's JSON. fenced wraps the reply's JSON in a
 * Markdown code fence, as some models do. Start by hand: see README.
 */
package io.torvoza.stubs

import org.json.JSONArray
import org.json.JSONObject

class ChatCompletionsStub(private val apiKey: String, var fenced: Boolean = false, port: Int = 0) : AutoCloseable {
    /** The request bodies received, oldest first. */
    val received = mutableListOf<JSONObject>()
    private val server = StubServer(tls = true, port = port, handle = ::handle)
    val baseUrl = "${server.url}/v1"

    /** Trusts this server's certificate: for tests only. */
    val clientSslContext get() = server.clientSslContext

    override fun close() = server.close()

    private fun handle(request: StubRequest): StubReply {
        if (request.method != "POST" || request.path != "/v1/chat/completions") return providerError(404, "Not found")
        if (request.bearer != apiKey) return providerError(401, "Authentication Fails, your api key is invalid")
        val body = JSONObject(request.body).also { received += it }
        val messages = body.getJSONArray("messages").let { array -> List(array.length()) { array.getJSONObject(it) } }
        val system = messages.firstOrNull { it.getString("role") == "system" }?.getString("content").orEmpty()
        val prompt = JSONObject(messages.last { it.getString("role") == "user" }.getString("content"))
        val style = Regex("教师风格：([^。]+)").find(system)?.groupValues?.get(1) ?: "未指定风格"
        val words = (prompt.optJSONArray("wrongWords") ?: prompt.optJSONArray("recentWrongWords") ?: JSONArray()).let { array ->
            List(array.length()) { array.getJSONObject(it).let { word -> "• ${word.getString("word")} — ${word.getString("meaning")}" } }
        }
        val task = prompt.getString("task")
        val message = when (task) {
            "daily_plan" -> "新词 ${prompt.getInt("newCompleted")}/${prompt.getInt("newTarget")}，复习 ${prompt.getInt("reviewCompleted")}/${prompt.getInt("reviewTarget")}"
            "word_memory" -> "• ${prompt.getString("word")} — ${prompt.getString("meaning")}"
            "learning_conversation" -> prompt.getJSONArray("messages").let { it.getJSONObject(it.length() - 1).getString("content") }
            else -> words.joinToString("\n")
        }
        val reply = JSONObject()
            .put("title", "$style · $task")
            .put("message", message)
            .put("action", mapOf("daily_plan" to "START_DAILY_STUDY", "wrong_word_memory" to "REVIEW_WRONGS")[task] ?: "NONE")
            .put("actionLabel", if (task == "daily_plan") "开始学习" else "")
            .toString()
        val choice = JSONObject()
            .put("index", 0)
            .put("message", JSONObject().put("role", "assistant").put("content", if (fenced) "```json\n$reply\n```" else reply))
            .put("finish_reason", "stop")
        return jsonReply(200, JSONObject().put("object", "chat.completion").put("model", body.getString("model")).put("choices", JSONArray().put(choice)))
    }

    private fun providerError(status: Int, message: String) =
        jsonReply(status, JSONObject().put("error", JSONObject().put("message", message).put("type", "invalid_request_error")))
}

/** Arguments: the API key it accepts, then optionally the port. */
fun main(args: Array<String>) {
    val stub = ChatCompletionsStub(args[0], port = args.getOrNull(1)?.toInt() ?: 0)
    println("Chat-completions stand-in at ${stub.baseUrl} (self-signed certificate for localhost)")
}
