package io.torvoza.app.domain.study

/**
 * 64-bit FNV-1a of the text: the seed of a question's options and the key of the stable new-word order.
 */
internal fun fnv1a64(text: String): Long =
    text.fold(-3750763034362895579L) { acc, char -> (acc xor char.code.toLong()) * 1099511628211L }
