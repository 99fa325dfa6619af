package com.prilebex.shoptracker.agent.ui.theme

/**
 * One filter dimension a screen offers: its key, its label and the values to choose from.
 */
data class FilterGroup(val key: String, val label: String, val values: List<String>)
