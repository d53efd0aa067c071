/*
 * A word answered wrongly, with its miss count and wordbook name.
 */
package io.torvoza.app.domain.companion

data class AiWrongWordContext(
    val word: String,
    val meaning: String,
    val wrongCount: Int,
    val wordbookName: String,
)
