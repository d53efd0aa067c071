/*
 * Sets an edit control's accessibility description from one match, naming the word's spelling and
 * its wordbook.
 */
package io.torvoza.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import io.torvoza.app.data.db.WordSearchMatch

/**
 * 编辑控件的无障碍文案。
 */
internal class EditMatchDescription(
    private val match: WordSearchMatch,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Example: spelling "run" in wordbook "Core" is read as 编辑 run（Core）.
        semantics.contentDescription =
            "编辑 ${match.word.spelling}（${match.wordbookName}）"
    }
}
