/*
 * Fills the empty product list: a not-loaded placeholder until data arrives, then an empty-state
 * message whose wording depends on whether a stock filter is on.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.prilebex.shoptracker.agent.ui.theme.EmptyState
import com.prilebex.shoptracker.agent.ui.theme.NotLoadedState

private class ProductsEmptyItem(
    private val loaded: Boolean,
    private val onlyLow: MutableState<Boolean>,
    private val onlyOut: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // If either stock filter is on, the empty result comes from filtering, so the text says
        // nothing needs attention instead of suggesting a different search.
        if (!loaded) NotLoadedState(
            "Your products",
        )
        else EmptyState(
            title = if (onlyLow.value ||
                onlyOut.value
            ) "Nothing needs attention" else "Nothing matches that",
            body = if (onlyLow.value ||
                onlyOut.value
            ) "Every line is above its reorder level." else "Try part of the name, or the product code.",
        )
    }
}
