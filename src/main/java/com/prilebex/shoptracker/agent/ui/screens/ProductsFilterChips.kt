/*
 * Shows the two stock filter chips and flips the matching shared flag when one is tapped; the low
 * chip's label includes the current low count.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.prilebex.shoptracker.agent.ui.theme.ChipRow

private class ProductsFilterChips(
    private val lowCount: Int,
    private val onlyLow: MutableState<Boolean>,
    private val onlyOut: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val labels = listOf("Running low ($lowCount)", "Out of stock")
        ChipRow(
            values = labels,
            chosen = buildSet {
                // The chosen labels are rebuilt from the flags using the same strings as the
                // values, so they still match when the count changes; both chips can be on at
                // once.
                if (onlyLow.value) add("Running low ($lowCount)")
                if (onlyOut.value) add("Out of stock")
            },
            onToggle = remember(onlyLow, onlyOut) {
                { l ->
                    // Pick the filter by the label's prefix, since the low label carries a count.
                    if (l.startsWith("Running")) onlyLow.value = !onlyLow.value
                    else onlyOut.value = !onlyOut.value
                }
            },
        )
    }
}
