package com.prilebex.shoptracker.agent.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.prilebex.shoptracker.agent.data.AppVersionDto
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.data.Updater
import com.prilebex.shoptracker.agent.ui.screens.UpdateStage
import com.prilebex.shoptracker.agent.work.UpdateDownloadWorker
import java.io.File

// This file reads and writes Compose state used by the update and permission flow,
// and it registers lifecycle observers that react to resuming the screen.
private fun readPendingResume(state: MutableState<Boolean>): Boolean = state.value
private fun setPendingResume(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun registerResumeObserver(
    lifecycle: Lifecycle,
    pendingResumeState: MutableState<Boolean>,
    store: Store,
) = DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The first resume only arms the flag; later resumes refresh the data.
            if (readPendingResume(pendingResumeState)) {
                store.refreshAll()
            } else {
                setPendingResume(pendingResumeState, true)
            }
        }
    }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps a departed composable from refreshing the store.
    onDispose { lifecycle.removeObserver(observer) }
}

private fun readLines(state: MutableState<List<String>>): List<String> = state.value
private fun readTimestamp(state: MutableState<Long>): Long = state.value
private fun readRatio(state: MutableState<Double>): Double = state.value
private fun readCheckedFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setCheckedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readVisibleFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setVisibleFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAppVersion(state: MutableState<AppVersionDto?>): AppVersionDto? = state.value
private fun readUpdateStage(state: MutableState<UpdateStage>): UpdateStage = state.value
private fun readInstallPending(state: MutableState<Boolean>): Boolean = state.value
private fun setInstallPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readProgress(state: MutableFloatState): Float = state.floatValue
private fun readNoticeText(state: MutableState<String?>): String? = state.value
private fun readWarningText(state: MutableState<String?>): String? = state.value
private fun readAwaitingPermission(state: MutableState<Boolean>): Boolean = state.value
private fun setAwaitingPermission(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun registerInstallObserver(
    lifecycle: Lifecycle,
    context: android.content.Context,
    awaitingState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    verState: MutableState<AppVersionDto?>,
    pathState: MutableState<String?>,
    stageState: MutableState<UpdateStage>,
) = DisposableEffect(lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && readAwaitingPermission(awaitingState) &&
            Updater.canInstall(context)
        ) {
            // Clearing the flag first means later resumes do nothing until installOrPermission
            // arms it again.
            setAwaitingPermission(awaitingState, false)
            setMessage(noticeState, null)
            val v = readAppVersion(verState)
            // The "update" fallback must match the name used by startDownload and
            // installOrPermission, or a file for a version with no name would not be found.
            val got = Updater.alreadyDownloaded(
                context, v?.versionName ?: "update", v?.sha256,
            )
            if (got != null) {
                setApkPath(pathState, got.absolutePath)
                setUpdateStage(stageState, UpdateStage.ReadyToInstall)
            } else {
                // With nothing on disk, the flow returns to Offered instead of starting a download
                // by itself.
                setUpdateStage(stageState, UpdateStage.Offered)
            }
        }
    }
    lifecycle.addObserver(observer)
    // Keyed on lifecycle, so the observer is removed when the composable leaves or the lifecycle
    // changes, and no stale observer keeps firing.
    onDispose { lifecycle.removeObserver(observer) }
}

private fun startDownload(
    v: AppVersionDto,
    context: android.content.Context,
    noticeState: MutableState<String?>,
    stageState: MutableState<UpdateStage>,
    progressState: MutableFloatState,
) {
    val url = v.url
    // A missing or blank URL stops here without starting the worker.
    if (url.isNullOrBlank()) {
        setMessage(noticeState, "This update is not ready to download yet. Try again later.")
        setUpdateStage(stageState, UpdateStage.Failed)
        return
    }
    setMessage(noticeState, null)
    // Progress is reset before entering Downloading so a value from an earlier run is not shown.
    setProgress(progressState, 0f)
    setUpdateStage(stageState, UpdateStage.Downloading)
    UpdateDownloadWorker.start(context, url, v.sha256, v.versionName ?: "update")
}

private fun installOrPermission(
    v: AppVersionDto,
    context: android.content.Context,
    startDownload: () -> Unit,
    awaitingState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    stageState: MutableState<UpdateStage>,
    pathState: MutableState<String?>,
) {
    val got = Updater.alreadyDownloaded(context, v.versionName ?: "update", v.sha256)

    if (!Updater.canInstall(context)) {
        // This flag lets registerInstallObserver carry on when the screen resumes with permission
        // granted.
        setAwaitingPermission(awaitingState, true)
        setMessage(noticeState,
            "Waiting for your permission. Turn on \"Allow from this source\", then come straight back — this carries on by itself.")
        // Failed here shows the waiting notice; the resume observer moves the stage on once
        // permission is given.
        setUpdateStage(stageState, UpdateStage.Failed)
        Updater.askForInstallPermission(context)
        return
    }

    if (got != null) {
        setApkPath(pathState, got.absolutePath)
        setUpdateStage(stageState, UpdateStage.ReadyToInstall)
    } else {
        startDownload()
    }
}

private fun installDownloaded(
    file: File?,
    context: android.content.Context,
    stageState: MutableState<UpdateStage>,
    noticeState: MutableState<String?>,
) {
    if (file == null) {
        // A null file ends in Failed with the notice left as it was.
        setUpdateStage(stageState, UpdateStage.Failed); return
    }
    // Unlike installOrPermission, this path does not set the awaiting flag, so the user must press
    // Install again after granting permission.
    if (!Updater.canInstall(context)) {
        setMessage(noticeState,
            "Android needs your permission to install this. Turn on \"Allow from this source\", then press Install again.")
        setUpdateStage(stageState, UpdateStage.Failed)
        Updater.askForInstallPermission(context)
        return
    }
    // Only a false result is handled; on success the stage is left unchanged.
    if (!Updater.install(context, file)) {
        setMessage(noticeState, "The installer would not open. Try again.")
        setUpdateStage(stageState, UpdateStage.Failed)
    }
}
