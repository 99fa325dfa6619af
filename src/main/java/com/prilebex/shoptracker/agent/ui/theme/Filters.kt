package com.prilebex.shoptracker.agent.ui.theme

/**
 * The state of every filter control on a screen, in one value: a time [span] and the
 * values [chosen] in each group.
 */
data class Filters(
    val span: Span = Span(Period.Month),
    val chosen: Map<String, Set<String>> = emptyMap(),
) {
    /**
     * An absent group reads as no values chosen.
     */
    fun on(group: String): Set<String> = chosen[group].orEmpty()

    /** Adds [value] to [group] if absent, removes it if present. */
    fun toggle(group: String, value: String): Filters {
        val current = on(group)
        val next = if (value in current) current - value else current + value
        // Toggling a group's last value off leaves an empty set under its key, so toggling "A"
        // twice gives {group=[]}, with activeCount 0. Only clear removes the key.
        return copy(chosen = chosen + (group to next))
    }

    fun clear(group: String): Filters = copy(chosen = chosen - group)

    /** Number of chosen values, summed across all groups. */
    val activeCount: Int get() = chosen.values.sumOf { it.size }
}
