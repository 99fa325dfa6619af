package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// A navigation destination with a one-line subtitle and an optional badge.
data class Dest(
    val key: String,
    val title: String,
    val sub: String,
    val icon: ImageVector,
    val badge: Int? = null,
    val badgeTone: Color? = null,
)
