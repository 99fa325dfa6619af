package com.prilebex.shoptracker.agent.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.prilebex.shoptracker.agent.data.AppVersionDto
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.data.Updater
import com.prilebex.shoptracker.agent.data.toPlan
import com.prilebex.shoptracker.agent.ui.screens.ForgotPasswordScreen
import com.prilebex.shoptracker.agent.ui.screens.OnboardingWizard
import com.prilebex.shoptracker.agent.ui.screens.RegisterScreen
import com.prilebex.shoptracker.agent.ui.screens.ResetPasswordScreen
import com.prilebex.shoptracker.agent.ui.screens.SignInScreen
import com.prilebex.shoptracker.agent.ui.screens.UpdateCard
import com.prilebex.shoptracker.agent.ui.screens.UpdateStage
import com.prilebex.shoptracker.agent.ui.theme.Brand
import com.prilebex.shoptracker.agent.ui.theme.DarkHairline
import com.prilebex.shoptracker.agent.ui.theme.DarkInk
import com.prilebex.shoptracker.agent.ui.theme.DarkInkMuted
import com.prilebex.shoptracker.agent.ui.theme.DarkPaper
import com.prilebex.shoptracker.agent.ui.theme.DarkSurface
import com.prilebex.shoptracker.agent.ui.theme.Hairline
import com.prilebex.shoptracker.agent.ui.theme.Ink
import com.prilebex.shoptracker.agent.ui.theme.InkMuted
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.Page
import com.prilebex.shoptracker.agent.ui.theme.Paper
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.Size
import com.prilebex.shoptracker.agent.ui.theme.Surface
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.stalledPageContent
import com.prilebex.shoptracker.agent.ui.theme.windowSize
import com.prilebex.shoptracker.agent.work.UpdateDownloadWorker
import java.io.File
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
            // Once the link is sent, the reset screen says what to do with it.
            onSend = { email, done -> store.forgotPassword(email) { done(it); if (it == null) screen = "reset" } },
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

private fun setAppVersion(state: MutableState<AppVersionDto?>, dto: AppVersionDto?) { state.value = dto }

private fun setUpdateStage(state: MutableState<UpdateStage>, stage: UpdateStage) { state.value = stage }

/**
 * Writes floatValue directly, so the progress is not boxed; anything reading this state recomposes
 * when it changes.
 */
private fun setProgress(state: MutableFloatState, f: Float) { state.floatValue = f }

private fun setStatus(state: MutableState<String>, s: String) { state.value = s }

private fun setDetail(state: MutableState<String>, s: String) { state.value = s }

/**
 * When called during composition, reading value subscribes the caller, so it recomposes whenever
 * the work list changes.
 */
private fun currentWork(state: State<List<WorkInfo>>) = state.value

// Restart scopes: each re-invokes its composable with the same arguments on recomposition.
@Composable private fun recomposeStalled(store: Store) = Stalled(store)

@Composable private fun recomposeGate(store: Store) = Gate(store)

@Composable private fun recomposeSetupFirst(store: Store) = Setup(store)

/**
 * Separate from recomposeSetupFirst so each call site keeps its own group and remembered state.
 */
@Composable private fun recomposeSetupSecond(store: Store) = Setup(store)

@Composable private fun recomposeShell(store: Store) = Shell(store)

@Composable private fun recomposeOutsideShell(content: @Composable () -> Unit) = OutsideTheShell(content)

@Composable private fun recomposeSalesArea(s: String, sz: Size, store: Store, flag: Boolean, onReady: (String?) -> Unit, onTap: () -> Unit) = SalesArea(s, sz, store, flag, onReady, onTap)

private fun setMessage(state: MutableState<String?>, msg: String?) { state.value = msg }

private fun setApkPath(state: MutableState<String?>, path: String) { state.value = path }

/** The update offer and its download, through the helpers above. */
@Composable
private fun UpdateFlow(store: Store) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val verState = remember { mutableStateOf<AppVersionDto?>(null) }
    val stageState = remember { mutableStateOf(UpdateStage.Hidden) }
    val progressState = remember { mutableFloatStateOf(0f) }
    val noticeState = remember { mutableStateOf<String?>(null) }
    val pathState = remember { mutableStateOf<String?>(null) }
    val awaitingState = remember { mutableStateOf(false) }
    registerInstallObserver(lifecycle, context, awaitingState, noticeState, verState, pathState, stageState)
    LaunchedEffect(store.appVersion) {
        setAppVersion(verState, store.appVersion)
        if (store.appVersion != null && readUpdateStage(stageState) == UpdateStage.Hidden) {
            setUpdateStage(stageState, UpdateStage.Offered)
        }
    }
    val work = remember(context) {
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(UpdateDownloadWorker.UNIQUE)
    }.collectAsState(emptyList())
    val info = currentWork(work).firstOrNull()
    // Only a download this flow started moves the stage on; the stage changes after composition.
    LaunchedEffect(info) {
        if (info == null || readUpdateStage(stageState) != UpdateStage.Downloading) return@LaunchedEffect
        when (info.state) {
            WorkInfo.State.SUCCEEDED -> {
                setApkPath(pathState, info.outputData.getString("path") ?: "")
                setUpdateStage(stageState, UpdateStage.ReadyToInstall)
            }
            WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                setMessage(noticeState, info.outputData.getString("error"))
                setUpdateStage(stageState, UpdateStage.Failed)
            }
            else -> setProgress(progressState, info.progress.getFloat("progress", readProgress(progressState)))
        }
    }
    val v = readAppVersion(verState) ?: return
    UpdateCard(
        stage = readUpdateStage(stageState),
        versionName = v.versionName ?: "update",
        progress = readProgress(progressState),
        notice = readNoticeText(noticeState),
        onDownload = {
            installOrPermission(v, context, { startDownload(v, context, noticeState, stageState, progressState) },
                awaitingState, noticeState, stageState, pathState)
        },
        onInstall = { installDownloaded(pathState.value?.let(::File), context, stageState, noticeState) },
        onLater = { setUpdateStage(stageState, UpdateStage.Hidden) },
    )
}

/** The app's MaterialTheme, from the brand scale and the neutral palette. */
@Composable
private fun HorizonTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) darkColorScheme(
        primary = Brand.B300, onPrimary = Brand.OnPrimaryDark, background = DarkPaper, onBackground = DarkInk,
        surface = DarkSurface, onSurface = DarkInk, surfaceVariant = DarkSurface, onSurfaceVariant = DarkInkMuted,
        outline = DarkHairline, error = Money.ShortDark,
    ) else lightColorScheme(
        primary = Brand.B600, onPrimary = Color.White, background = Paper, onBackground = Ink,
        surface = Surface, onSurface = Ink, surfaceVariant = Brand.B50, onSurfaceVariant = InkMuted,
        outline = Hairline, error = Money.Short,
    )
    MaterialTheme(colorScheme = colors, content = content)
}

/** What the activity shows: splash, stalled, signed out, setup, then the shell. */
@Composable
private fun ShellContent(store: Store) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val pendingResume = remember { mutableStateOf(false) }
    registerResumeObserver(lifecycle, pendingResume, store)
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = S.sm)) { UpdateFlow(store) }
        Box(Modifier.weight(1f)) {
            when {
                store.restoring -> Splash()
                store.stalled != null -> recomposeStalled(store)
                !store.signedIn -> recomposeOutsideShell { recomposeGate(store) }
                !store.setupDone -> recomposeOutsideShell { recomposeSetupFirst(store) }
                else -> recomposeShell(store)
            }
        }
    }
}

/** The launcher activity: makes the Store and shows the app. */
class ShellActivity : ComponentActivity() {
    lateinit var store: Store
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = Store(this)
        store.restore()
        setContent { HorizonTheme { ShellContent(store) } }
    }
}
