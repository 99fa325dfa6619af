package com.prilebex.shoptracker.agent.ui.theme

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * App-wide user feedback through one shared snackbar host.
 *
 * Two verbs:
 *  - [say]    — neutral outcomes. Short duration.
 *  - [failed] — things that went wrong and may be retried. Long duration, with an optional action.
 */
class Feedback internal constructor(
    private val host: SnackbarHostState,
    private val scope: CoroutineScope,
) {
    /** Neutral outcome — a confirmation, a status, a notice. */
    fun say(message: String) {
        // Each call launches its own coroutine, so callers need not suspend.
        scope.launch {
            host.currentSnackbarData?.dismiss()         // one voice, not a queue: the latest thing said is the thing said
            host.showSnackbar(message, duration = SnackbarDuration.Short)
        }
    }

    /**
     * Something went wrong and may be retried. [action] (e.g. "Retry") + [onAction] surface a recovery when the
     * call site has one.
     */
    fun failed(message: String, action: String? = null, onAction: () -> Unit = {}) {
        scope.launch {
            // A failure also replaces whatever is showing.
            host.currentSnackbarData?.dismiss()
            val result = host.showSnackbar(message, actionLabel = action, duration = SnackbarDuration.Long)
            // onAction runs only when the action is tapped. A timeout or a dismissal, including
            // one by a later say or failed, skips it.
            if (result == SnackbarResult.ActionPerformed) onAction()
        }
    }
}

/**
 * The shared [Feedback] voice. Without a provided value it falls back to a host that is never shown.
 */
val LocalFeedback = compositionLocalOf { Feedback(SnackbarHostState(), NoScope) }

/**
 * With no Job or dispatcher, launch here runs on Dispatchers.Default and nothing cancels it.
 */
private val NoScope = object : CoroutineScope {
    override val coroutineContext = EmptyCoroutineContext
}

/** Bind a [Feedback] to the given host. */
@Composable
fun rememberFeedback(host: SnackbarHostState): Feedback {
    val scope = rememberCoroutineScope()
    // A new host or a new composition scope yields a new Feedback.
    return remember(host, scope) { Feedback(host, scope) }
}

/** `val say = rememberSay()` — a one-shot confirmation from any composable. */
@Composable
fun rememberSay(): (String) -> Unit {
    val feedback = LocalFeedback.current
    // The same lambda instance survives recomposition until the provided Feedback changes.
    return remember(feedback) { { message: String -> feedback.say(message) } }
}
