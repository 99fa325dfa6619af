/*
 * Draws the stock and category part of a product form inside a caller's Column, writing edits
 * straight into text and id states that the caller owns. The shelf count can only be typed for a
 * new product, while the reorder level can always be edited. The category is chosen by name and
 * stored as its id, or as null for none.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

import com.prilebex.shoptracker.agent.ui.theme.HorizonField
import com.prilebex.shoptracker.agent.ui.theme.PickerField
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.T

/**
 * How many are on the shelf, when to be warned to buy more, and the category that
 * files this product in reports and on the till.
 */
class ProductFormStockSection(
    private val existing: CatalogueItem?,
    private val stockState: MutableState<String>,
    private val reorderState: MutableState<String>,
    private val categories: List<Pair<Long, String>>,
    private val categoryIdState: MutableState<Long?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Anything that is not a digit is dropped as it is typed, so pasting 1,200 stores 1200.
        // Once the product exists, the field is disabled and shows help pointing to a recorded
        // correction.
        HorizonField(stockState.value, { stockState.value = it.filter { c -> c.isDigit() } },
            "How many now",
            placeholder = "0",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            help = if (existing != null)
                "Changing this here is not a count. Use “correct the stock count” so the change is recorded with a reason."
            else null,
            enabled = existing == null,
        )
        Spacer(Modifier.height(S.md))
        // The same digits-only filter applies here, so this text never holds a sign or a decimal
        // point.
        HorizonField(reorderState.value, { reorderState.value = it.filter { c -> c.isDigit() } },
            "Warn me below",
            placeholder = "0",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            help = "Set it to about a week's selling, so there is time to buy more.",
        )
        Spacer(Modifier.height(S.md))
        // When there are no categories, a note replaces the picker and the category id state is
        // left unchanged.
        if (categories.isNotEmpty()) {
            // A null id, or one that is not in the list, is shown as Not filed.
            val catName = categories.firstOrNull { it.first == categoryIdState.value }?.second ?: "Not filed"
            PickerField("Category", catName, listOf("Not filed") + categories.map { it.second },
                { n -> categoryIdState.value = categories.firstOrNull { it.second == n }?.first },
                caption = "Groups it in reports and on the till.")
        } else {
            Text(
                "No categories set up for this branch yet. You can add them under More · Settings · Categories, and file this product afterwards.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = T.caption,
            )
        }
    }
}
