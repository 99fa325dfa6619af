package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.prilebex.shoptracker.agent.ui.theme.HorizonButton
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.Section

/**
 * Form body built from caller-owned state; onSave receives p as given, not the text in price.
 */
private class ProductFormContent(
    private val online: Boolean,
    private val onSave: (String, String?, String?, Double, Double?, Double?, Double?, Long) -> Unit,
    private val name: MutableState<String>,
    private val sku: MutableState<String>,
    private val barcode: MutableState<String>,
    private val p: Double,
    private val cost: MutableState<String>,
    private val existing: CatalogueItem?,
    private val stock: MutableState<String>,
    private val reorder: MutableState<String>,
    private val categoryId: MutableState<Long>,
    private val say: (String) -> Unit,
    private val scanning: MutableState<Boolean>,
    private val price: MutableState<String>,
    private val losing: Boolean,
    private val c: Double,
    private val margin: Double,
    private val categories: List<Pair<Long, String>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Section("What it is") {
            ProductFormWhatItIs(
                name = name,
                sku = sku,
                barcode = barcode,
                scanning = scanning,
            )
        }
        Spacer(Modifier.height(S.lg)); Section("Money") {
            ProductFormMoney(
                price = price,
                cost = cost,
                losing = losing,
                p = p,
                c = c,
                margin = margin,
            )
        }
        Spacer(Modifier.height(S.lg)); Section("Stock") {
            ProductFormStock(
                existing = existing,
                stock = stock,
                reorder = reorder,
                categories = categories,
                categoryId = categoryId,
            )
        }
        Spacer(Modifier.height(S.xl))
        // Enabled only with a non-blank name and p above zero; the blocked text names whichever of
        // the two is missing.
        HorizonButton(
            if (online) "Save the product" else "Save — sends later",
            onSubmit = remember(
                onSave,
                name,
                sku,
                barcode,
                p,
                cost,
                existing,
                stock,
                reorder,
                categoryId,
                say,
            ) {
                {
                    // Blank sku and barcode become null, and unparseable cost or reorder become
                    // null. Stock is sent only for a new product, so editing never changes stock
                    // here.
                    onSave(
                        name.value.trim(),
                        sku.value.trim().ifBlank { null },
                        barcode.value.trim().ifBlank { null },
                        p,
                        cost.value.toDoubleOrNull(),
                        if (existing == null) stock.value.toDoubleOrNull() else null,
                        reorder.value.toDoubleOrNull(),
                        categoryId.value,
                    )
                    // Uses the same existing check as the stock argument, so the message matches
                    // what was saved.
                    say(if (existing == null) "Product added" else "Product saved")
                }
            },
            enabled = name.value.isNotBlank() && p > 0.0,
            blocked = if (name.value.isBlank() &&
                p <= 0.0
            ) "Needs a name and a selling price."
            // Tell the user what the form is still waiting on.
            else if (name.value.isBlank()) "Needs a name."
            else "Needs a selling price.",
        )
    }
}
