@file:JvmName("StudyEngineKt")

package io.torvoza.app.domain.study

import java.util.Random

/**
 * Shuffles a copy, leaving the receiver list untouched.
 */
internal fun <T> List<T>.shuffled(random: Random): List<T> = toMutableList().also { it.shuffle(random) }

/**
 * 64-bit FNV-1a of the text: the seed of a question's options and the key of the stable new-word order.
 */
internal fun fnv1a64(text: String): Long =
    text.fold(-3750763034362895579L) { acc, char -> (acc xor char.code.toLong()) * 1099511628211L }
