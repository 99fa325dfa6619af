package com.prilebex.shoptracker.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.data.toPlan
import com.prilebex.shoptracker.agent.ui.screens.ForgotPasswordScreen
import com.prilebex.shoptracker.agent.ui.screens.OnboardingWizard
import com.prilebex.shoptracker.agent.ui.screens.RegisterScreen
import com.prilebex.shoptracker.agent.ui.screens.ResetPasswordScreen
import com.prilebex.shoptracker.agent.ui.screens.SignInScreen
import com.prilebex.shoptracker.agent.ui.theme.windowSize

/** Unauthenticated sign-in / register / forgot / reset flow. */
@Composable
private fun Gate(store: Store) {
    // Any value other than the three named screens renders sign-in.
    var screen by rememberSaveable { mutableStateOf("signin") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so field errors are lost on recreation, while the screen and message errors
    // survive it.
    var fieldErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val size = windowSize()
    val context = LocalContext.current
    // Keyed on Unit, so plans load once per entry into composition. Until they arrive the register
    // screen gets null plans.
    LaunchedEffect(Unit) { store.loadPublicPlans() }

    when (screen) {
        "register" -> RegisterScreen(
            size = size,
            online = store.online,
            plans = store.publicPlans?.map { it.toPlan() },
            loading = store.loading,
            error = error,
            fieldErrors = fieldErrors,
            onRegister = { req ->
                error = null; fieldErrors = emptyMap()
                store.register(req) { m, f -> error = m; fieldErrors = f }
            },
            onDone = { screen = "signin" },
        )
        "forgot" -> ForgotPasswordScreen(
            size = size,
            online = store.online,
            loading = store.loading,
            onSend = { email, done -> store.forgotPassword(email, done) },
            onDone = { screen = "signin" },
        )
        "reset" -> ResetPasswordScreen(
            size = size,
            online = store.online,
            onDone = { screen = "signin" },
        )
        else -> SignInScreen(
            store.online,
            null,
            onSignIn = { e, p -> error = null; store.signIn(e, p) { error = it } },
            onRegister = { screen = "register" },
            onForgot = { screen = "forgot" },
            loading = store.loading,
            error = error,
        )
    }
}

/** Onboarding wizard shown until setup completes, then the main shell. */
@Composable
private fun Setup(store: Store) {
    val size = windowSize()
    // Saveable, so a finished setup stays on the shell after recreation.
    var done by rememberSaveable { mutableStateOf(false) }
    // Returning before the effect below means the organisation load leaves composition once setup
    // is done.
    if (done) {
        Shell(store)
        return
    }
    val preset = store.pendingPreset
    LaunchedEffect(Unit) { store.loadOrganisation() }
    OnboardingWizard(
        size = size,
        online = store.online,
        safaricomSupported = preset != "momo_booth",
        plan = preset,
        initialPhone = store.organisation?.phone?.takeIf { it.isNotBlank() },
        loading = store.loading,
        onFinish = { shortCode, passkey, consumer, enabled, phone, first, second, third ->
            store.completeSetup(shortCode, passkey, consumer, preset, enabled, phone, first, second, third) {
                // This is the only place done is set, so the wizard stays until completeSetup
                // calls back.
                done = true
            }
        },
    )
}
