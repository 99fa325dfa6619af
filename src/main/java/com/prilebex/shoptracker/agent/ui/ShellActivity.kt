package com.prilebex.shoptracker.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.Page
import com.prilebex.shoptracker.agent.ui.theme.stalledPageContent
import com.prilebex.shoptracker.agent.ui.theme.windowSize
import kotlinx.coroutines.delay

/**
 * A full-screen frame for the states that sit outside the shell, drawn on the
 * background and kept clear of the system bars.
 */
@Composable
private fun OutsideTheShell(content: @Composable () -> Unit) {
    // Background comes before safeDrawingPadding, so the color fills behind the system bars while
    // only the content is inset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
    ) {
        content()
    }
}

/** A full-screen page shown for a store that cannot go on. */
@Composable
private fun Stalled(store: Store) {
    windowSize()
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Page { stalledPageContent(store) }
    }
}

// --- Animated splash -----------------------------------------------------------

/**
 * The animated splash: a spinner plus a cycling status line
 * (4 steps, 2.2s each, stopping on the last).
 */
@Composable
private fun Splash() {
    val steps = listOf(
        "Opening your shop…",
        "Fetching your branches…",
        "Getting today's figures…",
        "Nearly there…",
    )
    // Without remember, every recomposition would reset the message to the first step.
    var step by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the timer starts once when the splash enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) {
        // The loop stops once step reaches the last index, so steps[step] never goes out of bounds
        // and the final message stays up. Three advances of 2.2s each reach "Nearly there…" after
        // 6.6s.
        while (step < steps.lastIndex) {
            delay(2200)
            step += 1
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "Horizon", color = MaterialTheme.colorScheme.onBackground,
                fontSize = T.display, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(S.xl))
            CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
            Spacer(Modifier.height(S.lg))
            Text(text = steps[step], color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = T.caption)
        }
    }
}
