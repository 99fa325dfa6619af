package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.prilebex.shoptracker.agent.ui.theme.KeyValue
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.money

/**
 * The base price, with a note on how the price breaks below take over from it.
 */
@Composable
private fun SellsForSection(item: CatalogueItem) {
    // The base price shown here is only a starting point; the caption below explains when the
    // breaks take over.
    KeyValue("Sells for", money(item.price))
    Text(
        "Each break below replaces it once the quantity reaches it. The highest one that qualifies wins, " +
            "which is what the server does when it re-prices at checkout.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = T.caption,
    )
}
