package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

data class Filters(
    val query: String = "",
    val category: String = "",
    val location: String = "",
    val supplier: String = "",
    val sort: SortOption = SortOption.Smart,
) {
    val hasAny: Boolean
        get() = query.isNotBlank() || category.isNotBlank() || location.isNotBlank()
                || supplier.isNotBlank() || sort != SortOption.Smart

    /**
     * Counts the same five conditions as hasAny, so count > 0 exactly when hasAny is true. For
     * example, query "milk" plus a non-Smart sort gives 2. Whitespace-only text counts as unset.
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
    // Saveable, so an open sheet and typed search survive configuration changes.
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
            // A blank value shows the placeholder in the muted colour.
            Text(value.ifBlank { placeholder }, modifier = Modifier.weight(1f),
                color = if (value.isBlank()) scheme.onSurfaceVariant else scheme.onSurface,
                fontSize = T.body)
            Icon(Icons.Default.ExpandMore, null, modifier = Modifier.size(20.dp),
                tint = scheme.onSurfaceVariant)
        }
        if (caption != null) {
            Spacer(Modifier.height(S.sm))
            Text(caption, fontSize = T.caption, color = scheme.onSurfaceVariant)
        }
    }
    if (open) {
        // A blank or whitespace-only query keeps every option, because every string contains "".
        // Matching ignores case and surrounding spaces.
        val shown = options.filter { it.contains(q.trim(), ignoreCase = true) }
        // Clearing q on dismiss means the next open starts from the full list.
        HorizonSheet(onDismiss = { open = false; q = "" }) {
            Text(label, fontSize = T.title, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(S.lg))
            // The search box appears only above 8 options. With 8 or fewer, q stays empty and the
            // whole list shows.
            if (options.size > 8) {
                HorizonField(q, { q = it }, "", placeholder = "Search…")
                Spacer(Modifier.height(S.md))
            }
            // The 420dp cap makes long lists scroll inside the sheet instead of growing it.
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                if (shown.isEmpty()) EmptyState("Nothing matches", "Try a shorter word.")
                shown.forEach { opt ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(opt); open = false; q = "" }
                            .padding(vertical = S.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(opt, fontSize = T.body, modifier = Modifier.weight(1f))
                        // The check mark needs an exact, case-sensitive match with value.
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
 * Entries are stored by position (query, category, location, supplier, sort name), so the save
 * order and the indexes in restore must change together.
 */
val FiltersSaver: Saver<Filters, Any> = listSaver(
    save = { f ->
        listOf(f.query, f.category, f.location, f.supplier, f.sort.name)
    },
    restore = { list ->
        // Missing or non-string entries restore as empty text.
        fun at(i: Int): String = (list.getOrNull(i) as? String) ?: ""
        Filters(
            query = at(0), category = at(1), location = at(2), supplier = at(3),
            sort = runCatching { SortOption.valueOf(at(4)) }.getOrDefault(SortOption.Smart),
        )
    },
)
