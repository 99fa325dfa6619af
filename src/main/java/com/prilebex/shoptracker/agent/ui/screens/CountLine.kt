package com.prilebex.shoptracker.agent.ui.screens

// A line in a count. An uncounted line reports no difference.
data class CountLine(
    val name: String,
    val expected: Int,
    val counted: Int? = null,
    val id: Long = 0,
) {
    val done: Boolean get() = counted != null
    /**
     * Expected 10, counted 8 gives -2; uncounted gives 0.
     */
    val diff: Int get() = (counted ?: expected) - expected
}
