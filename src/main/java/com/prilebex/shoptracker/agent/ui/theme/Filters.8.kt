package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each entry becomes one chip in the quick row, in list order. When the list is empty, the row
 * shows only the "Quick" label.
 */
private val quickPeriods = emptyList<Period>()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateFilter(
    span: Span,
    modifier: Modifier = Modifier,
    period: Period = Period.Month,
    onChange: (Span) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // These are the dates the summary text, the two wells and the picker's starting day all read
    // from, taken from the span as it is now.
    val (from, to) = span.range()

    // Which picker is open: "from" | "to" | null. One dialog, not two.
    var picking by remember { mutableStateOf<String?>(null) }
    // Reset is offered only while the span is narrowed relative to the default period. Reset
    // returns to that default period, not to span.period.
    val exact = span.isNarrowed(period)

    // The dates start open when the period is Custom; this is re-evaluated
    // whenever the period changes.
    var narrowedOpen by rememberSaveable(span.period) {
        // rememberSaveable keeps a manual toggle across rotation. A new span.period discards it
        // and re-evaluates, so picking a non-Custom chip closes the dates.
        mutableStateOf(span.period == Period.Custom)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, colors.outline, RoundedCornerShape(12.dp)),
    ) {
        // --- The settled range. Tapping it shows or hides the dates. -----------
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { narrowedOpen = !narrowedOpen }
                .padding(start = 14.dp, end = 8.dp, top = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.FilterList,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = colors.primary,
            )
            Spacer(Modifier.width(S.sm))
            Text(
                "Filters",
                fontSize = T.caption,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(S.md))
            Text(
                sayRange(from, to),
                modifier = Modifier.weight(1f),
                fontSize = T.caption,
                color = colors.onSurfaceVariant,
                maxLines = 1,
            )
            if (exact) {
                // This clickable sits inside the header's clickable, and the inner one takes the
                // tap. Reset therefore does not also toggle the dates.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable { onChange(period.span()) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = colors.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Reset",
                        fontSize = T.caption,
                        color = colors.onSurfaceVariant,
                    )
                }
            }
            // The filter icon has no description, so this icon's description is what a screen
            // reader announces for the header.
            Icon(
                if (narrowedOpen) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (narrowedOpen) "Hide the dates" else "Choose exact dates",
                modifier = Modifier
                    .size(18.dp)
                    .padding(end = 4.dp),
                tint = colors.onSurfaceVariant,
            )
        }

        // --- The exact dates. Only two wells ever appear on screen. ------------
        if (narrowedOpen) {
            HorizontalDivider(color = colors.outline.copy(alpha = 0.6f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DateWell(
                    label = "FROM",
                    value = from,
                    modifier = Modifier.weight(1f),
                    onClick = { picking = "from" },
                )
                DateWell(
                    label = "TO",
                    value = to,
                    modifier = Modifier.weight(1f),
                    onClick = { picking = "to" },
                )
            }
        }

        // --- Quick ranges. One tap, and it closes the dates. -------------------
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceVariant.copy(alpha = 0.45f))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A label, not a chip.
                Text(
                    "Quick",
                    fontSize = T.caption,
                    color = colors.onSurfaceVariant,
                    modifier = Modifier.padding(end = 2.dp),
                )
                // A chip is selected when the span's period matches it. Tapping it replaces the
                // whole span, dropping any dates picked by hand.
                quickPeriods.forEach { p ->
                    Chip(p.label, selected = span.period == p) {
                        onChange(p.span())
                    }
                }
            }
        }
    }
    // The native date picker, shown outside the card.
    picking?.let { which ->
        val state = rememberDatePickerState(
            initialSelectedDateMillis = isoToMillis(if (which == "from") from else to),
        )
        // The picker state is remembered inside this branch, so it is dropped on close. Each
        // opening starts at the current from or to date.
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { millis ->
                            val iso = millisToIso(millis)
                            // If no day is selected, the span is left unchanged, but the dialog
                            // still closes. Only the edited end is replaced; the other end is kept
                            // as it is.
                            onChange(if (which == "from") span.withStart(iso) else span.withEnd(iso))
                        }
                        picking = null
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { picking = null }) { Text("Cancel") }
            },
        ) {
            DatePicker(
                state = state,
                title = { Text(if (which == "from") "From" else "To") },
            )
        }
    }
}
