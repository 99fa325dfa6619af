package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.prilebex.shoptracker.agent.ui.theme.HorizonButton
import com.prilebex.shoptracker.agent.ui.theme.HorizonCard
import com.prilebex.shoptracker.agent.ui.theme.HorizonOutlineButton
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.T

/** Where an app update stands, from being offered to being handed to the installer. */
enum class UpdateStage { Hidden, Offered, Downloading, ReadyToInstall, Failed }

/** The update offer: what the stage allows, with the notice the flow left for the user. */
@Composable
fun UpdateCard(
    stage: UpdateStage,
    versionName: String,
    progress: Float,
    notice: String?,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onLater: () -> Unit,
) {
    if (stage == UpdateStage.Hidden) return
    HorizonCard(Modifier.fillMaxWidth()) {
        Text("Version $versionName is ready", fontSize = T.title, fontWeight = FontWeight.Bold)
        notice?.let {
            Spacer(Modifier.height(S.xs))
            Text(it, fontSize = T.caption, color = if (stage == UpdateStage.Failed) Money.owed else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(S.md))
        when (stage) {
            UpdateStage.Downloading -> {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(S.xs))
                Text("Downloading… ${(progress * 100).toInt()}%", fontSize = T.caption)
            }
            UpdateStage.ReadyToInstall -> HorizonButton("Install", onInstall)
            else -> HorizonButton(if (stage == UpdateStage.Failed) "Try again" else "Download", onDownload)
        }
        if (stage != UpdateStage.Downloading) {
            Spacer(Modifier.height(S.sm))
            HorizonOutlineButton("Later", onLater)
        }
    }
}
