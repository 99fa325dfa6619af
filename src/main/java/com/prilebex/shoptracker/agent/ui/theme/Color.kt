package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Neutral palette, light theme.
val Ink = Color(0xFF16201C)
val InkMuted = Color(0xFF4A5550)
val InkFaint = Color(0xFF6B7772)
val Paper = Color(0xFFF7F8F7)
val Surface = Color(0xFFFFFFFF)
val Hairline = Color(0xFFE2E7E4)

// Neutral palette, dark theme, plus the sunken field washes and their rims for both themes.
val DarkInk = Color(0xFFE8EDE9)
val DarkInkMuted = Color(0xFFA9B5AE)
val DarkInkFaint = Color(0xFF8D9992)
/**
 * Both washes sit darker than their theme's paper. The light rim is darker than its wash, and the
 * dark rim lighter, so the edge shows in both themes.
 */
val FieldLight = Color(0xFFEDF1EF)
val FieldEdgeLight = Color(0xFFC7D1CC)
val FieldDark = Color(0xFF0B100E)
val FieldEdgeDark = Color(0xFF3D4E48)
/**
 * Paper is darker than surface in both themes, so surfaces stand above the page.
 */
val DarkPaper = Color(0xFF0F1513)
val DarkSurface = Color(0xFF18211E)
val DarkHairline = Color(0xFF2A3531)

/**
 * A provider's colour for the current theme: its tint on a dark ground, its ink on a light one.
 */
@Composable
fun providerColour(name: String): Color =
    if (isSystemInDarkTheme()) Provider.tint(name) else Provider.ink(name)
