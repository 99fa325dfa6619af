/*
 * Keeps a screen's filter choices as immutable values and draws the controls that edit them.
 * Filters pairs a time Span with the values chosen per group key; toggle and clear return copies,
 * so each control reports a new value through onChange and the caller owns the state. FilterBar
 * stacks DateFilter, a row of removable chips and a FilterSheet that edits a private draft until
 * it is applied. PickerField and ListFilters serve a separate text-and-sort model. Both savers
 * flatten their model into a list of strings, and the date dialog converts between yyyy-MM-dd text
 * and UTC-midnight milliseconds.
 */
package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The state of every filter control on a screen, in one value: a time [span] and the
 * values [chosen] in each group.
 */
data class Filters(
    val span: Span = Span(Period.Month),
    val chosen: Map<String, Set<String>> = emptyMap(),
) {
    /**
     * A group that was never touched reads as an empty set, so callers never handle null; the
     * sheet tells the user that an empty group means all of its values.
     */
    fun on(group: String): Set<String> = chosen[group].orEmpty()

    /** Adds [value] to [group] if absent, removes it if present. */
    fun toggle(group: String, value: String): Filters {
        // Removing the last value leaves the group mapped to an empty set rather than deleting the
        // key; on() and activeCount treat that the same as an absent key, and FiltersSaver drops
        // it on restore.
        val current = on(group)
        // Example: with "store" mapped to {"A"}, toggle("store", "B") gives {"A", "B"}, and
        // toggle("store", "A") gives {}.
        val next = if (value in current) current - value else current + value
        // Map plus a pair replaces only this group's entry; every other group carries over
        // unchanged.
        return copy(chosen = chosen + (group to next))
    }

    /**
     * Drops the key entirely; clearing a group that has no entry returns an equal copy.
     */
    fun clear(group: String): Filters = copy(chosen = chosen - group)

    /** Number of chosen values, summed across all groups. */
    val activeCount: Int get() = chosen.values.sumOf { it.size }
}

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
        // Equal first four characters means the same year, so the first label loses its last
        // space-separated word. Example: "2026-06-02" to "2026-06-09" gives "2 Jun – 9 Jun 2026".
        // If the first date does not parse, sayDate returns it unchanged, it has no space, and the
        // whole text stays.
        if (from.take(4) == to.take(4)) "${sayDate(from).substringBeforeLast(' ')} – ${sayDate(to)}"
        else "${sayDate(from)} – ${sayDate(to)}"
    }

/** "2026-06-02" → "2 Jun 2026"; unparsable input is returned unchanged. */
fun sayDate(iso: String): String = runCatching {
    // The input pattern and Locale.US are fixed, so only yyyy-MM-dd text parses; a ParseException
    // is caught by runCatching and the raw text is shown instead.
    SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso)?.let {
        // Output uses the device locale, so the month name follows the user's language. Each call
        // builds its own formatters and shares no SimpleDateFormat instance.
        SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(it)
    }
}.getOrNull() ?: iso

// The filter bar: a date range picker, a scrollable row of active filter chips
// and an optional filter sheet.

@Composable
fun FilterBar(
    filters: Filters,
    groups: List<FilterGroup>,
    modifier: Modifier = Modifier,
    period: Period = Period.Month,
    onChange: (Filters) -> Unit,
) {
    // Saveable, so an open sheet stays open across configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    Column(modifier.fillMaxWidth()) {
        // A new date range replaces only the span and keeps every chosen group value.
        DateFilter(filters.span, period = period) { onChange(filters.copy(span = it)) }
        // Without groups there is neither a filter button nor a chip row, so the sheet cannot be
        // opened from this bar.
        if (groups.isNotEmpty()) {
            Spacer(Modifier.height(S.md))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button's badge shows activeCount, the total across all groups.
                FilterButton(filters.activeCount) { open = true }
                for (g in groups) {
                    // One chip per chosen value, in the order of groups and then of each set.
                    // Values chosen under a key not in groups still count in activeCount but get
                    // no chip.
                    for (v in filters.on(g.key)) {
                        // Tapping the close chip toggles that single value off and reports the new
                        // Filters upward.
                        Chip(
                            text = v,
                            selected = true,
                            icon = Icons.Default.Close,
                            onClick = { onChange(filters.toggle(g.key, v)) },
                        )
                    }
                }
            }
        }
        // Only group values trigger the notice; a narrowed date range alone does not.
        if (filters.activeCount > 0) {
            Spacer(Modifier.height(S.sm))
            Text(
                "Showing only some of the list.",
                color = Money.owed,
                fontSize = T.caption,
            )
        }
    }
    if (open) {
        // Applying hands the new Filters up and closes the sheet; dismissing closes it without
        // calling onChange, so the draft is discarded.
        FilterSheet(filters, groups, { open = false }) { onChange(it); open = false }
    }
}

/** Reusable filter button with optional badge count. */
@Composable
private fun FilterButton(count: Int, onClick: () -> Unit) {
    // Every colour choice below switches on count > 0, so the active look and the badge always
    // appear together.
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .background(if (count > 0) cs.primary.copy(alpha = 0.1f) else cs.surface, RoundedCornerShape(999.dp))
            .border(1.dp, if (count > 0) cs.primary.copy(alpha = 0.45f) else cs.outline, RoundedCornerShape(999.dp))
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
        // Example: count 3 shows the icon followed by "3"; count 0 shows the icon alone.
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
    // The 999.dp corner radius is far larger than the chip's height, which rounds the ends into a
    // pill.
    val cs = MaterialTheme.colorScheme
    // With an icon the end padding drops from 14.dp to 8.dp, so the icon sits closer to the edge.
    Row(
        modifier = modifier
            .background(if (selected) cs.primary.copy(alpha = 0.1f) else cs.surface, RoundedCornerShape(999.dp))
            .border(1.dp, if (selected) cs.primary.copy(alpha = 0.45f) else cs.outline, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(start = 14.dp, top = 9.dp, end = if (icon != null) 8.dp else 14.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // maxLines = 1 keeps long labels from growing the chip taller inside the scrolling rows.
        Text(
            text = text,
            color = if (selected) cs.primary else cs.onSurfaceVariant,
            fontSize = T.caption,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1
        )
        // The trailing icon has no content description; callers such as FilterBar rely on the
        // chip's text alone.
        if (icon != null) {
            Spacer(Modifier.width(4.dp))
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (selected) cs.primary else cs.onSurfaceVariant
            )
        }
    }
}

/** Multi-choice chip row; each chip toggles its value in [chosen]. */
@Composable
fun ChipRow(
    values: List<String>,
    chosen: Set<String>,
    modifier: Modifier = Modifier,
    onToggle: (String) -> Unit,
) {
    // Holds no state of its own: a chip is shown selected only while its value is in chosen, so
    // onToggle must update chosen for any tap to show.
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // Chips follow the order of values; duplicates in values would draw twice and toggle the
        // same entry.
        values.forEach { value ->
            Chip(value, value in chosen) { onToggle(value) }
        }
    }
}

/** Single-choice filter chip row (e.g. duration presets). tonal = unselected by default. */
@Composable
fun <T> SingleFilterRow(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    onSelect: (T) -> Unit,
) {
    // Selection is decided by equality with selected, so T needs a meaningful equals; if no option
    // matches, no chip is highlighted.
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each chip has a fixed height of 32.dp and keeps its normal look when unselected, as
        // dimWhenUnselected is false.
        options.forEach { opt ->
            TonalChip(
                label = { Text(label(opt)) },
                selected = opt == selected,
                dimWhenUnselected = false,
                onClick = { onSelect(opt) },
                modifier = Modifier.height(32.dp),
            )
        }
    }
}

/**
 * Renders selected and unselected chips with and without an icon, then a multi-choice row and a
 * single-choice row, all with callbacks that do nothing.
 */
@Preview
@Composable
fun FiltersPreview() = PreviewScaffold {
    Chip("南街店", true) {}
    Chip("北门店", false) {}
    Chip("系统管理员", true, icon = Icons.Outlined.Person) {}
    Chip("红蓝滚屏登录", false, icon = Icons.Outlined.Person) {}

    // The Canvas is padded by S.lg inside a height of 32.dp before HLine is called with the given
    // colour value.
    Canvas(Modifier.height(32.dp).fillMaxWidth().padding(S.lg)) {
        HLine(0xFF78716C)
    }

    ChipRow(listOf("1天","3天","7天","15天","30天"), setOf("3天"), onToggle = {})
    SingleFilterRow(listOf("1天","3天","7天"), selected="3天", label={it}, onSelect={})
}

/**
 * Edits a private copy of the filters. The draft uses remember, not rememberSaveable, and has no
 * key, so it is built from filters each time the sheet enters composition, and any unapplied
 * changes are lost on close.
 */
@Composable
private fun FilterSheet(
    filters: Filters,
    groups: List<FilterGroup>,
    onDismiss: () -> Unit,
    onApply: (Filters) -> Unit,
) {
    // Changes stay in a local draft until "Show these" hands them to onApply.
    var draft by remember { mutableStateOf(filters) }

    // Dismissing calls onDismiss only, so the draft never reaches the caller.
    HorizonSheet(onDismiss = onDismiss) {
        // Height is capped at 520.dp and the content scrolls, so many groups do not push the
        // buttons off screen.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text("Filter", fontSize = T.title, fontWeight = FontWeight.Bold)

            for (group in groups) {
                Spacer(Modifier.height(S.lg))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Caption(
                        group.label.uppercase(),
                        Modifier.weight(1f),
                    )
                    // The Clear link shows only while the draft has a value in this group; tapping
                    // it removes the group's key from the draft.
                    if (draft.on(group.key).isNotEmpty()) {
                        Text(
                            "Clear",
                            modifier = Modifier.clickable { draft = draft.clear(group.key) },
                            fontSize = T.caption,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                Spacer(Modifier.height(S.sm))
                // The chips read and toggle the draft, not the filters passed in.
                ChipRow(
                    group.values,
                    draft.on(group.key),
                ) { value -> draft = draft.toggle(group.key, value) }
                Spacer(Modifier.height(S.xs))
                // Example: 2 of a group's 5 values chosen reads "2 of 5"; none chosen reads the
                // all-of-them notice.
                Text(
                    if (draft.on(group.key).isEmpty()) {
                        "Nothing chosen means all of them."
                    } else {
                        "${draft.on(group.key).size} of ${group.values.size}"
                    },
                    fontSize = T.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(S.xl))
            // The draft carries the span as it was when the sheet opened, since the sheet offers
            // no date control.
            HorizonButton("Show these") { onApply(draft) }
            Spacer(Modifier.height(S.sm))
            // Applies immediately with the span kept and every group emptied; enabled only while
            // the draft has at least one chosen value.
            HorizonOutlineButton(
                "Clear everything",
                { onApply(Filters(span = draft.span)) },
                enabled = draft.activeCount > 0,
            )
        }
    }
}

/**
 * A separate filter model for list screens: four text criteria and a sort, where blank text means
 * the criterion is not set.
 */
data class ListFilters(
    val query: String = "",
    val category: String = "",
    val location: String = "",
    val supplier: String = "",
    val sort: SortOption = SortOption.Smart,
) {
    /**
     * Whitespace-only text counts as unset, and any sort other than Smart counts as a filter.
     */
    val hasAny: Boolean
        get() = query.isNotBlank() || category.isNotBlank() || location.isNotBlank()
                || supplier.isNotBlank() || sort != SortOption.Smart

    /**
     * Counts active criteria, from 0 to 5. Example: query "milk" with a non-Smart sort and
     * everything else blank gives 2.
     */
    val count: Int
        get() = listOf(query.isNotBlank(), category.isNotBlank(), location.isNotBlank(),
            supplier.isNotBlank(), sort != SortOption.Smart).count { it }
}

/** A searchable dropdown.
 *  Tapping opens a search sheet; choosing an option calls [onPick]. [caption] is the muted hint
 *  underneath. */
@Composable
fun PickerField(
    label: String,
    value: String,
    options: List<String>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    caption: String? = null,
    placeholder: String = "Choose…",
) {
    // Both the open flag and the search text are saveable, so an open picker with its typed query
    // survives configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    var q by rememberSaveable { mutableStateOf("") }
    val scheme = MaterialTheme.colorScheme
    Column(modifier = modifier.fillMaxWidth()) {
        Text(label, fontSize = T.body, fontWeight = FontWeight.Medium,
            color = scheme.onSurface.copy(alpha = 0.85f))
        Spacer(Modifier.height(S.sm))
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(scheme.surface, R.field)
                .border(1.dp, scheme.outline, R.field)
                .clickable { open = true }
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Blank values show the placeholder in the muted colour, so a set value and an empty
            // one look different.
            Text(value.ifBlank { placeholder }, modifier = Modifier.weight(1f),
                color = if (value.isBlank()) scheme.onSurfaceVariant else scheme.onSurface,
                fontSize = T.body)
            Icon(Icons.Default.ExpandMore, null, modifier = Modifier.size(20.dp),
                tint = scheme.onSurfaceVariant)
        }
        // The caption and its spacer render only when a caption is passed.
        if (caption != null) {
            Spacer(Modifier.height(S.sm))
            Text(caption, fontSize = T.caption, color = scheme.onSurfaceVariant)
        }
    }
    if (open) {
        // Case-insensitive substring match on the trimmed query; an empty query matches every
        // option, because any string contains "".
        val shown = options.filter { it.contains(q.trim(), ignoreCase = true) }
        // Closing without a pick resets the query, so the next opening starts with the full list.
        HorizonSheet(onDismiss = { open = false; q = "" }) {
            Text(label, fontSize = T.title, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(S.lg))
            // The search field appears only for more than 8 options; with 8 or fewer the query
            // stays empty and all options show.
            if (options.size > 8) {
                HorizonField(q, { q = it }, "", placeholder = "Search…")
                Spacer(Modifier.height(S.md))
            }
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // The empty state appears above the list when the query matches nothing; the loop
                // that follows then draws no rows.
                if (shown.isEmpty()) EmptyState("Nothing matches", "Try a shorter word.")
                // A pick reports the option, closes the sheet and resets the query in one tap.
                shown.forEach { opt ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(opt); open = false; q = "" }
                            .padding(vertical = S.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(opt, fontSize = T.body, modifier = Modifier.weight(1f))
                        // The check mark marks the option exactly equal to the current value; a
                        // differently cased value gets none.
                        if (opt == value) Icon(Icons.Default.Check, "Chosen", Modifier.size(18.dp),
                            tint = scheme.primary)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Saves the five fields as strings in a fixed order; restore reads by position through at(), so a
 * short or malformed list restores as blank text rather than throwing.
 */
val ListFiltersSaver: Saver<ListFilters, Any> = listSaver(
    save = { f ->
        listOf(f.query, f.category, f.location, f.supplier, f.sort.name)
    },
    restore = { list ->
        // Missing or non-string entries restore as empty text.
        fun at(i: Int): String = (list.getOrNull(i) as? String) ?: ""
        ListFilters(
            query = at(0), category = at(1), location = at(2), supplier = at(3),
            sort = runCatching { SortOption.valueOf(at(4)) }.getOrDefault(SortOption.Smart),
        )
    },
)

/**
 * Reports every change as a whole new Span through onChange and keeps only UI state of its own:
 * which date dialog is open and whether the exact dates are shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateFilter(
    span: Span,
    modifier: Modifier = Modifier,
    period: Period = Period.Month,
    onChange: (Span) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // range() is destructured into from and to, which sayRange, DateWell and isoToMillis all treat
    // as yyyy-MM-dd text.
    val (from, to) = span.range()

    // Which picker is open: "from" | "to" | null. One dialog, not two.
    var picking by remember { mutableStateOf<String?>(null) }
    // Drives the Reset action, which appears only while isNarrowed(period) is true.
    val exact = span.isNarrowed(period)

    // The dates start open when the period is Custom; this is re-evaluated
    // whenever the period changes.
    var narrowedOpen by rememberSaveable(span.period) {
        // The key is span.period: when it differs from the previous key, the saved flag is
        // discarded and recomputed, open for Custom and closed for every other period.
        mutableStateOf(span.period == Period.Custom)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, colors.outline, RoundedCornerShape(12.dp)),
    ) {
        // --- The settled range. Tapping it shows or hides the dates. -----------
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { narrowedOpen = !narrowedOpen }
                .padding(start = 14.dp, end = 8.dp, top = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.FilterList,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = colors.primary,
            )
            Spacer(Modifier.width(S.sm))
            Text(
                "Filters",
                fontSize = T.caption,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(S.md))
            // Weighted so that Reset and the expand arrow keep their room; a long range is cut to
            // a single line.
            Text(
                sayRange(from, to),
                modifier = Modifier.weight(1f),
                fontSize = T.caption,
                color = colors.onSurfaceVariant,
                maxLines = 1,
            )
            if (exact) {
                // Reset replaces the span with period.span(), using the period passed into
                // DateFilter rather than span.period.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .clickable { onChange(period.span()) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = colors.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "Reset",
                        fontSize = T.caption,
                        color = colors.onSurfaceVariant,
                    )
                }
            }
            // The arrow's content description names the action the tap performs, since the row
            // itself carries no label.
            Icon(
                if (narrowedOpen) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = if (narrowedOpen) "Hide the dates" else "Choose exact dates",
                modifier = Modifier
                    .size(18.dp)
                    .padding(end = 4.dp),
                tint = colors.onSurfaceVariant,
            )
        }

        // --- The exact dates. Only two wells ever appear on screen. ------------
        if (narrowedOpen) {
            HorizontalDivider(color = colors.outline.copy(alpha = 0.6f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each well only records which end is being edited; the change happens in the
                // dialog.
                DateWell(
                    label = "FROM",
                    value = from,
                    modifier = Modifier.weight(1f),
                    onClick = { picking = "from" },
                )
                DateWell(
                    label = "TO",
                    value = to,
                    modifier = Modifier.weight(1f),
                    onClick = { picking = "to" },
                )
            }
        }

        // --- Quick ranges. One tap, and it closes the dates. -------------------
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceVariant.copy(alpha = 0.45f))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The row scrolls sideways, so every quick period stays reachable on narrow screens.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A label, not a chip.
                Text(
                    "Quick",
                    fontSize = T.caption,
                    color = colors.onSurfaceVariant,
                    modifier = Modifier.padding(end = 2.dp),
                )
                // Custom is excluded from quickPeriods, so a Custom span highlights no chip. A tap
                // replaces the whole span with p.span(), which drops any exact dates.
                quickPeriods.forEach { p ->
                    Chip(p.label, selected = span.period == p) {
                        onChange(p.span())
                    }
                }
            }
        }
    }
    // The native date picker, shown outside the card.
    picking?.let { which ->
        val state = rememberDatePickerState(
            initialSelectedDateMillis = isoToMillis(if (which == "from") from else to),
        )
        // The dialog's state is remembered inside picking?.let, so it is rebuilt from the current
        // dates each time the dialog opens. An unparsable date gives null millis and no
        // preselected day.
        DatePickerDialog(
            onDismissRequest = { picking = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { millis ->
                            val iso = millisToIso(millis)
                            // OK without a selected day only closes the dialog; otherwise the
                            // chosen end is replaced through withStart or withEnd and the other
                            // end is left to Span.
                            onChange(if (which == "from") span.withStart(iso) else span.withEnd(iso))
                        }
                        picking = null
                    },
                ) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { picking = null }) { Text("Cancel") }
            },
        ) {
            // The title names the end being edited, from the same which value that decides between
            // withStart and withEnd.
            DatePicker(
                state = state,
                title = { Text(if (which == "from") "From" else "To") },
            )
        }
    }
}

/** Labelled, tappable field that shows an ISO date with a calendar icon. */
@Composable
private fun DateWell(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // The label and the field stack vertically, with the field clipped to R.field so its ripple
    // stays inside the rounded shape.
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
            // Shows the friendly form through sayDate; text that does not parse is shown as it is.
            Text(sayDate(value), fontSize = T.caption, modifier = Modifier.weight(1f), maxLines = 1)
            Icon(Icons.Default.CalendarToday, null, Modifier.size(15.dp), MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Parses in UTC because the Material 3 DatePicker works in UTC-midnight milliseconds. Example:
 * "2026-06-02" becomes midnight UTC on that day. A null parse result fails the !!, and runCatching
 * turns any failure into null.
 */
private fun isoToMillis(iso: String): Long? = runCatching {
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    f.parse(iso)!!.time
}.getOrNull()

private fun millisToIso(ms: Long): String {
    // Formats in UTC to match isoToMillis, so a picked day keeps its date on the round trip;
    // formatting in a zone behind UTC would give the previous day.
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return f.format(Date(ms))
}
