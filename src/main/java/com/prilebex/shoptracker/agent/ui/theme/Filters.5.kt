package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/** Multi-choice chip row; each chip toggles its value in [chosen]. */
@Composable
fun ChipRow(
    values: List<String>,
    chosen: Set<String>,
    modifier: Modifier = Modifier,
    onToggle: (String) -> Unit,
) {
    // Chips never wrap. horizontalScroll lets the full-width row scroll sideways once the chips
    // are wider than the screen.
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // Chips follow the order of values. Entries in chosen that are not in values draw no chip.
        // A value listed twice gives two chips that show and toggle the same state.
        values.forEach { value ->
            Chip(value, value in chosen) { onToggle(value) }
        }
    }
}

/** Single-choice filter chip row (e.g. duration presets). tonal = unselected by default. */
@Composable
fun <T> SingleFilterRow(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    // Each chip is fixed at 32dp high and centred vertically in the row.
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is compared with ==. If selected is not among the options, no chip is
        // highlighted.
        options.forEach { opt ->
            TonalChip(
                label = { Text(label(opt)) },
                selected = opt == selected,
                dimWhenUnselected = false,
                onClick = { onSelect(opt) },
                modifier = Modifier.height(32.dp),
            )
        }
    }
}

@Preview
@Composable
fun FiltersPreview() = PreviewScaffold {
    Chip("南街店", true) {}
    Chip("北门店", false) {}
    Chip("系统管理员", true, icon = Icons.Outlined.Person) {}
    Chip("红蓝滚屏登录", false, icon = Icons.Outlined.Person) {}

    Canvas(Modifier.height(32.dp).fillMaxWidth().padding(S.lg)) {
        HLine(0xFF78716C)
    }

    ChipRow(listOf("1天","3天","7天","15天","30天"), setOf("3天"), onToggle = {})
    SingleFilterRow(listOf("1天","3天","7天"), selected="3天", label={it}, onSelect={})
}
