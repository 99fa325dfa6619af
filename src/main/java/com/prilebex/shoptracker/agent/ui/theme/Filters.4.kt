package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Reusable filter button with optional badge count. */
@Composable
private fun FilterButton(count: Int, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Same pill styling as Chip, with count > 0 standing in for the selected state.
    Row(
        modifier = Modifier
            .background(if (count > 0) cs.primary.copy(alpha = 0.1f) else cs.surface, androidx.compose.foundation.shape.RoundedCornerShape(999.dp))
            .border(1.dp, if (count > 0) cs.primary.copy(alpha = 0.45f) else cs.outline, androidx.compose.foundation.shape.RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.FilterList,
            contentDescription = "Filters",
            modifier = Modifier.size(16.dp),
            tint = if (count > 0) cs.primary else cs.onSurfaceVariant
        )
        // Zero or negative counts show no number and keep the neutral styling, the same as when no
        // filter is active.
        if (count > 0) {
            Spacer(Modifier.width(S.sm))
            Text(
                text = count.toString(),
                color = cs.primary,
                fontSize = T.caption,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** Reusable filter chip. */
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    // A 999.dp corner radius is larger than half of any chip height, so the ends are always fully
    // rounded into a pill.
    Row(
        modifier = modifier
            .background(if (selected) cs.primary.copy(alpha = 0.1f) else cs.surface, androidx.compose.foundation.shape.RoundedCornerShape(999.dp))
            .border(1.dp, if (selected) cs.primary.copy(alpha = 0.45f) else cs.outline, androidx.compose.foundation.shape.RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(start = 14.dp, top = 9.dp, end = if (icon != null) 8.dp else 14.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = if (selected) cs.primary else cs.onSurfaceVariant,
            fontSize = T.caption,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1
        )
        // With an icon, end padding drops from 14.dp to 8.dp, because the 4.dp spacer and the icon
        // already add trailing space.
        if (icon != null) {
            Spacer(Modifier.width(4.dp))
            // The text already labels the chip, so the icon has no content description and screen
            // readers skip it.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (selected) cs.primary else cs.onSurfaceVariant
            )
        }
    }
}
