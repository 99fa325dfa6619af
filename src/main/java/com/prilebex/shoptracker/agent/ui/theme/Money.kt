package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

// Money semantics colours.
@Immutable
object Money {
    /**
     * Fixed opaque colours that do not follow the colour scheme, except Short through ShortDark.
     */
    val Good  = Color(0xFF0A9070)
    val Owed  = Color(0xFFB45309)
    val Short = Color(0xFFB91C1C)
    val Waiting = Color(0xFF64748B)

    // Variant of Short for text on the dark palette.
    val ShortDark = Color(0xFFEE8A8A)

    // Lower-case names the screens read. Their JVM getters would clash with the capitalised ones.
    @get:JvmName("good") val good = Good
    @get:JvmName("owed") val owed = Owed
    @get:JvmName("short") val short = Short
}
