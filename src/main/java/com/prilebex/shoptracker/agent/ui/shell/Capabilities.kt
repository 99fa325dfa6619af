package com.prilebex.shoptracker.agent.ui.shell

/**
 * What a shop is, in the terms the app branches on.
 */
data class Capabilities(
    val sellsProducts: Boolean,
    val mobileMoney: Boolean,
    val momoAgent: Boolean = false,
    val credits: Boolean,
    val sellsServices: Boolean = false,
    val tracksExpiry: Boolean = true,
    val tracksBatches: Boolean = true,
    val usesRecipes: Boolean = true,
    val usesPriceTiers: Boolean = false,
    val cash: Boolean = true,
    val card: Boolean = false,
    val bankTransfer: Boolean = false,
    val cheque: Boolean = false,
) {
    /** The tenders this shop takes, derived from its flags. Falls back to
     *  cash alone when no tender flag is set. */
    val tenders: List<String>
        get() = buildList {
            // Tenders come out in this fixed order whatever order the flags are set in, so Cash is
            // always first when it is on.
            if (cash) add("Cash")
            if (mobileMoney) add("Mobile money")
            if (card) add("Card")
            if (bankTransfer) add("Bank transfer")
            if (cheque) add("Cheque")
            // The credits flag also adds "On account", so a shop that gives credit always lists it
            // as a way to pay.
            if (credits) add("On account")
        }.ifEmpty { listOf("Cash") }

    /** Sells anything at the counter — a product, a service, or both. */
    val sellsAtCounter: Boolean
        get() = sellsProducts || sellsServices

    /** Takes mobile money and sells nothing at the counter. */
    val isBooth: Boolean
        get() = mobileMoney && !sellsAtCounter

    /** Sells at the counter and also acts as a mobile money agent. */
    val isHybrid: Boolean
        get() = sellsAtCounter && momoAgent
}
