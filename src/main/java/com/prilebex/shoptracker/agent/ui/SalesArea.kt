/*
 * Maps the sales route suffix to one of five screens, each wired to the shared Store and to go,
 * where go(null) leads back to the sales list. Store.openSale is their shared state: the list
 * opens a sale and then goes to "sale", and the detail, return and receipt screens read it back,
 * so openSale must run before those routes. Leaving detail or returns, or a successful void, goes
 * back and then closes the sale, while the receipt's back keeps it open. Admins may void and
 * backdate a day close by 60 days; other roles may return and backdate by 7.
 */
package com.prilebex.shoptracker.agent.ui

import androidx.compose.runtime.Composable
import com.prilebex.shoptracker.agent.data.ReturnLine
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.data.Tenders
import com.prilebex.shoptracker.agent.ui.screens.DayCloseScreen
import com.prilebex.shoptracker.agent.ui.screens.ReceiptScreen
import com.prilebex.shoptracker.agent.ui.screens.ReturnsScreen
import com.prilebex.shoptracker.agent.ui.screens.SaleDetail
import com.prilebex.shoptracker.agent.ui.screens.SalesScreen
import com.prilebex.shoptracker.agent.ui.shell.Role
import com.prilebex.shoptracker.agent.ui.theme.Size

// SalesArea picks the sales sub-screen from the route suffix; anything else shows the sales list.
@Composable
fun SalesArea(path: String?, size: Size, store: Store, reduceMotion: Boolean, go: (String?) -> Unit, onPrint: () -> Unit) {
  // removePrefix strips only a leading "sales-", so "sales-receipt" and "receipt" both reach the
  // receipt screen, and a null path falls to the sales list.
  when (path?.removePrefix("sales-")) {
    "return" -> ReturnsScreen(size = size, reduceMotion = reduceMotion, sale = store.openSale, onFindSale = { ref -> store.openSale(ref) }, canReturn = store.role != Role.ADMIN,
      returnReasons = store.branch?.reasons?.forReturn ?: emptyList(),
      onConfirm = { lines, reason, pin, idempotencyKey ->
        store.openSale?.let { sale ->
          val mapped = lines.map { (catalogueId, qty) -> ReturnLine(catalogueId, qty, reason) }
          // Refund goes back on the sale's first tender, cash when none is known.
          val chosenTender = sale.payments.firstOrNull()?.method?.let { Tenders.label(it) } ?: "Cash"
          // If the open sale is gone at confirm time, the let skips and nothing is sent.
          store.returnItems(sale.transactionRef, mapped, chosenTender, pin, idempotencyKey)
        }
      },
      onBack = { go(null); store.closeSale() })
    "sale" -> {
      val sale = store.openSale
      val reasons = store.branch?.reasons?.void ?: emptyList()
      // onVoid reads store.openSale again when it fires, not the sale captured above, and only ok
      // leaves and closes it; a failed void keeps the detail showing.
      SaleDetail(reduceMotion = reduceMotion, sale = sale, onReturn = { go("return") }, onReceipt = { go("receipt") }, canVoid = store.role == Role.ADMIN,
        onVoid = { reason -> store.openSale?.transactionRef?.let { ref -> store.voidSale(ref, reason) { ok -> if (ok) { go(null); store.closeSale() } } } },
        voidReasons = reasons)
    }
    "receipt" -> ReceiptScreen(reduceMotion = reduceMotion, sale = store.openSale, organisation = store.organisation,
      onPrint = { onPrint() }, onBack = { go(null) })
    "dayclose" -> DayCloseScreen(reduceMotion = reduceMotion, closeByCategory = store.branch?.settings?.categoriesMandatory ?: false,
      categories = store.catalogue?.products?.mapNotNull { it.category }?.distinct()?.sorted() ?: emptyList(),
      hasTakings = store.takenToday() > 0.0,
      backdateDays = if (store.role == Role.ADMIN) 60 else 7,
      previous = store.dayStanding,
      onLoadPrevious = { date -> store.loadDayStanding(date) },
      onRecord = { date, cash, bank, other, note -> store.recordDay(date, cash, bank, other, note); go(null) })
    else -> {
      // Queued sales only get a message; others open by server reference, else the local ref.
      // Sales stay null until today's data has loaded.
      SalesScreen(size = size,
        onOpen = { sale ->
          if (sale.queued) store.say("This one has not reached Horizon yet, so there is nothing to open. It is safe on the phone and goes up by itself.")
          else { store.openSale(sale.serverRef ?: sale.ref); go("sale") }
        },
        onDayClose = { go("dayclose") }, onReturns = { go("return") },
        sales = if (store.today.valueOrNull != null) store.salesToday() else null,
        total = store.today.valueOrNull?.total,
        range = store.salesSpan, onRange = { p -> store.readSalesOver(p) })
    }
  }
}
