package com.prilebex.shoptracker.agent.data

import com.prilebex.shoptracker.agent.ui.screens.CatalogueItem
import com.prilebex.shoptracker.agent.ui.shell.Capabilities
import com.prilebex.shoptracker.agent.ui.theme.money

/** A plan as the server lists it to people who have no shop yet. */
data class PublicPlanDto(val code: String, val name: String, val price: Double, val summary: String)

/** A plan as the register screen shows it. */
data class Plan(val code: String, val name: String, val price: String, val summary: String)

fun PublicPlanDto.toPlan(): Plan = Plan(code, name, money(price) + " a month", summary)

data class RegisterRequest(
    val shopName: String,
    val ownerName: String,
    val email: String,
    val phone: String,
    val password: String,
    val plan: String?,
)

data class Organisation(val name: String, val phone: String?)

data class Reasons(val forReturn: List<String>, val void: List<String>)

data class BranchSettings(val categoriesMandatory: Boolean)

data class Branch(
    val id: Long,
    val name: String,
    val kind: String,
    val takenToday: Double,
    val caps: Capabilities,
    val reasons: Reasons?,
    val settings: BranchSettings?,
    val categories: List<Pair<Long, String>>,
)

/** The branch's products; null until they have loaded. */
data class Catalogue(val products: List<CatalogueItem>?)

data class SaleLine(val catalogueId: Long, val name: String, val qty: Double, val unitPrice: Double, val returned: Double)

data class Payment(val method: String?, val amount: Double)

data class Sale(
    val ref: String,
    val transactionRef: String,
    val time: String,
    val total: Double,
    val voided: Boolean,
    val lines: List<SaleLine>,
    val payments: List<Payment>,
)

/** One line of the sales list. A queued sale is still on the phone and has no server ref. */
data class SaleRow(
    val ref: String,
    val serverRef: String?,
    val queued: Boolean,
    val total: Double,
    val time: String,
    val items: Int,
    val voided: Boolean = false,
)

/** The sales of the chosen range and their total. */
data class SalesDay(val total: Double, val rows: List<SaleRow>)

/** A value that may not have loaded yet. */
data class Loadable<T>(val valueOrNull: T? = null)

data class DayStanding(
    val date: String,
    val cash: Double,
    val bank: Double,
    val other: Double,
    val note: String,
    val takings: Double,
)

data class ReturnLine(val catalogueId: Long, val qty: Double, val reason: String)

/** One stock movement of a product: [qty] is the change, [after] the stock after it. */
data class StockMove(val time: String, val kind: String, val qty: Double, val reason: String, val after: Double)

data class AppVersionDto(val versionCode: Int, val versionName: String?, val url: String?, val sha256: String?)

/** Tender names as the shell shows them, from the method codes the server keeps. */
object Tenders {
    fun label(method: String): String = when (method) {
        "cash" -> "Cash"
        "mobile_money" -> "Mobile money"
        "card" -> "Card"
        "bank_transfer" -> "Bank transfer"
        "cheque" -> "Cheque"
        "on_account" -> "On account"
        else -> method
    }
}
