/*
 * Gathers Dest entries into one titled group, keeping their list order.
 */
package com.prilebex.shoptracker.agent.ui.screens

data class DestGroup(val title: String, val items: List<Dest>)
