/*
 * Holds the brand colour scale as fixed Compose Color constants in one object, ordered B50 to
 * B900, plus a separate OnPrimaryDark shade; nothing here is computed or depends on theme.
 */
package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Brand scale, named numerically from light ([B50]) to dark ([B900]).
 */
object Brand {
    val B50 = Color(0xFFEAF7F2)

    val B100 = Color(0xFFCBEEE1)

    val B200 = Color(0xFF98DCC7)

    val B300 = Color(0xFF5ECBB0)

    val B400 = Color(0xFF2FB695)

    val B500 = Color(0xFF12A37F)

    val B600 = Color(0xFF0A9070)

    val B700 = Color(0xFF00654E)

    val B800 = Color(0xFF00543F)

    val B900 = Color(0xFF00402F)

    val OnPrimaryDark = Color(0xFF06231C)
}
