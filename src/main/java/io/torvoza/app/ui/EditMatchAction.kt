/*
 * Binds one search match to an edit callback so it can serve as a no-argument click handler.
 */
package io.torvoza.app.ui

import io.torvoza.app.data.db.WordSearchMatch

/**
 * 搜索结果编辑操作。
 */
internal class EditMatchAction(
    private val onEdit: (WordSearchMatch) -> Unit,
    private val match: WordSearchMatch,
) : () -> Unit {
    override fun invoke() {
        onEdit(match)
    }
}
