/*
 * Holds three text sizes, from 22sp down to 15sp, for shared use.
 */
package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

internal object M {
    val big: TextUnit = 22.sp

    val medium: TextUnit = 18.sp

    val row: TextUnit = 15.sp
}
