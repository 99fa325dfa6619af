/*
 * Lays out the signed-in app: a top bar, the chosen area, a bottom bar of areas and a sheet for
 * switching branch. Navigation is two saved strings. `area` picks which area fills the middle, and
 * `route` names the screen inside it, with null meaning the area's list. Back walks `route` up
 * through parentOf, and tapping an area or a branch resets it to null. ProductsArea turns a route
 * plus a remembered product id into a screen, and passes saves to the Store with a callback that
 * returns to the product only on success.
 */
package com.prilebex.shoptracker.agent.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.ui.screens.CountStockScreen
import com.prilebex.shoptracker.agent.ui.screens.Dest
import com.prilebex.shoptracker.agent.ui.screens.DestGroup
import com.prilebex.shoptracker.agent.ui.screens.LocalProducts
import com.prilebex.shoptracker.agent.ui.screens.PriceTiersScreen
import com.prilebex.shoptracker.agent.ui.screens.ProductDetail
import com.prilebex.shoptracker.agent.ui.screens.ProductForm
import com.prilebex.shoptracker.agent.ui.screens.ProductsScreen
import com.prilebex.shoptracker.agent.ui.screens.ReceiveStockScreen
import com.prilebex.shoptracker.agent.ui.screens.StockHistoryScreen
import com.prilebex.shoptracker.agent.ui.screens.receiptText
import com.prilebex.shoptracker.agent.ui.shell.ShellParts
import com.prilebex.shoptracker.agent.ui.theme.HorizonSheet
import com.prilebex.shoptracker.agent.ui.theme.LocalFeedback
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.NavRow
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.Size
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.rememberFeedback
import com.prilebex.shoptracker.agent.ui.theme.windowSize
import device.ReceiptPrinter

/** Where back leads from each screen of the shell; the lists lead nowhere. */
private val parentOf = mapOf(
    "sale" to null, "return" to null, "dayclose" to null, "receipt" to "sale",
    "product" to null, "add" to null, "edit" to "product", "tiers" to "product",
    "receive" to "product", "count" to "product", "history" to "product",
)

/** The signed-in shell: a bar with back, waiting to send and switch branch, the area, and the areas' bar. */
@Composable
fun Shell(store: Store) {
    val size = windowSize()
    val host = remember { SnackbarHostState() }
    val feedback = rememberFeedback(host)
    // Saveable, so the area and screen survive a configuration change; the app opens on sales.
    var area by rememberSaveable { mutableStateOf("sales") }
    var route by rememberSaveable { mutableStateOf<String?>(null) }
    var switching by rememberSaveable { mutableStateOf(false) }
    // Keyed on store.said rather than the text, so a new say repeats even an identical message; a
    // null message shows nothing.
    LaunchedEffect(store.said) { store.message?.let { feedback.say(it) } }
    val products = store.catalogue?.products
    // The products badge counts low lines, e.g. 3 low products show "3" in the owed colour. takeIf
    // turns 0 into null, which hides the badge, as does a catalogue not yet loaded.
    val groups = listOf(
        DestGroup("Shop", listOf(
            Dest("sales", "Sales", "What came in", Icons.Default.PointOfSale),
            Dest("products", "Products", "What is on the shelf", Icons.Default.Inventory,
                badge = products?.count { it.low }?.takeIf { it > 0 }, badgeTone = Money.owed),
        )),
    )
    // The sheet below is inside this provider too. Before the catalogue loads, LocalProducts is
    // empty, so the form's match sections find nothing.
    CompositionLocalProvider(LocalFeedback provides feedback, LocalProducts provides products.orEmpty()) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = S.sm), verticalAlignment = Alignment.CenterVertically) {
                    // E.g. from "tiers" back goes to "product", then to null, the list. A route
                    // missing from parentOf also goes to null.
                    if (route != null) IconButton(onClick = { route = parentOf[route] }, content = ShellParts.backIcon)
                    Text(store.branch?.name ?: "Horizon", Modifier.weight(1f).padding(S.sm),
                        fontSize = T.title, fontWeight = FontWeight.Bold)
                    if (store.pendingWrites > 0) ShellParts.waitingToSendIcon()
                    // Only offered when there is another branch to switch to.
                    if (store.branches.size > 1) IconButton(onClick = { switching = true }, content = ShellParts.switchBranchIcon)
                }
                Box(Modifier.weight(1f)) {
                    if (area == "products") ProductsArea(route, size, store) { route = it }
                    else SalesArea(route, size, store, false, { route = it }) {
                        // Prints only while a sale is open; with none, the tap does nothing and
                        // says nothing.
                        store.openSale?.let { ReceiptPrinter.print(receiptText(it, store.organisation)); store.say("Sent to the printer.") }
                    }
                }
                NavigationBar {
                    // Groups only arrange destinations; the bar shows them all flat. Tapping one
                    // clears the route, so each area opens on its list. A destination with no
                    // badgeTone uses the theme's error colour.
                    groups.flatMap { it.items }.forEach { d ->
                        NavigationBarItem(
                            selected = area == d.key,
                            onClick = { area = d.key; route = null },
                            icon = {
                                BadgedBox(badge = { d.badge?.let { Badge(containerColor = d.badgeTone ?: MaterialTheme.colorScheme.error) { Text("$it") } } }) {
                                    Icon(d.icon, contentDescription = null)
                                }
                            },
                            label = { Text(d.title) },
                        )
                    }
                }
            }
            // Last in the Box, so snackbars draw over the bottom of the column.
            SnackbarHost(host, Modifier.align(Alignment.BottomCenter).padding(S.lg), ShellParts.snackbar)
        }
        if (switching) {
            HorizonSheet(onDismiss = { switching = false }) {
                Text("Switch branch", fontSize = T.title, fontWeight = FontWeight.Bold)
                // The branch in use is tinted good. Picking any branch, even that one, closes the
                // sheet, clears the route and asks the Store to switch.
                store.branches.forEach { b ->
                    NavRow(
                        title = b.name,
                        subtitle = "${b.kind} · takes ${b.caps.tenders.joinToString(", ")}",
                        trailing = b.takenToday,
                        color = if (b.id == store.branch?.id) Money.good else null,
                        onClick = { switching = false; route = null; store.switchBranch(b.id) },
                    )
                }
            }
        }
    }
}

/** The products area: the list, a product, its form, bulk prices and the three stock screens. */
@Composable
private fun ProductsArea(route: String?, size: Size, store: Store, go: (String?) -> Unit) {
    // The route does not say which product is open, so the id is kept here, saveable like the
    // route.
    var productId by rememberSaveable { mutableStateOf<Long?>(null) }
    // Looked up from the catalogue on each composition, so screens see saved changes. It is null
    // when nothing is chosen, the catalogue has not loaded, or the product is gone.
    val item = store.catalogue?.products?.firstOrNull { it.id == productId }
    // Checked before the item, since adding needs no product. Saving returns to the list at once,
    // without waiting on the Store.
    if (route == "add") {
        ProductForm(size, null, priceTiersReady = true, categories = store.categories) { name, sku, barcode, price, cost, stock, reorder, categoryId ->
            store.saveProduct(null, name, sku, barcode, price, cost, stock, reorder, categoryId); go(null)
        }
        return
    }
    // Any other route whose product cannot be found falls back to the list.
    if (route == null || item == null) {
        // The id is set before the route, so the next composition finds the item.
        ProductsScreen(size, store.catalogue?.products, onOpen = { productId = it.id; go("product") }, onAdd = { go("add") })
        return
    }
    // On success the screen returns to the product; on failure it stays put.
    val back = { ok: Boolean -> if (ok) go("product") }
    // Edit returns without waiting on the Store. Count saves the expected figure for an uncounted
    // line, e.g. expected 12 with no count records 12. "product" and any unknown route show the
    // detail, and a branch without caps reads as not using price tiers.
    when (route) {
        "edit" -> ProductForm(size, item, priceTiersReady = true, categories = store.categories) { name, sku, barcode, price, cost, stock, reorder, categoryId ->
            store.saveProduct(item.id, name, sku, barcode, price, cost, stock, reorder, categoryId); go("product")
        }
        "tiers" -> PriceTiersScreen(size, item, store.online, store.loading) { store.savePriceBreaks(item.id, it, back) }
        "receive" -> ReceiveStockScreen(size, item) { qty, note -> store.receiveStock(item.id, qty, note, back) }
        "count" -> CountStockScreen(size, item) { line, reason -> store.countStock(item.id, line.counted ?: line.expected, reason, back) }
        "history" -> {
            // Keyed on the id, so movements load when the shown product changes, not on each
            // recomposition.
            LaunchedEffect(item.id) { store.loadMovements(item.id) }
            StockHistoryScreen(size, item, store.movements)
        }
        else -> ProductDetail(size, item, onReceive = { go("receive") }, onAdjust = { go("count") }, onEdit = { go("edit") },
            onHistory = { go("history") }, usesPriceTiers = store.branch?.caps?.usesPriceTiers == true, onPriceTiers = { go("tiers") })
    }
}
