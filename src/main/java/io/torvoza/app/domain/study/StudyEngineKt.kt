@file:JvmName("StudyEngineKt")

package io.torvoza.app.domain.study

import java.util.Random

/**
 * Shuffles a copy, leaving the receiver list untouched.
 */
internal fun <T> List<T>.shuffled(random: Random): List<T> = toMutableList().also { it.shuffle(random) }
