package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.prilebex.shoptracker.agent.ui.theme.Chip
import com.prilebex.shoptracker.agent.ui.theme.HorizonCard
import com.prilebex.shoptracker.agent.ui.theme.KeyValue
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.PickerField
import com.prilebex.shoptracker.agent.ui.theme.R
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.StatCard
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.money
import java.util.Locale
import com.prilebex.shoptracker.agent.ui.theme.EmptyState as ThemeEmptyState

/** One product of the branch's catalogue, as the server lists it. */
data class CatalogueItem(
    val id: Long,
    val name: String,
    val sku: String,
    val barcode: String?,
    val categoryId: Long?,
    val category: String?,
    val price: Double,
    val cost: Double,
    val stock: Int,
    val reorderAt: Int,
    val tiers: List<PriceBreak> = emptyList(),
) {
    /** At or below its reorder level. Out-of-stock lines with a reorder level are low too. */
    val low: Boolean get() = stock <= reorderAt && reorderAt > 0
    val out: Boolean get() = stock <= 0
    /** What the stock on the shelf cost. */
    val atCost: Double get() = stock * cost
    /** What the stock on the shelf sells for. */
    val atPrice: Double get() = stock * price
    val futureProfit: Double get() = atPrice - atCost
    /** Profit as a share of the price, in percent; 0 when there is no price. */
    val marginPct: Double get() = if (price > 0) (price - cost) / price * 100 else 0.0
    val margin: Double get() = marginPct
}

/** From [minQty] on, each unit sells for [unitPrice]. */
data class PriceBreak(val minQty: Double, val unitPrice: Double, val label: String = "")

/** One recipe line of a dish. An optional one is left out of the dish's cost. */
data class Ingredient(val name: String, val cost: Double, val optional: Boolean = false)

/** How a suggestion reads: a plain tip, or something to watch. */
enum class Tone { Neutral, Watch }

/** The branch's products, for the "similar products" sections of the form. The shell provides it. */
val LocalProducts = compositionLocalOf<List<CatalogueItem>> { emptyList() }

/** A whole count as the shop reads it: 1234 is "1,234". */
fun qty(n: Int): String = String.format(Locale.UK, "%,d", n)

/**
 * What a number field shows: [typed] while it still reads as [value] (empty reads as 0), so a number
 * goes in key by key and can be cleared; otherwise [shown].
 */
fun typedOr(typed: String, value: Double, shown: String): String =
    typed.takeIf { it.ifEmpty { "0" }.toDoubleOrNull() == value } ?: shown

/** One line of the margin a price and cost give, or what every sale loses. */
fun marginNotice(cost: Double, price: Double, marginPct: Double): String = when {
    cost == price -> "Sold at cost: every one sold makes nothing."
    cost > price -> "Every one sold loses ${money(cost - price)}."
    else -> "Margin ${"%.0f".format(marginPct)}% — ${money(price - cost)} on each one sold."
}

/** A label and its value; a missing value shows a dash. */
@Composable
fun Kv(label: String, value: String?) {
    KeyValue(label, value ?: "—")
}

/** One figure of a stat row. A "low", "out" or "at risk" status marks the card. */
@Composable
fun RowScope.Stat(label: String, value: String, status: String? = null) {
    val warn = status == "low" || status == "out" || status == "at risk"
    StatCard(
        label = label,
        value = value,
        modifier = Modifier.weight(1f),
        hint = status?.takeIf { it != "ok" },
        icon = if (warn) Icons.Default.Warning else null,
        iconTint = if (status == "low") Money.owed else if (warn) Money.short else null,
        highlight = warn,
    )
}

/** The theme's empty state, for the screens in this package. */
@Composable
fun EmptyState(title: String, body: String?) {
    ThemeEmptyState(title, body)
}

/** A filter pill over the product list; with a count it reads "Running low · 3". */
@Composable
fun BulkPill(label: String, count: Int?, selected: Boolean, onClick: () -> Unit) {
    Chip(if (count != null) "$label · $count" else label, selected, onClick = onClick)
}

/** One product in the list: name, SKU, what is left and the price, on a card. */
@Composable
fun ProductRow(item: CatalogueItem, onClick: () -> Unit) {
    HorizonCard(contentPadding = PaddingValues(horizontal = S.lg)) {
        with(ProductCardContent(item) { onClick() }) { invoke() }
    }
}

/**
 * A text field with its label above and [hint] below. [valueOnly] drops the label (the field sits
 * in a row that says what it is) and shows the hint inside the empty field. [focus] puts the
 * cursor in it once, when it first shows.
 */
@Composable
fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String? = null,
    enabled: Boolean = true,
    keyboard: KeyboardType = KeyboardType.Text,
    focus: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    valueOnly: Boolean = false,
) {
    val requester = remember { FocusRequester() }
    if (focus) LaunchedEffect(Unit) { requester.requestFocus() }
    Column(Modifier.fillMaxWidth()) {
        if (!valueOnly) {
            Text(label, fontSize = T.body, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(S.sm))
        }
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            // Without a label on screen, the label still names the field for a screen reader.
            modifier = Modifier.fillMaxWidth().focusRequester(requester).semantics { if (valueOnly) contentDescription = label },
            enabled = enabled,
            singleLine = true,
            shape = R.field,
            placeholder = if (valueOnly && hint != null) ({ Text(hint) }) else null,
            trailingIcon = trailing,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        )
        if (!valueOnly && hint != null) {
            Spacer(Modifier.height(S.xs))
            Text(hint, fontSize = T.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The category a product is filed under, picked by name. [currentName] shows while the branch's
 * categories have not loaded.
 */
@Composable
fun CategoryPicker(
    categories: List<Pair<Long, String>>,
    currentName: String?,
    pickedId: Long?,
    onPick: (Long?) -> Unit,
) {
    val shown = categories.firstOrNull { it.first == pickedId }?.second
        ?: currentName?.takeIf { categories.isEmpty() }
        ?: "Not filed"
    PickerField(
        "Category",
        shown,
        listOf("Not filed") + categories.map { it.second },
        { n -> onPick(categories.firstOrNull { it.second == n }?.first) },
    )
}

/** A tip under a field, with an optional action. Watch tints it in the owed colour. */
@Composable
fun SuggestionRow(text: String, action: String? = null, onClick: () -> Unit = {}, tone: Tone = Tone.Neutral) {
    val ink = if (tone == Tone.Watch) Money.owed else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier.fillMaxWidth().background(ink.copy(alpha = 0.08f), R.field).padding(horizontal = S.md, vertical = S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), color = ink, fontSize = T.caption)
        if (action != null) TextButton(onClick = onClick) { Text(action) }
    }
}

/** What the product is saved at now, so an edit can be weighed against it. */
@Composable
fun ThisShopPrices(productId: Long?, name: String) {
    val products = LocalProducts.current
    // A new product has no id yet: then a saved one of the same name stands in.
    val saved = products.firstOrNull { it.id == productId }
        ?: products.firstOrNull { productId == null && it.name.equals(name.trim(), true) }
        ?: return
    val cost = if (saved.cost > 0) ", costing ${money(saved.cost)}" else ""
    Text(
        "Now on the shelf at ${money(saved.price)}$cost.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = T.caption,
    )
    Spacer(Modifier.height(S.sm))
}

/** Other products with this exact name, ignoring case. */
@Composable
fun NameMatchesSection(name: String, excludeId: Long?) {
    val same = LocalProducts.current.filter {
        it.id != excludeId && name.isNotBlank() && it.name.equals(name.trim(), true)
    }
    Matches("Another product already has this name", same)
}

/** Products sharing a word of three or more letters with [name], other than the same name. */
@Composable
fun FuzzyMatchesSection(name: String, sku: String) {
    val mine = words(name)
    val like = LocalProducts.current.filter {
        // The product being edited keeps its SKU, so a matching SKU is this product itself.
        !it.name.equals(name.trim(), true) && (sku.isBlank() || it.sku != sku) &&
            words(it.name).any { w -> w in mine }
    }
    Matches("Looks like these", like.take(5))
}

/** Other products that already use [sku]. Shows only while [hasFocus]. */
@Composable
fun MatchesSection(name: String, sku: String, hasFocus: Boolean) {
    if (!hasFocus || sku.isBlank()) return
    val taken = LocalProducts.current.filter {
        it.sku.equals(sku.trim(), true) && !it.name.equals(name.trim(), true)
    }
    Matches("That SKU is taken by", taken)
}

/** The lower-case words of three or more letters in [s]. */
private fun words(s: String): Set<String> =
    s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }.toSet()

/** A warning line over a short list of products; nothing when the list is empty. */
@Composable
private fun Matches(title: String, items: List<CatalogueItem>) {
    if (items.isEmpty()) return
    Text(title, color = Money.owed, fontSize = T.caption, fontWeight = FontWeight.SemiBold)
    items.forEach {
        Text(
            "${it.name} · ${it.sku} · ${money(it.price)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = T.caption,
        )
    }
    Spacer(Modifier.height(S.sm))
}

/** Name, SKU, barcode and the scan button of the product form. */
@Composable
internal fun ColumnScope.ProductFormWhatItIs(
    name: MutableState<String>,
    sku: MutableState<String>,
    barcode: MutableState<String>,
    scanning: MutableState<Boolean>,
) {
    with(ProductFormContent(name, sku, barcode, scanning)) { invoke() }
}

/** Price, cost and the live margin of the product form. */
@Composable
internal fun ColumnScope.ProductFormMoney(
    price: MutableState<String>,
    cost: MutableState<String>,
    losing: Boolean,
    p: Double,
    c: Double,
    margin: Double,
) {
    with(ProductFormPricingSection(price, cost, losing, p, c, margin)) { invoke() }
}

/** Stock, reorder level and category of the product form. */
@Composable
internal fun ColumnScope.ProductFormStock(
    existing: CatalogueItem?,
    stock: MutableState<String>,
    reorder: MutableState<String>,
    categories: List<Pair<Long, String>>,
    categoryId: MutableState<Long?>,
) {
    with(ProductFormStockSection(existing, stock, reorder, categories, categoryId)) { invoke() }
}
