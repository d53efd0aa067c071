/*
 * Sends each companion request as one POST on the IO dispatcher and turns the first choice's
 * message content into a reply through parseAiCompanionReply. The system message is rebuilt from
 * the persona on each call. The object keeps no state besides its configuration. Statuses outside
 * 2xx throw IOException, with the provider's error message added when the body has one.
 */
package io.torvoza.app.domain.companion

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks an OpenAI-compatible chat-completions endpoint: the tutor prompt for the configured persona
 * as the system message, the request's prompt JSON as the user message.
 */
class OpenAiCompatibleStudyCompanionApi(
    private val configuration: AiRemoteConfiguration,
) : AiStudyCompanionApi {
    /**
     * HttpURLConnection blocks, so the whole exchange runs on Dispatchers.IO and not on the
     * caller's thread.
     */
    override suspend fun respond(request: AiCompanionRequest): AiCompanionReply = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("model", configuration.model)
            .put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("role", "system").put("content", aiTutorSystemPrompt(configuration.persona)))
                    .put(JSONObject().put("role", "user").put("content", request.toPromptJson().toString()))
            )
        val connection = URL(chatCompletionsEndpoint(configuration.baseUrl)).openConnection() as HttpURLConnection
        val text = try {
            connection.requestMethod = "POST"
            // The connect wait is 15 s and the read wait 60 s. A timeout throws an IOException out
            // of respond.
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${configuration.apiKey}")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // errorStream can be null. orEmpty then turns the body into "", and the error reason
            // is simply absent.
            val response = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A 3xx status reads the body from inputStream but still throws here.
            if (status !in 200..299) {
                // Providers put the reason in error.message, as OpenAI does.
                val reason = runCatching { JSONObject(response).getJSONObject("error").getString("message") }.getOrNull()
                // The reason is cut to 120 characters. When no JSON error is found, the message
                // ends after the status.
                throw IOException("AI 服务返回错误（HTTP $status）" + reason?.let { "：${it.take(120)}" }.orEmpty())
            }
            response
        } finally {
            // Runs on success and on any throw above, so the connection is always released.
            connection.disconnect()
        }
        // A body without choices or content throws JSONException rather than IOException.
        val content = JSONObject(text)
            .getJSONArray("choices")
            .getJSONObject(0)
            .getJSONObject("message")
            .getString("content")
        parseAiCompanionReply(content)
    }
}
