/*
 * Renders one catalogue item as a tappable row between two small spacers, showing its code, stock
 * state and price.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.NavRow
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.money

class ProductCardContent(
    private val p: CatalogueItem,
    private val onOpen: (CatalogueItem) -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Spacer(Modifier.height(S.xs))
        // The row colour is the short tone when out of stock, the owed tone when only low, and the
        // default otherwise; the click handler is remembered per callback and item.
        NavRow(
            title = p.name,
            subtitle = buildString {
                append(p.sku)
                append(" · ")
                append(if (p.out) "out of stock" else "${p.stock} left")
                // Only items that are low but still in stock get the hint, e.g. "A1 · 3 left ·
                // reorder at 5".
                if (p.low &&
                    !p.out
                ) append(" · reorder at ${p.reorderAt}")
            },
            trailing = money(p.price),
            color = if (p.out) Money.short else if (p.low) Money.owed else null,
            onClick = p.let { remember(onOpen, it) { { onOpen(it) } } },
        )
        Spacer(Modifier.height(S.xs))
    }
}
