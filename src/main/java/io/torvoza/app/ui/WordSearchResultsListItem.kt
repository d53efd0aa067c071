/*
 * Draws a word search match as a rounded card in a lazy list. The card shows the spelling, meaning
 * and a wordbook label, plus the phonetic and example when they are present. The list item class
 * holds the whole match list and the edit and delete callbacks, and renders the entry at a given
 * index. The extension function wraps one match in a one-element list and renders index 0. Each
 * button's click handler and semantics are built from the callback and the match.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.torvoza.app.data.db.WordSearchMatch

// One search result card; edit and delete are offered only for user-made, unarchived wordbooks.
class WordSearchResultsListItem(
    private val items: List<WordSearchMatch>,
    private val onEdit: (WordSearchMatch) -> Unit,
    private val onDelete: (WordSearchMatch) -> Unit,
) {
    /**
     * Renders items[index]; an index outside the list throws IndexOutOfBoundsException before
     * anything is drawn.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val match = items[index]
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(match.word.spelling, fontWeight = FontWeight.Medium)
                // The phonetic line is added only when the value is non-null and not blank, so an
                // empty or whitespace-only value leaves no gap.
                match.word.phonetic?.takeIf { it.isNotBlank() }?.let { phonetic ->
                    Text(phonetic, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(match.word.meaning)
                // Uses the same rule as the phonetic: a null or blank example adds no line.
                match.word.example?.takeIf { it.isNotBlank() }?.let { example ->
                    Text(example, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The archived flag is checked before builtIn, so an archived built-in book still
                // gets the archived suffix. For example, name "A" with archived false and builtIn
                // true gives "A · 内置词书".
                Text(
                    "${match.wordbookName}${if (match.bookArchived) " · 已归档" else if (match.builtIn) " · 内置词书" else " · 自建词书"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Uses the same two flags as the label above, so the label and the presence of the
                // buttons always agree.
                if (!match.builtIn && !match.bookArchived) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Semantics come from EditMatchDescription and the click handler from
                        // EditMatchAction; both are built from this match.
                        TextButton(
                            modifier = Modifier.semantics(properties = EditMatchDescription(match)),
                            onClick = EditMatchAction(onEdit, match),
                        ) {
                            WordSearchEditLabel()
                        }
                        // With End arrangement both buttons sit at the right edge, and delete
                        // comes last.
                        TextButton(
                            modifier = Modifier.semantics(properties = DeleteMatchDescription(match)),
                            onClick = DeleteMatchAction(onDelete, match),
                        ) {
                            WordSearchDeleteLabel()
                        }
                    }
                }
            }
        }
    }
}

/**
 * One search result in a lazy list, drawn by the list item above.
 */
@Composable
fun LazyItemScope.WordSearchResultItem(
    match: WordSearchMatch,
    onEdit: (WordSearchMatch) -> Unit,
    onDelete: (WordSearchMatch) -> Unit,
) {
    // Builds a new single-item list item on each call and renders index 0 with this scope, so both
    // entry points draw the same card.
    WordSearchResultsListItem(listOf(match), onEdit, onDelete)(this, 0)
}

@Composable
fun WordSearchEditLabel() {
    Text("编辑")
}

@Composable
fun WordSearchDeleteLabel() {
    // Uses the theme's error color, unlike the edit label.
    Text("删除", color = MaterialTheme.colorScheme.error)
}
