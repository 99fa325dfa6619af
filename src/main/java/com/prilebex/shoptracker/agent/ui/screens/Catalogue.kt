/*
 * Builds the product screens in Compose: a searchable, filterable list, a read-only detail page
 * with action buttons, one add/edit form and an editor for bulk price breaks. Each screen keeps
 * its own input in remembered or saveable state and hands results out only through callbacks such
 * as onOpen, onAdd and onSave, so storing and syncing happen in the caller. Text typed as prices
 * or quantities is parsed to Double on every recomposition for live checks, and again when saved,
 * with anything unreadable counting as zero. The price-break editor drops incomplete rows and
 * sorts the rest before passing them on.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.prilebex.shoptracker.agent.ui.theme.BarcodeCamera
import com.prilebex.shoptracker.agent.ui.theme.DetailPage
import com.prilebex.shoptracker.agent.ui.theme.HorizonButton
import com.prilebex.shoptracker.agent.ui.theme.HorizonCard
import com.prilebex.shoptracker.agent.ui.theme.HorizonOutlineButton
import com.prilebex.shoptracker.agent.ui.theme.HorizonSheet
import com.prilebex.shoptracker.agent.ui.theme.ListPage
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.SectionTitle
import com.prilebex.shoptracker.agent.ui.theme.Section
import com.prilebex.shoptracker.agent.ui.theme.Size
import com.prilebex.shoptracker.agent.ui.theme.StatRow
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.money
import com.prilebex.shoptracker.agent.ui.theme.rememberSay
import java.util.Locale

/**
 * Products. One list, searchable and sorted with the things running low at
 * the top, then by name. Also the product detail, the add/edit form and the
 * bulk price screen.
 */

@Composable
fun ProductsScreen(
    size: Size,
    list: List<CatalogueItem>? = null,
    onOpen: (CatalogueItem) -> Unit,
    onAdd: () -> Unit,
) {
    // Search text and both filter toggles use rememberSaveable, so they survive rotation and
    // process recreation while the screen is in the back stack.
    var search by rememberSaveable { mutableStateOf("") }
    var lowOnly by rememberSaveable { mutableStateOf(false) }
    var outOnly by rememberSaveable { mutableStateOf(false) }
    // A null list means the products have not arrived yet; orEmpty lets the filters run on an
    // empty list, and loaded keeps the two cases apart for the empty-state text.
    val items = list.orEmpty()
    val loaded = list != null

    // The query is trimmed and matched case-insensitively against name or SKU, and a blank query
    // matches every item. Both toggles can be on together, leaving only items that are both low
    // and out. Sorting puts low items first, since true sorts above false when descending, then by
    // name: low "Tea", ok "Bread", low "Rice" becomes Rice, Tea, Bread.
    val shown = items
        .filter { it.name.contains(search.trim(), true) || it.sku.contains(search.trim(), true) }
        .filter { !lowOnly || it.low }
        .filter { !outOnly || it.out }
        .sortedWith(compareByDescending<CatalogueItem> { it.low }.thenBy { it.name })

    // Counted over every item, not the filtered list, so the pill's number does not change as the
    // user searches.
    val lowCount = items.count { it.low }

    // The subtitle's line count and shelf value also come from the whole list, ignoring search and
    // filters.
    ListPage(
        title = "Products",
        subtitle = "${items.size} lines · ${money(items.sumOf { it.atCost })} on the shelf at cost",
        size = size,
        search = search,
        onSearch = { search = it },
        searchHint = "Search by name, SKU or barcode…",
        actionLabel = "Add a product",
        onAction = onAdd,
        filters = {
            BulkPill("Running low", lowCount, lowOnly, { lowOnly = !lowOnly })
            BulkPill("Out of stock", null, outOnly, { outOnly = !outOnly })
        },
    ) {
        // The first matching case picks the message, so loading wins over filters, and with both
        // toggles on the low-stock wording shows.
        if (shown.isEmpty()) {
            item(key = "empty") {
                EmptyState(
                    when {
                        !loaded -> "Loading your products…"
                        lowOnly -> "Nothing is running low"
                        outOnly -> "Nothing is out of stock"
                        else -> "Nothing here"
                    },
                    when {
                        !loaded -> "This needs a connection on first use."
                        lowOnly -> "That is good news worth having."
                        outOnly -> "Every line has something behind it."
                        else -> null
                    },
                )
            }
        } else {
            // Items with a non-zero id use it as the key; any with id 0 fall back to a position
            // key so several of them still get distinct keys.
            itemsIndexed(
                shown,
                key = { i, p -> if (p.id != 0L) p.id else "row-$i" },
            ) { _, p ->
                ProductRow(p, { onOpen(p) })
            }
        }
    }
}

@Composable
fun ProductDetail(
    size: Size,
    item: CatalogueItem,
    onReceive: () -> Unit,
    onAdjust: () -> Unit,
    onEdit: () -> Unit,
    onHistory: () -> Unit,
    /** Whether the bulk prices button is offered. */
    usesPriceTiers: Boolean = false,
    onPriceTiers: () -> Unit = {},
) {
    DetailPage(size, title = item.name, subtitle = "${item.sku} · ${item.category}") {
        StatRow(size) {
            // Low is checked before zero stock, so an item that is both low and empty reads "low",
            // not "out".
            Stat("On hand", qty(item.stock), if (item.low) "low" else if (item.stock == 0) "out" else "ok")
            Stat("At cost", money(item.atCost))
            Stat("At price", money(item.atPrice))
            // Any negative futureProfit is tagged "at risk"; zero still counts as "ok".
            Stat("Future profit", money(item.futureProfit), if (item.futureProfit >= 0) "ok" else "at risk")
        }
        Spacer(Modifier.height(S.lg))

        Section("Pricing") {
            Kv("Sells for", money(item.price))
            // A cost of zero or less shows a dash rather than a money amount.
            Kv("Costs", if (item.cost > 0) money(item.cost) else "—")
            // Margin shows only when both price and cost are positive, rounded to a whole percent
            // in the default locale.
            Kv(
                "Margin",
                if (item.price > 0 && item.cost > 0) "${"%.0f".format(item.marginPct)}%" else "—",
            )
            // A reorder level of zero means no warning, so the row is left out.
            if (item.reorderAt > 0) {
                Kv("Reorder below", qty(item.reorderAt))
            }
        }
        Spacer(Modifier.height(S.lg))
        Section("Identity") {
            Kv("SKU", item.sku)
            Kv("Barcode", item.barcode)
            Kv("Category", item.category)
        }
        Spacer(Modifier.height(S.xl))

        HorizonButton("Stock came in", onReceive)
        Spacer(Modifier.height(S.sm))
        HorizonOutlineButton("Correct the stock count", onAdjust)
        Spacer(Modifier.height(S.sm))
        HorizonOutlineButton("Edit this product", onEdit)
        // The bulk price button appears only when usesPriceTiers is true, and its label gives the
        // number of saved tiers once there are any.
        if (usesPriceTiers) {
            Spacer(Modifier.height(S.sm))
            HorizonOutlineButton(
                if (item.tiers.isEmpty()) "Set bulk prices" else "Bulk prices · ${item.tiers.size}",
                onPriceTiers,
            )
        }
        Spacer(Modifier.height(S.sm))
        HorizonOutlineButton("Where the stock went", onHistory)
    }
}

/**
 * New product or edit. One form for both.
 */
@Composable
fun ProductForm(
    size: Size,
    initial: CatalogueItem? = null,
    /** When `false`, saving is held. */
    priceTiersReady: Boolean,
    categories: List<Pair<Long, String>> = emptyList(),
    onSave: (
        name: String,
        sku: String,
        barcode: String,
        price: Double,
        cost: Double,
        stockNow: Double,
        reorderAt: Double,
        categoryId: Long?,
    ) -> Unit,
) {
    val say = rememberSay()
    // Every field starts from initial when editing and empty when adding; numbers are held as text
    // and parsed later.
    var name by rememberSaveable { mutableStateOf(initial?.name.orEmpty()) }
    var sku by rememberSaveable { mutableStateOf(initial?.sku.orEmpty()) }
    var barcode by rememberSaveable { mutableStateOf(initial?.barcode.orEmpty()) }
    var scanning by rememberSaveable { mutableStateOf(false) }
    var price by rememberSaveable { mutableStateOf(initial?.let { "%.2f".format(Locale.UK, it.price) }.orEmpty()) }
    var cost by rememberSaveable { mutableStateOf(initial?.let { "%.2f".format(Locale.UK, it.cost) }.orEmpty()) }
    var stock by rememberSaveable { mutableStateOf(initial?.stock?.toString().orEmpty()) }
    var reorderAt by rememberSaveable { mutableStateOf(initial?.reorderAt?.toString().orEmpty()) }
    // The category is kept by id. `initial.category` holds the name, so the
    // matching id is looked up from `categories`.
    var pickedId by rememberSaveable(initial?.id) {
        // When adding, initial is null and no category name matches, so nothing starts picked. The
        // state is keyed on initial?.id, so opening another product resets the pick.
        mutableStateOf(categories.find { it.second == initial?.category }?.first)
    }

    // Text that passes the input filter can still fail to parse, such as "1.2.3", and then counts
    // as 0.0, which also keeps the save button off.
    val p = price.toDoubleOrNull() ?: 0.0
    val c = cost.toDoubleOrNull() ?: 0.0
    // Margin is taken on the selling price: selling at 200 with a cost of 150 gives (200 − 150) /
    // 200 × 100 = 25.
    val mg = if (p > 0) ((p - c) / p) * 100 else 0.0
    // Losing needs both amounts positive, so an unknown cost of 0 never triggers it; cost 100
    // against price 100 does.
    val losing = c > 0 && p > 0 && c >= p

    DetailPage(
        size,
        title = if (initial == null) "Add a product" else "Edit product",
    ) {
        // SKU, stock and reorder level are not required; a blank SKU can still be saved.
        val canSave = name.isNotBlank() && barcode.isNotBlank() && p > 0 && priceTiersReady

        Field("Name", name, { name = it }, hint = "What the till shows", focus = true)
        Spacer(Modifier.height(S.md))

        CategoryPicker(categories, initial?.category, pickedId, { pickedId = it })
        Spacer(Modifier.height(S.md))

        // The SKU field is only editable when adding a product.
        Field(
            "SKU",
            sku,
            { sku = it },
            enabled = initial == null,
            hint = if (initial != null) "SKU cannot be changed. It is how the till finds this product." else null,
            keyboard = KeyboardType.Number,
        )
        Spacer(Modifier.height(S.md))

        Field(
            "Barcode",
            barcode, { barcode = it },
            hint = "Leave the SKU empty to reuse this",
            trailing = {
                Text(
                    "Scan",
                    modifier = Modifier.clickable { scanning = true }.padding(8.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            },
        )
        SuggestionRow(
            "Scan it off the packet instead of typing a twelve-digit number",
            "Scan a code",
            onClick = { scanning = true },
            tone = Tone.Neutral,
        )
        Spacer(Modifier.height(S.md))

        Row(horizontalArrangement = Arrangement.spacedBy(S.md)) {
            Box(Modifier.weight(1f)) {
                // Only digits and dots are kept, so letters or a comma pasted in are dropped as
                // typed.
                Field("Sells for", price, { price = it.filter { ch -> ch.isDigit() || ch == '.' } }, hint = "Shilling", keyboard = KeyboardType.Decimal, focus = false)
            }
            Box(Modifier.weight(1f)) {
                Field("Costs", cost, { cost = it.filter { ch -> ch.isDigit() || ch == '.' } }, hint = "0 if you do not know", keyboard = KeyboardType.Decimal, focus = false)
            }
        }

        // Selling below cost is flagged right next to the prices that decide it.
        if (losing) {
            Spacer(Modifier.height(S.md))
            SuggestionRow(
                "That is below what it cost you. Every one of these loses money, and the profit brief will say so.",
                tone = Tone.Watch,
            )
        }
        Spacer(Modifier.height(S.md))
        Row(horizontalArrangement = Arrangement.spacedBy(S.md)) {
            Box(Modifier.weight(1f)) {
                Field("In stock now", stock, { stock = it.filter { ch -> ch.isDigit() || ch == '.' } }, hint = "How many are on the shelf", keyboard = KeyboardType.Decimal, focus = false)
            }
            Box(Modifier.weight(1f)) {
                Field("Tell me below", reorderAt, { reorderAt = it.filter { ch -> ch.isDigit() || ch == '.' } }, hint = "0 = no warning", keyboard = KeyboardType.Decimal, focus = false)
            }
        }
        if (initial == null) {
            Spacer(Modifier.height(S.sm))
            Text(
                "How many you already have goes on the record, so the books start true and receiving stock is only ever for stock that actually arrives.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = T.caption,
            )
        }

        // A margin line only once there is both a price and a cost to compare.
        val comparing = c > 0 && p > 0
        // losing already implies both amounts are positive, so the notice shows exactly when
        // comparing holds, and beside the below-cost row when selling at a loss.
        val margin = marginNotice(c, p, mg).takeIf { comparing || losing }
        if (margin != null) {
            Spacer(Modifier.height(S.md))
            SuggestionRow(margin, tone = Tone.Watch)
        }

        // Similar products, shown only while editing an existing one.
        if (initial != null) {
            Spacer(Modifier.height(S.md))
            // The fuzzy section waits until the trimmed name has three characters, while the other
            // match sections get the name at any length.
            val searched = name.trim().length >= 3
            ThisShopPrices(initial.id, name)
            NameMatchesSection(name, initial.id)
            if (searched) FuzzyMatchesSection(name, sku)
            MatchesSection(name, sku, hasFocus = true)
        }
        Spacer(Modifier.height(S.xl))

        // Why the save is held, or what happens to it.
        val hold = when {
            // Only the first matching case shows: when editing, the sync message replaces any
            // price hint, and for a new product the missing tiers screen is reported before a
            // missing price.
            initial != null -> "Leaves as you type it. Sync keeps it until the connection comes back."
            !priceTiersReady -> "The price breaks screen is not in this build. There is no other way to set one up, and creating a product is the only door to twelve screens without one."
            p <= 0 -> "It needs a price before the till can sell it."
            else -> null
        }
        // The callback gets trimmed text and parsed numbers, unreadable ones as 0.0, and pickedId
        // may be null. The confirmation follows at once, whether or not the caller's save
        // succeeds.
        HorizonButton(
            if (initial == null) "Save the product" else "Save changes",
            onClick = {
                onSave(
                    name.trim(), sku.trim(), barcode.trim(),
                    price.toDoubleOrNull() ?: 0.0,
                    cost.toDoubleOrNull() ?: 0.0,
                    stock.toDoubleOrNull() ?: 0.0,
                    reorderAt.toDoubleOrNull() ?: 0.0,
                    pickedId,
                )
                say("Saved, ${name.trim()}")
            },
            enabled = canSave,
            helper = hold,
        )
    }

    // The sheet is outside DetailPage so it sits over the form; dismissing it and Cancel both just
    // clear scanning.
    if (scanning) {
        HorizonSheet(onDismiss = { scanning = false }) {
            Text("Scan the barcode", fontSize = T.title, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(S.xs))
            Text(
                "Hold the packet's code inside the frame.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = T.caption,
            )
            Spacer(Modifier.height(S.lg))
            // A read keeps only digits, overwrites whatever barcode was typed and closes the sheet
            // in the same step.
            BarcodeCamera(
                onValue = { value ->
                    barcode = value.filter { it.isDigit() }
                    scanning = false
                    say("Barcode read")
                },
            )
            Spacer(Modifier.height(S.lg))
            HorizonOutlineButton("Cancel", { scanning = false })
        }
    }
}

/**
 * Bulk prices for one product: from a given quantity on, each unit sells for
 * a lower price than the shelf price.
 */
@Composable
fun PriceTiersScreen(
    size: Size,
    item: CatalogueItem,
    online: Boolean,
    busy: Boolean = false,
    onSave: (List<PriceBreak>) -> Unit,
) {
    val say = rememberSay()
    // Starts from the saved breaks, or one blank row when there are none.
    var rows by remember { mutableStateOf(item.tiers.ifEmpty { listOf(PriceBreak(0.0, 0.0)) }) }

    // A break at or above the shelf price never applies.
    val pointless = rows.any { it.minQty > 0 && it.unitPrice >= item.price && it.unitPrice > 0 }
    // Two breaks at the same quantity are refused by the server.
    val valid = rows
        .filter { it.minQty > 0 && it.unitPrice > 0 }
        .sortedBy { it.minQty }
    // valid has already dropped rows missing a quantity or price and is sorted by quantity, so
    // equal quantities end up next to each other: 10, 5, 10 becomes 5, 10, 10 and is flagged.
    val clashing = valid.zipWithNext().any { (a, b) -> a.minQty == b.minQty }

    // The shelf margin here is both an amount and a percent, and as on the detail page it needs
    // both price and cost positive.
    DetailPage(size, title = "Bulk prices", subtitle = item.name) {
        Section("The shelf price") {
            Kv("Sells for", money(item.price))
            Kv("Costs", if (item.cost > 0) money(item.cost) else "—")
            Kv(
                "Margin on the shelf",
                if (item.price > 0 && item.cost > 0) {
                    "${money(item.price - item.cost)}  ·  ${"%.0f".format(item.marginPct)}%"
                } else "—",
            )
        }

        Spacer(Modifier.height(S.lg))
        SectionTitle("Breaks")
        Spacer(Modifier.height(S.sm))

        // rows holds every edit here until Save; each card replaces its own index with a copy of
        // its tier, so the other field of that break is kept.
        rows.forEachIndexed { i, tier ->
            HorizonCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("from", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(S.sm))
                    Box(Modifier.width(72.dp)) {
                        Field(
                            "Qty $i", valueOnly = true,
                            value = if (tier.minQty > 0) tier.minQty.toLong().toString() else "",
                            onValueChange = { v ->
                                rows = rows.toMutableList().also {
                                    it[i] = tier.copy(minQty = v.filter(Char::isDigit).toDoubleOrNull() ?: 0.0)
                                }
                            },
                            keyboard = KeyboardType.Number,
                        )
                    }
                    Spacer(Modifier.width(S.md))
                    Text("each for", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(S.sm))
                    Box(Modifier.weight(1f)) {
                        // What was typed shows while it still reads as this break's price, so a
                        // price goes in key by key; any other price shows at two decimals.
                        var typed by remember { mutableStateOf("") }
                        Field(
                            "Price $i", valueOnly = true,
                            value = typedOr(typed, tier.unitPrice, if (tier.unitPrice > 0) "%.2f".format(Locale.UK, tier.unitPrice) else ""),
                            onValueChange = { v ->
                                typed = v.filter { c -> c.isDigit() || c == '.' }
                                rows = rows.toMutableList().also {
                                    // Each keystroke stores the parsed price, so "12." is saved as
                                    // 12.0 while the typed text still shows the dot; text that
                                    // does not parse stores 0.0, and the row then drops out of
                                    // valid.
                                    it[i] = tier.copy(unitPrice = typed.toDoubleOrNull() ?: 0.0)
                                }
                            },
                            hint = "Shilling",
                            keyboard = KeyboardType.Decimal,
                            focus = false,
                        )
                    }
                    // Remove is offered only with two or more rows, so the list can never be
                    // emptied through the cards.
                    if (rows.size > 1) {
                        TextButton(onClick = { rows = rows.toMutableList().also { it.removeAt(i) } }) {
                            Text("Remove")
                        }
                    }
                }
            }
            Spacer(Modifier.height(S.sm))
        }

        // New rows start blank and are left out of what is saved unless both fields get filled in.
        HorizonOutlineButton(
            "Add another break",
            onClick = { rows = rows + PriceBreak(0.0, 0.0) },
        )

        // This only warns; breaks at or above the shelf price stay in valid and are still saved.
        if (pointless) {
            Spacer(Modifier.height(S.md))
            Text(
                "A break priced at or above the shelf price never applies. Either it is lower, or it is not a break.",
                color = Money.owed,
                fontSize = T.caption,
            )
        }
        if (clashing) {
            Spacer(Modifier.height(S.md))
            Text(
                "Two breaks start at the same quantity. Which one wins would be a coin toss, so the server refuses it.",
                color = Money.short,
                fontSize = T.caption,
            )
        }

        Spacer(Modifier.height(S.xl))
        // Only valid is sent, sorted, so blank or half-filled rows vanish on save. The
        // confirmation is said right after onSave, before any server reply.
        HorizonButton(
            if (online) "Save the bulk prices" else "Saving needs a connection",
            onClick = { onSave(valid); say("Bulk prices saved") },
            // Held while offline, busy, or while two breaks clash.
            enabled = online && !busy && !clashing,
            busy = busy,
            helper = when {
                // Being offline is reported before a clash, so with both only the connection
                // message shows.
                !online -> "This decides what the till charges, so it is not queued."
                clashing -> "Two breaks start at the same quantity."
                else -> null
            },
        )
        Spacer(Modifier.height(S.sm))
        Text(
            "Saving replaces every break on this product. An empty list puts it back to one price for everybody.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = T.caption,
        )
    }
}
