/*
 * Builds a list page's top block as one column: title, optional subtitle, search field and filter
 * slot, then a closing gap. Each optional part renders only when its argument is non-null; with a
 * null query no search field appears and onQuery goes unused.
 */
package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** Header of a list page: title, optional subtitle, search field and filters. */
@Composable
internal fun LazyItemScope.ListPageHeader(
    title: String,
    subtitle: String? = null,
    query: String? = null,
    onQuery: (String) -> Unit = {},
    searchHint: String? = null,
    filters: (@Composable () -> Unit)? = null,
) {
    Column {
        Text(title, fontSize = T.title, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = T.caption) }
        query?.let {
            Spacer(Modifier.height(S.lg))
            // The label is passed empty and the icon is decorative, with no content description.
            HorizonField(
                it, onQuery, label = "", placeholder = searchHint,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            )
        }
        filters?.let {
            Spacer(Modifier.height(S.md))
            it()
        }
        // A final gap spaces the header off from whatever follows it.
        Spacer(Modifier.height(S.lg))
    }
}
