package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.prilebex.shoptracker.agent.ui.theme.HorizonField
import com.prilebex.shoptracker.agent.ui.theme.S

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
        // The name is stored exactly as typed, with no trimming or case change, unlike SKU and
        // barcode.
        HorizonField(
            value = nameState.value,
            onChange = { nameState.value = it },
            label = "Name",
            placeholder = "Mealie Meal Breakfast 25kg",
        )
        Spacer(Modifier.height(S.md))
        // Upper-casing runs on every change, so the state only ever holds upper case: typing
        // "mm-br-25" stores "MM-BR-25".
        HorizonField(
            value = skuState.value,
            onChange = { skuState.value = it.uppercase() },
            label = "SKU",
            placeholder = "MM-BR-25",
            helper = "Your own product code — what you type when the barcode will not scan.",
        )
        Spacer(Modifier.height(S.md))
        // The filter drops every non-digit, including pasted spaces or dashes, so "6 001-234"
        // becomes "6001234". The Number keyboard only suggests digits; this filter enforces them.
        HorizonField(
            value = barcodeState.value,
            onChange = { barcodeState.value = it.filter(Char::isDigit) },
            label = "Barcode",
            placeholder = "optional",
            helper = "Leave empty for anything loose or unpackaged.",
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.height(S.sm))
        // This only sets scanningState to true; this class never sets it back to false.
        TextButton(onClick = { scanningState.value = true }) {
        }
    }
}
