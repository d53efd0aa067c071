package io.torvoza.app.domain.study

import io.torvoza.app.data.db.WordEntity

object DistractorSelection {
    /**
     * parts holds the part-of-speech labels a meaning starts its senses with ("n.", "vt.", "adj."),
     * vt. and vi. counted as v.; eligible tells whether the meaning can stand as an option.
     */
    data class Profile(
        val parts: Set<String>,
        val eligible: Boolean,
    )

    private val partLabel = Regex("""(?<![A-Za-z])(n|v|vt|vi|adj|adv|prep|conj|pron|num|art|int|interj|aux|abbr)\.""", RegexOption.IGNORE_CASE)

    fun profile(word: WordEntity): Profile = Profile(
        parts = partLabel.findAll(word.meaning)
            .map { it.groupValues[1].lowercase().let { part -> if (part == "vt" || part == "vi") "v" else part } }
            .toSet(),
        eligible = isEligible(word),
    )

    // A blank meaning cannot be told apart from another option.
    fun isEligible(word: WordEntity): Boolean = word.meaning.isNotBlank()

    /**
     * 3: the same parts of speech, 2: some shared, 1: other parts, 0: no parts. An answer without
     * parts ranks candidates without parts 1 and the rest 0, so options look alike.
     */
    fun priority(source: Profile, candidate: Profile): Int = when {
        source.parts.isEmpty() -> if (candidate.parts.isEmpty()) 1 else 0
        candidate.parts == source.parts -> 3
        candidate.parts.any { it in source.parts } -> 2
        candidate.parts.isNotEmpty() -> 1
        else -> 0
    }
}
