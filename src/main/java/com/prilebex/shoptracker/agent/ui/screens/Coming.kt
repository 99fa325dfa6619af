package com.prilebex.shoptracker.agent.ui.screens

// An expected-back line: what was sold, what has already come back, and how
// much is being taken now. Lets the shop take everything back, or only some of it.
data class Coming(
    val id: Long,
    val name: String,
    val sold: Double,
    val alreadyBack: Double,
    val unitPrice: Double,
    val taking: Double = 0.0,
) {
    /**
     * Sold 5, already back 2: 3 can still come back.
     */
    val canTake: Double get() = sold - alreadyBack
    /**
     * Taking 2 at 1.5 each refunds 3.0.
     */
    val refund: Double get() = taking * unitPrice
}
