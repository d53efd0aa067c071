/*
 * Binds one search match to a delete callback so it can serve as a no-argument click handler.
 */
package io.torvoza.app.ui

import io.torvoza.app.data.db.WordSearchMatch

/**
 * 搜索结果删除操作。
 */
internal class DeleteMatchAction(
    private val onDelete: (WordSearchMatch) -> Unit,
    private val match: WordSearchMatch,
) : () -> Unit {
    override fun invoke() {
        onDelete(match)
    }
}
