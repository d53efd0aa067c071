/*
 * Sets a delete control's accessibility description from one match, naming the word's spelling and
 * its wordbook.
 */
package io.torvoza.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import io.torvoza.app.data.db.WordSearchMatch

/**
 * 删除控件的无障碍文案。
 */
internal class DeleteMatchDescription(
    private val match: WordSearchMatch,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Example: spelling "run" in wordbook "Core" is read as 删除 run（Core）.
        semantics.contentDescription =
            "删除 ${match.word.spelling}（${match.wordbookName}）"
    }
}
