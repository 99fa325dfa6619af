package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.prilebex.shoptracker.agent.data.StockMove
import com.prilebex.shoptracker.agent.ui.theme.Chip
import com.prilebex.shoptracker.agent.ui.theme.DetailPage
import com.prilebex.shoptracker.agent.ui.theme.HorizonButton
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.NotLoadedState
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.Size
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.qtyText

/**
 * The three stock jobs of a product: taking in a delivery, correcting the count, and the record of
 * every change. The shell sends what they give to the Store.
 */

/** Why a count can differ from what the books expect. */
private val countReasons = listOf("Damaged", "Expired", "Stolen", "Miscounted before")

/** A delivery: how many came in, and a note such as the supplier. */
@Composable
fun ReceiveStockScreen(size: Size, item: CatalogueItem, onReceive: (qty: Double, note: String) -> Unit) {
    var amount by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    val n = amount.toDoubleOrNull() ?: 0.0
    DetailPage(size, title = "Stock came in", subtitle = item.name) {
        Kv("On the shelf now", qty(item.stock))
        Spacer(Modifier.height(S.lg))
        Field(
            "How many came in", amount, { amount = it.filter { c -> c.isDigit() || c == '.' } },
            keyboard = KeyboardType.Decimal, focus = true,
        )
        Spacer(Modifier.height(S.md))
        Field("Note", note, { note = it }, hint = "Who it came from, or the invoice number")
        Spacer(Modifier.height(S.xl))
        HorizonButton(
            "Add to stock",
            onClick = { onReceive(n, note.trim()) },
            enabled = n > 0,
            helper = if (n > 0) null else "Enter how many came in.",
        )
    }
}

/** A count of the shelf that replaces the stock figure, with the reason it differs. */
@Composable
fun CountStockScreen(size: Size, item: CatalogueItem, onCount: (CountLine, String) -> Unit) {
    var counted by rememberSaveable { mutableStateOf("") }
    var reason by rememberSaveable { mutableStateOf<String?>(null) }
    val line = CountLine(item.name, item.stock, counted.toIntOrNull(), item.id)
    DetailPage(size, title = "Correct the stock count", subtitle = item.name) {
        Field(
            "Counted on the shelf", counted, { counted = it.filter(Char::isDigit) },
            keyboard = KeyboardType.Number, focus = true,
        )
        Spacer(Modifier.height(S.sm))
        val d = line.diff
        Text(
            "Expected ${qty(line.expected)} · difference ${if (d > 0) "+$d" else "$d"}",
            color = if (d < 0) Money.short else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = T.caption,
        )
        Spacer(Modifier.height(S.lg))
        Text("Why it is different", fontSize = T.body, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(S.sm))
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            countReasons.forEach { r -> Chip(r, reason == r) { reason = r } }
        }
        Spacer(Modifier.height(S.xl))
        HorizonButton(
            "Save the count",
            onClick = { reason?.let { onCount(line, it) } },
            enabled = line.done && reason != null,
            helper = when {
                !line.done -> "Enter what is on the shelf."
                reason == null -> "Choose why it is different."
                else -> null
            },
        )
    }
}

/** Every stock change of a product, newest first, as the Store loaded it; null while loading. */
@Composable
fun StockHistoryScreen(size: Size, item: CatalogueItem, moves: List<StockMove>?) {
    DetailPage(size, title = "Where the stock went", subtitle = item.name) {
        when {
            moves == null -> NotLoadedState("The stock history")
            moves.isEmpty() -> EmptyState("No movements yet", null)
            else -> moves.forEach { m ->
                MoveRow(m)
                HorizontalDivider()
            }
        }
    }
}

/** One movement: what happened and when on the left, the change and the stock after on the right. */
@Composable
private fun MoveRow(m: StockMove) {
    val kind = when (m.kind) {
        "received" -> "Came in"
        "count" -> "Counted"
        "sale" -> "Sold"
        "returned" -> "Came back"
        "voided" -> "Void"
        else -> m.kind
    }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Row(Modifier.fillMaxWidth().padding(vertical = S.sm), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(kind, fontSize = T.body, fontWeight = FontWeight.SemiBold)
            // An ISO time reads as "2025-03-01 14:05".
            val time = m.time.replace('T', ' ').take(16)
            Text(listOf(time, m.reason).filter { it.isNotBlank() }.joinToString(" · "), color = muted, fontSize = T.caption)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(
                when {
                    m.qty > 0 -> "+" + qtyText(m.qty)
                    m.qty < 0 -> "−" + qtyText(-m.qty)
                    else -> "0"
                },
                color = if (m.qty < 0) Money.short else if (m.qty > 0) Money.good else muted,
                fontSize = T.body,
                fontWeight = FontWeight.SemiBold,
            )
            Text("now ${qtyText(m.after)}", color = muted, fontSize = T.caption)
        }
    }
}
