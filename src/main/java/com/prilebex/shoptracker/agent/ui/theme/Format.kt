/*
 * Formats numbers for display: currency amounts, signed amounts, and singular or plural item and
 * line counts.
 */
package com.prilebex.shoptracker.agent.ui.theme

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Currency symbol put in front of every amount. */
internal const val CURRENCY = "K"

/**
 * UK symbols give comma grouping and a dot decimal on any device locale: 1234.5 becomes 1,234.50.
 */
private val grouped: DecimalFormat = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.UK))

fun money(value: Double): String = CURRENCY + grouped.format(value)

fun moneySigned(value: Double): String = when {
    value > 0 -> "+" + money(value)
    value < 0 -> "−" + money(-value)
    else -> money(0.0)
}

fun items(n: Int): String = "$n item" + if (n == 1) "" else "s"

fun cartLines(n: Int): String = "$n line" + if (n == 1) "" else "s"
