package com.prilebex.shoptracker.agent.ui.screens

// ---------- Menu data ----------
// A dish is a formula, not a number: `ingredients` are the recipe lines and
// their costs are summed. An empty list means "the recipe isn't written
// down", not "free".
data class Dish(
    val name: String,
    val price: Double,
    val ingredients: List<Ingredient>,
    val id: Long = 0,
) {
    // Cost per sale. Optional ingredients are excluded.
    val cost: Double get() = ingredients.filterNot { it.optional }.sumOf { it.cost }

    // null rather than a number when there's no recipe or no positive price
    // to compute it from.
    val margin: Double? get() =
        if (ingredients.isEmpty() || price <= 0) null else ((price - cost) / price) * 100

    // No recipe written down yet.
    val uncosted: Boolean get() = ingredients.isEmpty()
}
