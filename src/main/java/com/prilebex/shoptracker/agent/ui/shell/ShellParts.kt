/*
 * Provides ready-made composable pieces for the shell: an empty content slot, three labelled icons
 * and a snackbar coloured from the theme. Each is stored as a lambda value rather than declared as
 * a function, so it can be passed straight into a matching slot parameter.
 */
package com.prilebex.shoptracker.agent.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

internal object ShellParts {
    /** Draws nothing; stands in where no extra content is given. */
    val nothing: @Composable (String, Boolean, (String) -> Unit) -> Unit = { _, _, _ -> }

    /**
     * The string is the icon's content description for screen readers; none of these icons passes
     * null, so none is treated as decorative.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Back")
    }

    val waitingToSendIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CloudUpload, "Waiting to send")
    }

    val switchBranchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SwapHoriz, "Switch branch")
    }

    /**
     * The colours are read when the snackbar is composed, so they follow whichever MaterialTheme
     * encloses it.
     */
    val snackbar: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(
            snackbarData = data,
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            actionColor = MaterialTheme.colorScheme.primary,
        )
    }
}
