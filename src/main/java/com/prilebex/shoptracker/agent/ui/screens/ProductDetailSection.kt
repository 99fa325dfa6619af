package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.prilebex.shoptracker.agent.ui.theme.KeyValue
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.money

/** Pricing section of the product detail screen. */
class ProductDetailSection(private val item: CatalogueItem) {
    /** Price, cost and margin; a margin under 10% is shown in the owed colour. */
    @Composable
    operator fun ColumnScope.invoke() {
        KeyValue("Sells for", money(item.price))
        HorizontalDivider()
        KeyValue("Costs you", money(item.cost))
        HorizontalDivider()
        // The format prints one decimal and a literal percent sign. The colour test uses the
        // unrounded margin, so 9.96 shows as "10.0%" but still in the owed colour.
        KeyValue(
            label = "Margin",
            value = "%.1f%%".format(item.margin),
            color = if (item.margin < 10) Money.owed else Money.good,
        )
    }
}
