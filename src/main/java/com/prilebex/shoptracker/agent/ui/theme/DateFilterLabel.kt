/*
 * Draws a bold heading for a date filter, worded by which range end is being edited.
 */
package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun DateFilterLabel(editing: String) {
    // Only exactly "from" picks "Show from"; any other value shows "Show up to".
    Text(
        if (editing == "from") "Show from" else "Show up to",
        fontSize = T.body, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 24.dp, top = 16.dp),
    )
}
