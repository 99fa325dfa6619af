package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Labelled, tappable field that shows an ISO date with a calendar icon. */
@Composable
private fun DateWell(label: String, iso: String, modifier: Modifier, onClick: () -> Unit) {
    Column(modifier) {
        Caption(label); Spacer(Modifier.height(6.dp))
        Row(
            Modifier.fillMaxWidth()
                .background(fieldFill(), R.field)
                .border(1.dp, fieldBorder(false), R.field)
                .clip(R.field)
                .clickable(onClick = onClick)
                .heightIn(min = 46.dp)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(sayDate(iso), fontSize = T.caption, modifier = Modifier.weight(1f), maxLines = 1)
            Icon(Icons.Default.CalendarToday, null, Modifier.size(15.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * UTC parsing pins the result to midnight UTC, so millisToIso gives back the same day, e.g.
 * "2024-03-05" → 1709596800000. Unparsable text and a null parse result both yield null.
 */
private fun isoToMillis(iso: String): Long? = runCatching {
    // Locale.US keeps the digits ASCII whatever the device locale. A new formatter per call avoids
    // sharing the non-thread-safe SimpleDateFormat.
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    f.parse(iso)!!.time
}.getOrNull()

/**
 * Must use the same zone as isoToMillis or dates shift by a day.
 */
private fun millisToIso(ms: Long): String {
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return f.format(Date(ms))
}
