package io.torvoza.app

import io.torvoza.app.data.db.WordbookSummary

/**
 * Returns the repository's whole wordbook list as is, with no paging.
 */
internal suspend fun TorvoZaViewModel.loadBooks(): List<WordbookSummary> = repository.allWordbooks()
