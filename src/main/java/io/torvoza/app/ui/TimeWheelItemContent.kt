/*
 * Draws one row of a lazy list of integers as a clickable, rounded surface that shows the number.
 * The row finds its value by index, reports it through onSelect when tapped, and describes itself
 * to accessibility services as the label followed by the value. Rows are matched to selected by
 * value, not index, so if items holds duplicates, every row with that value is tinted and bold.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.TimeWheelItemContent(
    items: List<Int>,
    onSelect: (Int) -> Unit,
    label: String,
    selected: Int,
    index: Int,
) {
    // The index must lie inside items, or this throws.
    val value = items[index]
    // Keyed on onSelect and value, the click lambda is reused across recompositions; for a value
    // of 15, a tap calls onSelect(15).
    val onClick = remember(onSelect, value) { { onSelect(value) } }
    // For example, a label of Minutes and a value of 30 read out as "Minutes 30".
    val description = remember<SemanticsPropertyReceiver.() -> Unit>(label, value) {
        { contentDescription = "$label $value" }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .semantics(properties = description),
        shape = RoundedCornerShape(8.dp),
        // Highlight the currently selected value with a faint accent tint
        color = if (value == selected) visual.accent.copy(alpha = 0.12f) else Color.Transparent,
    ) {
        Text(
            text = value.toString(),
            fontWeight = if (value == selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
