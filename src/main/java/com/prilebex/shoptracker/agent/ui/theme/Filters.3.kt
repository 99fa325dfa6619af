package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// The filter bar: a date range picker, a scrollable row of active filter chips
// and an optional filter sheet.

@Composable
fun FilterBar(
    filters: Filters,
    groups: List<FilterGroup>,
    modifier: Modifier = Modifier,
    period: Period = Period.Month,
    onChange: (Filters) -> Unit,
) {
    // rememberSaveable keeps the sheet open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    Column(modifier.fillMaxWidth()) {
        // No copy of filters is kept here; each change hands an updated copy to onChange, so the
        // caller must pass it back in for the bar to update.
        DateFilter(filters.span, period = period) { onChange(filters.copy(span = it)) }
        // With no groups, neither the filter button nor the chips are shown.
        if (groups.isNotEmpty()) {
            Spacer(Modifier.height(S.md))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilterButton(filters.activeCount) { open = true }
                for (g in groups) {
                    for (v in filters.on(g.key)) {
                        Chip(
                            label = v,
                            selected = true,
                            icon = Icons.Default.Close,
                            onClick = { onChange(filters.toggle(g.key, v)) },
                        )
                    }
                }
            }
        }
        // This notice depends only on activeCount, so it can still appear when groups is empty.
        if (filters.activeCount > 0) {
            Spacer(Modifier.height(S.sm))
            Text(
                "Showing only some of the list.",
                color = Money.owed,
                fontSize = T.caption,
            )
        }
    }
    if (open) {
        // Applying from the sheet closes it as well, while dismissing closes it without calling
        // onChange, so filters stay unchanged.
        FilterSheet(filters, groups, { open = false }) { onChange(it); open = false }
    }
}
