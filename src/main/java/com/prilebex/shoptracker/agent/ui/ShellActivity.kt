/*
 * Hosts the app's single activity and decides what it shows. The activity builds a Store, restores
 * it and hands it to ShellContent. ShellContent picks the splash, the stalled page, the sign-in
 * gate, the setup wizard or Shell from the store's flags, in that order of priority. Above
 * whichever screen is shown, UpdateFlow offers an app update, runs its download through a unique
 * WorkManager job and passes the file to the installer. UpdateFlow keeps its state in remembered
 * holders that plain helper functions and a lifecycle observer write directly, so a permission
 * granted in system settings is picked up on resume.
 */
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
    // safeDrawingPadding insets the content from system bars, display cutouts and the keyboard,
    // while the background still fills the area behind them.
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
    // step is remembered but not saved, so a configuration change restarts the cycle at the first
    // message.
    var step by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        // The loop ends once step reaches lastIndex (3). That takes three waits of 2200 ms, so the
        // last message appears after 6.6 s and stays. The effect is keyed on Unit, so it runs once
        // each time the splash enters composition.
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
    // Any value other than "register", "forgot" or "reset" falls through to the sign-in screen in
    // the when below. screen and error survive recreation, but fieldErrors uses plain remember and
    // comes back empty.
    var screen by rememberSaveable { mutableStateOf("signin") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var fieldErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val size = windowSize()
    val context = LocalContext.current
    // Runs once each time the gate enters composition. Until publicPlans is set, the register
    // screen receives null plans, because the safe call keeps null rather than mapping to an empty
    // list.
    LaunchedEffect(Unit) { store.loadPublicPlans() }

    // Register clears both error holders before each attempt. The store's callback then fills the
    // general message and the per-field map together.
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
    // done is saved, so after finishing, a recreated activity still shows Shell from here.
    var done by rememberSaveable { mutableStateOf(false) }
    if (done) {
        Shell(store)
        return
    }
    // preset is read from the store on each recomposition and drives both the plan and the
    // Safaricom flag. Only "momo_booth" turns Safaricom support off.
    val preset = store.pendingPreset
    // This effect sits after the early return, so once done is set it leaves composition and this
    // composable no longer calls loadOrganisation.
    LaunchedEffect(Unit) { store.loadOrganisation() }
    // takeIf turns a blank organisation phone into null, so the wizard gets no initial phone
    // rather than an empty one.
    OnboardingWizard(
        size = size,
        online = store.online,
        safaricomSupported = preset != "momo_booth",
        plan = preset,
        initialPhone = store.organisation?.phone?.takeIf { it.isNotBlank() },
        loading = store.loading,
        onFinish = { shortCode, passkey, consumer, enabled, phone, first, second, third ->
            store.completeSetup(shortCode, passkey, consumer, preset, enabled, phone, first, second, third) {
                // Only completeSetup's callback flips done. From the next recomposition, this
                // composable renders Shell itself rather than waiting for ShellContent's setupDone
                // branch.
                done = true
            }
        },
    )
}

// This file reads and writes Compose state used by the update and permission flow,
// and it registers lifecycle observers that react to resuming the screen.
@Composable
private fun registerResumeObserver(
    lifecycle: Lifecycle,
    pendingResumeState: MutableState<Boolean>,
    store: Store,
) = DisposableEffect(lifecycle) {
    // AndroidX replays lifecycle events up to the current state when an observer is added. On an
    // already-resumed screen, the first ON_RESUME therefore arrives at registration, so refreshAll
    // runs on returns to the foreground and not on first display.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // The first resume only arms the flag; later resumes refresh the data.
            if (pendingResumeState.value) {
                store.refreshAll()
            } else {
                pendingResumeState.value = true
            }
        }
    }
    lifecycle.addObserver(observer)
    // Keyed on lifecycle, so a new owner registers a fresh observer. onDispose removes the old
    // one, so no observer outlives this composition.
    onDispose { lifecycle.removeObserver(observer) }
}

@Composable
private fun registerInstallObserver(
    lifecycle: Lifecycle,
    context: Context,
    awaitingState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    verState: MutableState<AppVersionDto?>,
    pathState: MutableState<String?>,
    stageState: MutableState<UpdateStage>,
) = DisposableEffect(lifecycle) {
    // Acts only when installOrPermission armed awaitingState and the permission is now granted.
    // Resumes without the grant leave the waiting notice and the Failed stage in place.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && awaitingState.value &&
            Updater.canInstall(context)
        ) {
            awaitingState.value = false
            noticeState.value = null
            val v = verState.value
            // Re-checks for a file already downloaded for this version name and hash, using the
            // same "update" fallback name as the download. If one is found, the stage moves to
            // ReadyToInstall with its path. Otherwise it returns to Offered, so the user taps
            // Download again and nothing starts on its own.
            val got = Updater.alreadyDownloaded(
                context, v?.versionName ?: "update", v?.sha256,
            )
            if (got != null) {
                pathState.value = got.absolutePath
                stageState.value = UpdateStage.ReadyToInstall
            } else {
                stageState.value = UpdateStage.Offered
            }
        }
    }
    lifecycle.addObserver(observer)
    onDispose { lifecycle.removeObserver(observer) }
}

private fun startDownload(
    v: AppVersionDto,
    context: Context,
    noticeState: MutableState<String?>,
    stageState: MutableState<UpdateStage>,
    progressState: MutableFloatState,
) {
    val url = v.url
    // A null or blank url fails at once with a notice, and no work is enqueued.
    if (url.isNullOrBlank()) {
        noticeState.value = "This update is not ready to download yet. Try again later."
        stageState.value = UpdateStage.Failed
        return
    }
    noticeState.value = null
    // Progress is reset before the stage flips, so the card starts at zero rather than at the
    // previous run's fraction.
    progressState.floatValue = 0f
    stageState.value = UpdateStage.Downloading
    // The worker reports through the unique work flow that UpdateFlow collects, and that flow
    // moves the stage on from Downloading.
    UpdateDownloadWorker.start(context, url, v.sha256, v.versionName ?: "update")
}

private fun installOrPermission(
    v: AppVersionDto,
    context: Context,
    startDownload: () -> Unit,
    awaitingState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    stageState: MutableState<UpdateStage>,
    pathState: MutableState<String?>,
) {
    // got is looked up before the permission check but is used only once the permission is held.
    val got = Updater.alreadyDownloaded(context, v.versionName ?: "update", v.sha256)

    // Without install permission, the stage goes to Failed so the card can show the waiting
    // notice. awaitingState arms the install observer, which carries the flow on when the user
    // returns with the grant.
    if (!Updater.canInstall(context)) {
        awaitingState.value = true
        noticeState.value =
            "Waiting for your permission. Turn on \"Allow from this source\", then come straight back — this carries on by itself."
        stageState.value = UpdateStage.Failed
        Updater.askForInstallPermission(context)
        return
    }

    // A file already on disk for this version skips the download and goes straight to
    // ReadyToInstall.
    if (got != null) {
        pathState.value = got.absolutePath
        stageState.value = UpdateStage.ReadyToInstall
    } else {
        startDownload()
    }
}

private fun installDownloaded(
    file: File?,
    context: Context,
    stageState: MutableState<UpdateStage>,
    noticeState: MutableState<String?>,
) {
    // A missing path fails without a new notice, so any notice already set stays.
    if (file == null) {
        stageState.value = UpdateStage.Failed; return
    }
    // Unlike installOrPermission, this does not set awaitingState, so the user must press Install
    // again after granting the permission.
    if (!Updater.canInstall(context)) {
        noticeState.value =
            "Android needs your permission to install this. Turn on \"Allow from this source\", then press Install again."
        stageState.value = UpdateStage.Failed
        Updater.askForInstallPermission(context)
        return
    }
    // Only a false return changes state. On success the stage stays at ReadyToInstall.
    if (!Updater.install(context, file)) {
        noticeState.value = "The installer would not open. Try again."
        stageState.value = UpdateStage.Failed
    }
}

/** The update offer and its download, through the helpers above. */
@Composable
private fun UpdateFlow(store: Store) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // These holders are remembered, not saved, and the helpers below write them directly.
    // Recreation resets them to Hidden with no version.
    val verState = remember { mutableStateOf<AppVersionDto?>(null) }
    val stageState = remember { mutableStateOf(UpdateStage.Hidden) }
    val progressState = remember { mutableFloatStateOf(0f) }
    val noticeState = remember { mutableStateOf<String?>(null) }
    val pathState = remember { mutableStateOf<String?>(null) }
    val awaitingState = remember { mutableStateOf(false) }
    registerInstallObserver(lifecycle, context, awaitingState, noticeState, verState, pathState, stageState)
    // Keyed on appVersion, so a new value is copied into verState. Offered is set only from
    // Hidden, so an offer already under way (Downloading, ReadyToInstall, Failed) is not reset.
    // After onLater hides the card, it returns only when appVersion changes.
    LaunchedEffect(store.appVersion) {
        verState.value = store.appVersion
        if (store.appVersion != null && stageState.value == UpdateStage.Hidden) {
            stageState.value = UpdateStage.Offered
        }
    }
    // remember(context) keeps one flow per context, so recomposition does not resubscribe.
    // collectAsState starts from an empty list, so info is null until WorkManager emits.
    val work = remember(context) {
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(UpdateDownloadWorker.UNIQUE)
    }.collectAsState(emptyList())
    val info = work.value.firstOrNull()
    // Only a download this flow started moves the stage on; the stage changes after composition.
    LaunchedEffect(info) {
        // A record left in the unique flow from an earlier run is ignored unless this flow has set
        // Downloading.
        if (info == null || stageState.value != UpdateStage.Downloading) return@LaunchedEffect
        // Any other state, such as enqueued or running, only updates progress. A missing
        // "progress" key keeps the last fraction instead of dropping to zero.
        when (info.state) {
            WorkInfo.State.SUCCEEDED -> {
                pathState.value = info.outputData.getString("path") ?: ""
                stageState.value = UpdateStage.ReadyToInstall
            }
            WorkInfo.State.FAILED, WorkInfo.State.CANCELLED -> {
                noticeState.value = info.outputData.getString("error")
                stageState.value = UpdateStage.Failed
            }
            else -> progressState.floatValue = info.progress.getFloat("progress", progressState.floatValue)
        }
    }
    // Until a version is known, the function returns here and draws nothing.
    val v = verState.value ?: return
    // onLater hides the card but keeps verState, so the same version can be offered again when
    // appVersion changes.
    UpdateCard(
        stage = stageState.value,
        versionName = v.versionName ?: "update",
        progress = progressState.floatValue,
        notice = noticeState.value,
        onDownload = {
            installOrPermission(v, context, { startDownload(v, context, noticeState, stageState, progressState) },
                awaitingState, noticeState, stageState, pathState)
        },
        onInstall = { installDownloaded(pathState.value?.let(::File), context, stageState, noticeState) },
        onLater = { stageState.value = UpdateStage.Hidden },
    )
}

/** The app's MaterialTheme, from the brand scale and the neutral palette. */
@Composable
private fun HorizonTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a system theme switch recomposes with the
    // other scheme. The light scheme uses Brand.B50 for surfaceVariant, while the dark one reuses
    // DarkSurface.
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
    // pendingResume lives in ShellContent, so the first-resume skip happens once per composition,
    // whichever branch below is shown.
    registerResumeObserver(lifecycle, pendingResume, store)
    Column(Modifier.fillMaxSize()) {
        // UpdateFlow sits above every branch, including the splash and the gate, and takes only
        // the height it draws. The weighted Box gives the remaining height to the current screen.
        Box(Modifier.padding(horizontal = S.sm)) { UpdateFlow(store) }
        Box(Modifier.weight(1f)) {
            // The order sets priority. restoring wins over stalled, and stalled wins over the
            // sign-in check, so a stalled store shows its page even when signed out.
            when {
                store.restoring -> Splash()
                store.stalled != null -> Stalled(store)
                !store.signedIn -> OutsideTheShell { Gate(store) }
                !store.setupDone -> OutsideTheShell { Setup(store) }
                else -> Shell(store)
            }
        }
    }
}

/** The launcher activity: makes the Store and shows the app. */
class ShellActivity : ComponentActivity() {
    /**
     * Readable from outside but assigned only in onCreate. Reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var store: Store
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // store is a plain field on the activity, so each onCreate, including recreation after a
        // configuration change, builds a new Store and calls restore before setContent composes
        // anything.
        store = Store(this)
        store.restore()
        setContent { HorizonTheme { ShellContent(store) } }
    }
}
