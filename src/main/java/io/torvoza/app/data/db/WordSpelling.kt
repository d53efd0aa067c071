/*
 * Builds a spelling key: NFKC folding, trimming, then Locale.ROOT lowercasing, so the key does not
 * depend on the device locale.
 */
package io.torvoza.app.data.db

import java.text.Normalizer
import java.util.Locale

fun normalizeWordSpelling(spelling: String): String =
    Normalizer.normalize(spelling, Normalizer.Form.NFKC).trim().lowercase(Locale.ROOT)
