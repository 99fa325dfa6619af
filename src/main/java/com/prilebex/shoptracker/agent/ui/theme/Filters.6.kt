package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The draft is remembered without a key, so a new filters value arriving while the sheet is open
 * does not reset it.
 */
@Composable
private fun FilterSheet(
    filters: Filters,
    groups: List<FilterGroup>,
    onDismiss: () -> Unit,
    onApply: (Filters) -> Unit,
) {
    // Changes stay in a local draft until "Show these" hands them to onApply.
    var draft by remember { mutableStateOf(filters) }

    // Dismissing drops the draft without calling onApply.
    HorizonSheet(onDismiss = onDismiss) {
        // Content is capped at 520dp tall and scrolls past that, so long group lists stay
        // reachable.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text("Filter", fontSize = T.title, fontWeight = FontWeight.Bold)

            for (group in groups) {
                Spacer(Modifier.height(S.lg))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Caption(
                        group.label.uppercase(),
                        Modifier.weight(1f),
                    )
                    // Shown only when this group has a selection, and it clears just this group in
                    // the draft.
                    if (draft.on(group.key).isNotEmpty()) {
                        Text(
                            "Clear",
                            modifier = Modifier.clickable { draft = draft.clear(group.key) },
                            fontSize = T.caption,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                Spacer(Modifier.height(S.sm))
                ChipRow(
                    group.values,
                    draft.on(group.key),
                ) { value -> draft = draft.toggle(group.key, value) }
                Spacer(Modifier.height(S.xs))
                // An empty group matches everything. Otherwise this reads e.g. "2 of 5" for two
                // picked out of five values.
                Text(
                    if (draft.on(group.key).isEmpty()) {
                        "Nothing chosen means all of them."
                    } else {
                        "${draft.on(group.key).size} of ${group.values.size}"
                    },
                    fontSize = T.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(S.xl))
            HorizonButton("Show these") { onApply(draft) }
            Spacer(Modifier.height(S.sm))
            // Applies at once, bypassing "Show these": every group returns to the Filters defaults
            // but the draft's span is kept. Disabled when draft.activeCount is zero.
            HorizonOutlineButton(
                "Clear everything",
                { onApply(Filters(span = draft.span)) },
                enabled = draft.activeCount > 0,
            )
        }
    }
}
