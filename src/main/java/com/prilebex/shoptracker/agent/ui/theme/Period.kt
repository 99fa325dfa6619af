package com.prilebex.shoptracker.agent.ui.theme

/** Selectable date periods with their display labels. */
enum class Period(val label: String) {
    /**
     * Declaration order sets ordinal and the order of entries, so reordering changes both.
     */
    Today("Today"), Week("This week"), Month("This month"),
    LastMonth("Last month"), Days90("Last 90 days"), All("Everything"), Custom("Custom range"),
}
