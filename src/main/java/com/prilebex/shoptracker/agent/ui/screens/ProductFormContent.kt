/*
 * Builds the product form from text states that the caller owns and passes in by reference.
 * ProductFormContent writes cleaned-up keystrokes into those states. ProductFormBody lays out
 * three sections and a save button, and the button reads the same states only when tapped. The
 * states must be created and kept by the caller, because these classes hold no state of their own.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.prilebex.shoptracker.agent.ui.theme.HorizonButton
import com.prilebex.shoptracker.agent.ui.theme.HorizonField
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.Section

/** Name, SKU and barcode fields of the product form. */
class ProductFormContent(
    private val nameState: MutableState<String>,
    private val skuState: MutableState<String>,
    private val barcodeState: MutableState<String>,
    private val scanningState: MutableState<Boolean>,
) {
    /** SKU input is upper-cased, barcode input keeps digits only; the button starts scanning. */
    @Composable
    operator fun ColumnScope.invoke() {
        // The name is stored as typed; surrounding spaces are trimmed only at save time.
        HorizonField(
            value = nameState.value,
            onChange = { nameState.value = it },
            label = "Name",
            placeholder = "Mealie Meal Breakfast 25kg",
        )
        Spacer(Modifier.height(S.md))
        // Input is upper-cased on each keystroke, so typing "mm-br" stores "MM-BR".
        HorizonField(
            value = skuState.value,
            onChange = { skuState.value = it.uppercase() },
            label = "SKU",
            placeholder = "MM-BR-25",
            helper = "Your own product code — what you type when the barcode will not scan.",
        )
        Spacer(Modifier.height(S.md))
        // Any non-digit is dropped from the input, so pasting "60 01-2" stores "60012"; the Number
        // keyboard alone would not stop other characters.
        HorizonField(
            value = barcodeState.value,
            onChange = { barcodeState.value = it.filter(Char::isDigit) },
            label = "Barcode",
            placeholder = "optional",
            helper = "Leave empty for anything loose or unpackaged.",
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.height(S.sm))
        // Only sets the scanning flag to true; nothing in this class sets it back.
        TextButton(onClick = { scanningState.value = true }) {
            Text("Scan")
        }
    }
}

/**
 * The caller supplies p, c, margin and losing already worked out. p is the parsed selling price,
 * and it decides both whether saving is allowed and the price that is sent.
 */
private class ProductFormBody(
    private val online: Boolean,
    private val onSave: (String, String?, String?, Double, Double?, Double?, Double?, Long?) -> Unit,
    private val name: MutableState<String>,
    private val sku: MutableState<String>,
    private val barcode: MutableState<String>,
    private val p: Double,
    private val cost: MutableState<String>,
    private val existing: CatalogueItem?,
    private val stock: MutableState<String>,
    private val reorder: MutableState<String>,
    private val categoryId: MutableState<Long?>,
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
        // The label changes when offline, but the save call is the same either way.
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
                    // The text states become typed values here. SKU and barcode are trimmed, and
                    // blank ones become null. Cost and reorder become null when they are not
                    // numbers, so "12.5" gives 12.5 and "abc" gives null. Stock is sent only for a
                    // new product and is null when editing.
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
                    // This runs after onSave returns, and the message depends on whether an
                    // existing item was being edited.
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
