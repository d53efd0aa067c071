package io.torvoza.app.ui

import io.torvoza.app.data.db.WordbookSummary

/**
 * Suspend predicate that is true once the list holds at least one wordbook.
 */
private val booksNotEmpty: suspend (List<WordbookSummary>) -> Boolean = { it.isNotEmpty() }
