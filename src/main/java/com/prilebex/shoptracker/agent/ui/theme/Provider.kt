/*
 * Maps a provider name to its brand fill colour and a darker text colour, matching names
 * case-insensitively.
 */
package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.ui.graphics.Color
import java.util.Locale

// Provider identity colours.
internal object Provider {
    val Mtn    = Color(0xFFFFCB05)
    val Airtel = Color(0xFFE40000)
    val Zamtel = Color(0xFF00A651)
    val MtnInk    = Color(0xFF8A6D00)
    val AirtelInk = Color(0xFFB80000)
    val ZamtelInk = Color(0xFF007137)

    /**
     * Any name other than mtn or airtel, including empty or unknown ones, falls back to Zamtel
     * colours.
     */
    fun tint(name: String) = when (name.lowercase()) {
        "mtn" -> Mtn
        "airtel" -> Airtel
        else -> Zamtel
    }

    // Text colour to draw on top of the provider's tint.
    fun ink(name: String) = when (name.lowercase()) {
        "mtn" -> MtnInk
        "airtel" -> AirtelInk
        else -> ZamtelInk
    }
}
