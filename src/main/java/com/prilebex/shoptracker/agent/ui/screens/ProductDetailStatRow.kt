/*
 * Shows two equal-width stat cards for one catalogue item inside a Row: how many are on the shelf,
 * flagged when stock is low, and what that stock is worth at cost. Both cards read only from the
 * item given to the constructor, so they redraw only when the caller passes a new item.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.StatCard
import com.prilebex.shoptracker.agent.ui.theme.money

/** Stock and stock-value cards shown in the product detail stat row. */
class ProductDetailStatRow(private val item: CatalogueItem) {
    /** Shelf count, flagged when low, next to the stock's worth at cost. */
    @Composable
    operator fun RowScope.invoke() {
        // One flag, item.low, switches the hint text, the icon, the icon tint and the highlight
        // together, so a low item with reorderAt 5 reads "at or below 5" under a warning icon in
        // the owed colour.
        StatCard(
            label = "ON THE SHELF",
            value = item.stock.toString(),
            modifier = Modifier.weight(1f),
            hint = if (item.low) "at or below ${item.reorderAt}" else "reorder at ${item.reorderAt}",
            icon = if (item.low) Icons.Default.Warning else Icons.Default.Inventory,
            iconTint = if (item.low) Money.owed else null,
            highlight = item.low,
        )
        // The hint spells out the stock count times the unit cost, for example "12 × " followed by
        // the formatted cost.
        StatCard(
            label = "WORTH AT COST",
            value = money(item.atCost),
            modifier = Modifier.weight(1f),
            hint = "${item.stock} × ${money(item.cost)}",
        )
    }
}
