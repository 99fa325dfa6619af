package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.prilebex.shoptracker.agent.ui.theme.DetailPage
import com.prilebex.shoptracker.agent.ui.theme.HorizonButton
import com.prilebex.shoptracker.agent.ui.theme.HorizonField
import com.prilebex.shoptracker.agent.ui.theme.HorizonOutlineButton
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.Section
import com.prilebex.shoptracker.agent.ui.theme.Size
import com.prilebex.shoptracker.agent.ui.theme.T

/**
 * The first-run wizard: M-Pesa (only where the plan takes it), the shop's phone, and three
 * questions about how the shop runs. Finish hands the trimmed answers to [onFinish]; without
 * M-Pesa the till fields are "" and enabled is false.
 */
@Composable
fun OnboardingWizard(
    size: Size,
    online: Boolean,
    safaricomSupported: Boolean,
    plan: String?,
    initialPhone: String?,
    loading: Boolean,
    onFinish: (
        shortCode: String, passkey: String, consumer: String, enabled: Boolean,
        phone: String, first: String, second: String, third: String,
    ) -> Unit,
) {
    val steps = listOfNotNull(if (safaricomSupported) "Mobile money" else null, "Your shop", "Three questions")
    var step by rememberSaveable { mutableIntStateOf(0) }
    var mpesaOn by rememberSaveable { mutableStateOf(true) }
    var shortCode by rememberSaveable { mutableStateOf("") }
    var passkey by rememberSaveable { mutableStateOf("") }
    var consumer by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf(initialPhone.orEmpty()) }
    var first by rememberSaveable { mutableStateOf("") }
    var second by rememberSaveable { mutableStateOf("") }
    var third by rememberSaveable { mutableStateOf("") }
    // The organisation may load after the wizard opens; its phone fills the field only while it is empty.
    LaunchedEffect(initialPhone) { if (phone.isBlank() && initialPhone != null) phone = initialPhone }

    val at = step.coerceIn(0, steps.lastIndex)
    val last = at == steps.lastIndex
    // The first empty required field of this step holds the button.
    val why = when (steps[at]) {
        "Mobile money" -> when {
            !mpesaOn -> null
            shortCode.isBlank() -> "Needs the till short code."
            passkey.isBlank() -> "Needs the passkey."
            consumer.isBlank() -> "Needs the consumer key."
            else -> null
        }
        "Your shop" -> if (phone.isBlank()) "Needs the shop phone." else null
        else -> when {
            first.isBlank() -> "Needs what you mostly sell."
            second.isBlank() -> "Needs how many work the till."
            third.isBlank() -> "Needs when the day ends."
            else -> null
        }
    }
    val subtitle = listOfNotNull("Step ${at + 1} of ${steps.size}", plan?.let { "Plan: ${it.replace('_', ' ')}" })

    DetailPage(size, title = "Set up the shop", subtitle = subtitle.joinToString(" · ")) {
        Section(steps[at]) { Column(verticalArrangement = Arrangement.spacedBy(S.md)) {
            when (steps[at]) {
                "Mobile money" -> {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Take M-Pesa payments", fontSize = T.body, modifier = Modifier.weight(1f))
                        Switch(checked = mpesaOn, onCheckedChange = { mpesaOn = it })
                    }
                    HorizonField(shortCode, { shortCode = it }, "Till short code", enabled = mpesaOn,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    HorizonField(passkey, { passkey = it }, "Passkey", enabled = mpesaOn)
                    HorizonField(consumer, { consumer = it }, "Consumer key", enabled = mpesaOn)
                }
                "Your shop" -> HorizonField(phone, { phone = it }, "Shop phone",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                else -> {
                    HorizonField(first, { first = it }, "What do you mostly sell?")
                    HorizonField(second, { second = it }, "How many people work the till?")
                    HorizonField(third, { third = it }, "When does the day end?")
                }
            }
        } }
        Spacer(Modifier.height(S.xl))
        HorizonButton(
            if (last) "Finish setup" else "Next",
            onClick = {
                if (!last) step = at + 1
                else if (safaricomSupported) onFinish(shortCode.trim(), passkey.trim(), consumer.trim(), mpesaOn,
                    phone.trim(), first.trim(), second.trim(), third.trim())
                else onFinish("", "", "", false, phone.trim(), first.trim(), second.trim(), third.trim())
            },
            enabled = why == null && !(last && !online),
            busy = last && loading,
            helper = why ?: if (last && !online) "You are offline. Finishing needs a connection." else null,
        )
        if (at > 0) {
            Spacer(Modifier.height(S.sm))
            HorizonOutlineButton("Back", { step = at - 1 })
        }
    }
}
