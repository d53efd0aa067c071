package io.torvoza.app.domain.companion

/**
 * The OpenAI-compatible providers the settings offer, with their published base URLs and model
 * ids. Any other provider has no preset: an empty URL, model and list.
 */
object AiProviderPresets {
    data class Model(val id: String)

    fun models(provider: String): List<Model> = when (provider) {
        "deepseek" -> listOf(Model("deepseek-chat"), Model("deepseek-reasoner"))
        "qwen" -> listOf(Model("qwen-plus"), Model("qwen-turbo"), Model("qwen-max"))
        else -> emptyList()
    }

    fun defaultBaseUrl(provider: String): String = when (provider) {
        "deepseek" -> "https://api.deepseek.com"
        "qwen" -> "https://dashscope.aliyuncs.com/compatible-mode/v1"
        else -> ""
    }

    /** The first model of the provider's list. */
    fun defaultModel(provider: String): String = models(provider).firstOrNull()?.id.orEmpty()
}
