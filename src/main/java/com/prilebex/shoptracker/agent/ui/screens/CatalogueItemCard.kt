package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.prilebex.shoptracker.agent.ui.theme.HorizonCard
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.cardShapeAt

// One row of the product list; the card's corners depend on its position in the list.
private class CatalogueItemCard(
    private val items: List<CatalogueItem>,
    private val itemsForCorners: List<CatalogueItem>,
    private val onOpen: (CatalogueItem) -> Unit,
) {
    /**
     * Position i indexes items, but the last-card corners use itemsForCorners' last index, so both
     * lists must be equal length for the bottom card to round correctly.
     */
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        HorizonCard(shape = cardShapeAt(i, itemsForCorners.lastIndex), contentPadding = PaddingValues(horizontal = S.lg)) {
            with(ProductCardContent(items[i], onOpen)) { invoke() }
        }
    }
}
