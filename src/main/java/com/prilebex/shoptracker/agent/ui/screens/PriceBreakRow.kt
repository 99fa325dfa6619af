package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.prilebex.shoptracker.agent.ui.theme.HorizonField
import com.prilebex.shoptracker.agent.ui.theme.MoneyField
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.qtyText
import java.util.Locale

/**
 * One price break as its own card: the quantity it starts at, the price it drops to, and the label you
 * give it.
 */
@Composable
private fun PriceBreakRow(
  row: PriceBreak,
  index: Int,
  rows: MutableState<List<PriceBreak>>,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text("From", fontSize = T.caption, modifier = Modifier.width(48.dp))
    Box(Modifier.weight(1f)) {
      // Zero means unset, so the field stays empty and shows its placeholder instead of "0". What was
      // typed shows while it still reads as this row's quantity, so "1." keeps its point.
      val typedQty = remember(index) { mutableStateOf("") }
      val from = typedOr(typedQty.value, row.minQty, if (row.minQty > 0) qtyText(row.minQty) else "")
      // Each callback reads rows.value when it runs, so it sees edits made to other rows since
      // composition.
      val update = remember(index) {
        { s: String ->
          typedQty.value = s.filter { it.isDigit() || it == '.' }
          val qty = typedQty.value.toDoubleOrNull() ?: 0.0
          rows.value = rows.value.mapIndexed { i, r -> if (i == index) r.copy(minQty = qty) else r }
        }
      }
      HorizonField(
        value = from, onValueChange = update, label = "", placeholder = "12",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
      )
    }
    Spacer(Modifier.width(S.sm))
    Box(Modifier.weight(1.2f)) {
      // What was typed shows while it still reads as this row's price; otherwise two decimals, so 1.5
      // appears as "1.50".
      val typedPrice = remember(index) { mutableStateOf("") }
      val price = typedOr(typedPrice.value, row.unitPrice, if (row.unitPrice > 0) "%.2f".format(Locale.UK, row.unitPrice) else "")
      val update = remember(index) {
        { s: String ->
          typedPrice.value = s
          val p = s.toDoubleOrNull() ?: 0.0
          rows.value = rows.value.mapIndexed { i, r -> if (i == index) r.copy(unitPrice = p) else r }
        }
      }
      MoneyField(label = "each", value = price, onValueChange = update)
    }
    // Hidden on the only row, so this button can never empty the list.
    if (rows.value.size > 1) {
      val remove = remember(index) {
        {
          // Rows after this one move down an index.
          rows.value = rows.value.filterIndexed { i, _ -> i != index }
        }
      }
      IconButton(onClick = remove) { RemoveIcon() }
    }
  }
  Spacer(Modifier.height(S.sm))
  val updateLabel = remember(index) {
    { t: String ->
      rows.value = rows.value.mapIndexed { i, r -> if (i == index) r.copy(label = t.take(30)) else r }
    }
  }
  HorizonField(
    value = row.label,
    onValueChange = updateLabel,
    label = "What to call it",
    placeholder = "carton",
  )
}

@Composable
private fun RemoveIcon() {
  Icon(Icons.Outlined.Close, contentDescription = "Remove", modifier = Modifier.size(S.md))
}
