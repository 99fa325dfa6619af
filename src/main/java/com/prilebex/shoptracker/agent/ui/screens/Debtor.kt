/*
 * Holds one person who owes money, with phone, amount and days.
 */
package com.prilebex.shoptracker.agent.ui.screens

data class Debtor(
    val name: String,
    val phone: String,
    val owed: Double,
    val days: Int,
    val id: Long = 0,
)
