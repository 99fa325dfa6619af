package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.prilebex.shoptracker.agent.ui.theme.KeyValue

/** Identification section of the product detail screen. */
class ProductDetailBarcodeSection(private val item: CatalogueItem) {
    /** Product code and barcode, with a note when the item has no barcode. */
    @Composable
    operator fun ColumnScope.invoke() {
        KeyValue("Product code", item.sku)
        HorizontalDivider()
        // Only a null barcode shows the note; any non-null value is shown as stored.
        KeyValue("Barcode", item.barcode ?: "none — sold by search")
    }
}
