package io.torvoza.app

import io.torvoza.app.data.db.WordSearchMatch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

private suspend fun TorvoZaViewModel.emitWordSearch(
    collector: FlowCollector<List<WordSearchMatch>>,
    query: String,
) {
    repository.searchWords(query)
        .map { matches -> matches.ranked(query) }
        .catch { cause ->
            if (query == activeWordSearchQuery) _message.value = cause.message ?: "查询失败"
            emit(emptyList())
        }
        .collect(collector)
}
