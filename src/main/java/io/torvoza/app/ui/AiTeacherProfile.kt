package io.torvoza.app.ui

import io.torvoza.app.data.settings.AiPersonas

/**
 * Data class, so equality and hashCode compare persona, title and specialty together.
 */
internal data class AiTeacherProfile(
    val persona: String,
    val title: String,
    val specialty: String,
)

/**
 * One profile for each persona in AiPersonas.all, in the words of the tutor prompt's teacher
 * styles; the AI settings page offers them.
 */
internal val AiTeacherProfiles = listOf(
    AiTeacherProfile(AiPersonas.CONCISE, "简洁教练", "先直接回答，再给一个马上能做的学习动作"),
    AiTeacherProfile(AiPersonas.SOCRATIC, "苏格拉底式", "用一个短问题引导你回忆、比较和推理"),
    AiTeacherProfile(AiPersonas.EXAM, "应试教练", "直接指出考点、常见干扰项和判断方法"),
    AiTeacherProfile(AiPersonas.MEMORY, "记忆教练", "词形拆分、语境联想与间隔复习"),
)
