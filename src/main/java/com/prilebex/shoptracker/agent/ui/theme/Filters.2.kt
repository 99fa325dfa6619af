package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import java.text.SimpleDateFormat
import java.util.Locale

/** Every period except [Period.Custom]. */
val quickPeriods: List<Period> = Period.entries.filter { it != Period.Custom }

/** Saves filters as period, from, to and the chosen values as "col>v1,v2|col>v3". */
val FiltersSaver: Saver<Filters, Any> = listSaver(
    save = { f ->
        listOf(
            f.span.period.name,
            f.span.from ?: "",
            f.span.to ?: "",
            f.chosen.entries.joinToString("|") { (col, vs) -> col + ">" + vs.joinToString(",") },
        )
    },
    restore = { l ->
        Filters(
            Span(
                period = runCatching { Period.valueOf(l[0] as String) }.getOrDefault(Period.Month),
                from = (l[1] as String).ifBlank { null },
                to = (l[2] as String).ifBlank { null },
            ),
            (l[3] as String).split("|").filter { it.isNotBlank() && ">" in it }.associate { e ->
                e.substringBefore(">") to
                    e.substringAfter(">").split(",").filter { it.isNotBlank() }.toSet()
            }.filter { it.value.isNotEmpty() },
        )
    },
)

// ---- plain-English labels ----

/** A range like "2 Jun 2026 – 9 Jun 2026"; within one year the first date drops its year. */
fun sayRange(from: String, to: String): String =
    if (from == to) sayDate(from) else {
        // The first four characters are the ISO year, so dates in one year drop the first year:
        // "2026-06-02" to "2026-06-09" gives "2 Jun – 9 Jun 2026". This relies on the year being
        // the last space-separated word.
        if (from.take(4) == to.take(4)) "${sayDate(from).substringBeforeLast(' ')} – ${sayDate(to)}"
        else "${sayDate(from)} – ${sayDate(to)}"
    }

/** "2026-06-02" → "2 Jun 2026"; unparsable input is returned unchanged. */
fun sayDate(iso: String): String = runCatching {
    // Parsing uses Locale.US so ISO digits read the same on any device; a parse failure throws and
    // falls back to the input.
    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)?.let {
        // Month names follow the device locale, but the fixed pattern keeps the year last.
        SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(it)
    }
}.getOrNull() ?: iso
