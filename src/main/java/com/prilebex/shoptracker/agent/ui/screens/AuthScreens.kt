package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.prilebex.shoptracker.agent.data.Plan
import com.prilebex.shoptracker.agent.data.RegisterRequest
import com.prilebex.shoptracker.agent.ui.theme.DetailPage
import com.prilebex.shoptracker.agent.ui.theme.HorizonButton
import com.prilebex.shoptracker.agent.ui.theme.HorizonField
import com.prilebex.shoptracker.agent.ui.theme.HorizonOutlineButton
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.Section
import com.prilebex.shoptracker.agent.ui.theme.Size
import com.prilebex.shoptracker.agent.ui.theme.T

/*
 * The screens of someone who is signed out: sign in, create a shop, ask for a reset link, and
 * what to do with that link. None of them checks the fields; the Store does and answers in
 * [error] or in the field errors.
 */

/** The sign-in page. [notice] is a line from the shell shown above the form, e.g. after registering. */
@Composable
fun SignInScreen(
    online: Boolean,
    notice: String?,
    onSignIn: (String, String) -> Unit,
    onRegister: () -> Unit,
    onForgot: () -> Unit,
    loading: Boolean,
    error: String?,
) {
    var email by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the password is not written into the saved state.
    var password by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(S.lg),
        verticalArrangement = Arrangement.spacedBy(S.md),
    ) {
        Text("Sign in", fontSize = T.title, fontWeight = FontWeight.Bold)
        if (notice != null) Text(notice, fontSize = T.body)
        if (!online) AuthNote("You are offline. Signing in needs a connection.")
        HorizonField(email, { email = it }, "Email",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        AuthPassword(password, { password = it })
        if (error != null) AuthError(error)
        HorizonButton("Sign in", onClick = { onSignIn(email.trim(), password) }, busy = loading)
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            TextButton(onClick = onRegister) { Text("Create a shop") }
            TextButton(onClick = onForgot) { Text("Forgot password?") }
        }
    }
}

/**
 * Creating a shop: the owner's details and a plan. [fieldErrors] holds the server's word on each
 * field by the keys of [RegisterRequest]; [plans] is null until they have loaded.
 */
@Composable
fun RegisterScreen(
    size: Size,
    online: Boolean,
    plans: List<Plan>?,
    loading: Boolean,
    error: String?,
    fieldErrors: Map<String, String>,
    onRegister: (RegisterRequest) -> Unit,
    onDone: () -> Unit,
) {
    var shopName by rememberSaveable { mutableStateOf("") }
    var ownerName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var picked by rememberSaveable { mutableStateOf<String?>(null) }
    // Until a plan is tapped, the first one is the choice.
    val chosen = picked ?: plans?.firstOrNull()?.code

    DetailPage(size, title = "Create a shop", subtitle = "The owner's account and a plan.") {
        Section("The shop") { Column(verticalArrangement = Arrangement.spacedBy(S.md)) {
            RegisterField(shopName, { shopName = it }, "Shop name", fieldErrors["shopName"])
            RegisterField(ownerName, { ownerName = it }, "Your name", fieldErrors["ownerName"])
            RegisterField(email, { email = it }, "Email", fieldErrors["email"], KeyboardType.Email)
            RegisterField(phone, { phone = it }, "Phone", fieldErrors["phone"], KeyboardType.Phone)
            AuthPassword(password, { password = it }, fieldErrors["password"])
        } }
        Spacer(Modifier.height(S.lg))
        Section("Plan") {
            if (plans == null) AuthNote("Loading plans…")
            plans?.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().selectable(p.code == chosen, onClick = { picked = p.code })
                        .padding(vertical = S.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = p.code == chosen, onClick = null)
                    Column(Modifier.padding(start = S.sm)) {
                        Text("${p.name} · ${p.price}", fontSize = T.body, fontWeight = FontWeight.Medium)
                        AuthNote(p.summary)
                    }
                }
            }
        }
        Spacer(Modifier.height(S.xl))
        if (error != null) AuthError(error)
        HorizonButton(
            "Create the shop",
            onClick = {
                onRegister(RegisterRequest(shopName.trim(), ownerName.trim(), email.trim(), phone.trim(),
                    password, plan = chosen))
            },
            enabled = online,
            busy = loading,
            helper = if (online) null else "You are offline. Creating a shop needs a connection.",
        )
        Spacer(Modifier.height(S.sm))
        HorizonOutlineButton("Back to sign in", onDone)
    }
}

/** Asking for a reset link by email. [onSend] answers null when it went, else why it did not. */
@Composable
fun ForgotPasswordScreen(
    size: Size,
    online: Boolean,
    loading: Boolean,
    onSend: (String, (String?) -> Unit) -> Unit,
    onDone: () -> Unit,
) {
    var email by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    DetailPage(size, title = "Forgot password", subtitle = "We email a link to choose a new one.") {
        HorizonField(email, { email = it; error = null }, "Email",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        error?.let { AuthError(it) }
        Spacer(Modifier.height(S.lg))
        HorizonButton(
            "Send the link",
            onClick = { onSend(email.trim()) { err -> if (err == null) onDone() else error = err } },
            enabled = online,
            busy = loading,
            helper = if (online) null else "You are offline. Sending the link needs a connection.",
        )
        Spacer(Modifier.height(S.sm))
        HorizonOutlineButton("Back to sign in", onDone)
    }
}

/** What to do with the reset link: it opens in the browser, not here. */
@Composable
fun ResetPasswordScreen(size: Size, online: Boolean, onDone: () -> Unit) {
    DetailPage(size, title = "Set a new password") {
        Text(
            "The link is on its way to your email. It opens a page where you choose a new password. Then sign in here with it.",
            fontSize = T.body,
        )
        if (!online) AuthNote("You are offline. Opening the link needs a connection.")
        Spacer(Modifier.height(S.lg))
        HorizonButton("Back to sign in", onClick = onDone)
    }
}

/** A masked password field, with [error] under it. */
@Composable
private fun AuthPassword(value: String, onValueChange: (String) -> Unit, error: String? = null) {
    Column(Modifier.fillMaxWidth()) {
        HorizonField(value, onValueChange, "Password", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation())
        FieldError(error)
    }
}

/** A register field with the server's word on it under it, where HorizonField puts its help. */
@Composable
private fun RegisterField(value: String, onValueChange: (String) -> Unit, label: String, error: String?,
                          type: KeyboardType = KeyboardType.Text) {
    Column(Modifier.fillMaxWidth()) {
        HorizonField(value, onValueChange, label, keyboardOptions = KeyboardOptions(keyboardType = type))
        FieldError(error)
    }
}

/** A field's error in the help slot, in the short colour. */
@Composable
private fun FieldError(error: String?) {
    if (error == null) return
    Spacer(Modifier.height(S.xs))
    AuthError(error)
}

/** A line saying what went wrong, in the short colour. */
@Composable
private fun AuthError(text: String) = Text(text, color = Money.short, fontSize = T.caption)

/** A muted caption line. */
@Composable
private fun AuthNote(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = T.caption)
