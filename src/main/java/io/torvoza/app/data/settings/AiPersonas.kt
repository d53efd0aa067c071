/*
 * Names the four persona keys and gathers them in the set all.
 */
package io.torvoza.app.data.settings

object AiPersonas {
    const val CONCISE = "concise"
    const val SOCRATIC = "socratic"
    const val EXAM = "exam"
    const val MEMORY = "memory"

    val all = setOf(CONCISE, SOCRATIC, EXAM, MEMORY)
}
