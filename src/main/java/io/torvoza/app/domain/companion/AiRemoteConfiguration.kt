/*
 * Endpoint settings for a remote AI model; construction fails unless baseUrl is HTTPS and both
 * model and key are non-blank.
 */
package io.torvoza.app.domain.companion

data class AiRemoteConfiguration(
    val baseUrl: String,
    val model: String,
    val apiKey: String,
    val persona: String = "concise",
) {
    init {
        require(baseUrl.startsWith("https://")) { "AI 接口必须使用 HTTPS" }
        require(model.isNotBlank()) { "AI 模型名称不能为空" }
        require(apiKey.isNotBlank()) { "请先填写 API Key" }
    }
}
