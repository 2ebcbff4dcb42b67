/*
 * Shows the permission screen. It lists each permission kind that applies to this Android version
 * with its current state, lets the user grant kinds one at a time, and runs a grant-all chain
 * through native dialogs, Health Connect and special settings in the order PermissionPlan gives.
 * PermStatus.read turns system checks and the loaded Health Connect state into granted and blocked
 * sets. The page re-reads it whenever the tick counter moves: after each dialog result, on each
 * resume and at the end of a run. runtimePermissions and openSettingsFor map a kind to the strings
 * to request or the screen to open, and PermRow renders one kind.
 */
package com.braretix.coachsante.ui.screens

import android.Manifest
import android.content.Context
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.compose.ui.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.media.MediaControl
import com.braretix.coachsante.onboarding.OnboardingStep
import com.braretix.coachsante.onboarding.PermKind
import com.braretix.coachsante.onboarding.PermRequest
import com.braretix.coachsante.onboarding.PermType
import com.braretix.coachsante.onboarding.PermissionPlan
import com.braretix.coachsante.screen.ScreenTime
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.theme.Lucide

/** Icône Lucide illustrant chaque type de permission. */
val PermKind.icon: ImageVector
    get() = when (this) {
        // The when has no else branch, so adding a PermKind entry fails to compile until it gets
        // an icon here.
        PermKind.HEALTH_CONNECT -> Lucide.HeartPulse
        PermKind.NOTIFICATIONS -> Lucide.Bell
        PermKind.ACTIVITY -> Lucide.Activity
        PermKind.LOCATION -> Lucide.CloudSun
        PermKind.MICROPHONE -> Lucide.Mic
        PermKind.CALENDAR -> Lucide.Calendar
        PermKind.EXACT_ALARMS -> Lucide.AlarmClock
        PermKind.FULL_SCREEN -> Lucide.Maximize2
        PermKind.BATTERY -> Lucide.Battery
        PermKind.SCREEN_TIME -> Lucide.MonitorSmartphone
        PermKind.MUSIC -> Lucide.Music
    }

/** Les autorisations « du système » (pop-up natif) à demander pour chaque type. */
private fun runtimePermissions(k: PermKind): List<String> = when (k) {
    // Below the API level that introduced a permission, the list is empty. PermStatus.read then
    // sees all() on an empty list as true, so NOTIFICATIONS counts as granted before TIRAMISU
    // without any dialog.
    PermKind.NOTIFICATIONS ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
    PermKind.ACTIVITY ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            listOf(Manifest.permission.ACTIVITY_RECOGNITION) else emptyList()
    PermKind.LOCATION -> listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    PermKind.MICROPHONE -> listOf(Manifest.permission.RECORD_AUDIO)
    // Calendar counts as granted only when both read and write are held. A false answer for either
    // one marks the whole kind as refused in PermissionsPage.
    PermKind.CALENDAR -> listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    else -> emptyList()
}

/** Ouvre le réglage système correspondant (les autorisations « spéciales » ne
 *  se donnent que là). */
private fun openSettingsFor(context: Context, k: PermKind) {
    // The package URI points each settings screen at this app rather than at a general list.
    val pkg = Uri.parse("package:${context.packageName}")
    // Runtime kinds and Health Connect fall through to the app details page. PermissionsPage
    // relies on that fallback for runtime kinds the user has refused.
    when (k) {
        // Below S nothing opens. PermStatus.read already reports exact alarms as granted there, so
        // the row never offers this button.
        PermKind.EXACT_ALARMS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            openSettings(context, Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg))
        }
        // Same rule as exact alarms, gated on UPSIDE_DOWN_CAKE: on older versions nothing opens
        // because the kind already reads as granted.
        PermKind.FULL_SCREEN -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            openSettings(context, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg))
        }
        PermKind.BATTERY -> openSettings(
            context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg),
        )
        // Screen time and music access screens are delegated to ScreenTime and MediaControl, which
        // also answer hasAccess in PermStatus.read.
        PermKind.SCREEN_TIME -> ScreenTime.openAccessSettings(context)
        PermKind.MUSIC -> MediaControl.openAccessSettings(context)
        else -> openSettings(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg))
    }
}

/** Installer/ouvrir Health Connect : Play Store, puis repli navigateur. */
private fun openHealthConnectStore(context: Context) {
    // The market URI is tried first. FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context
    // that is not an activity.
    val market = Uri.parse(
        "market://details?id=com.google.android.apps.healthdata&url=healthconnect%3A%2F%2Fonboarding",
    )
    // If launching throws, for instance when no app handles the market scheme, the failure is
    // swallowed and the store's web page is opened instead.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, market).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure {
        openSettings(
            context,
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"),
            ),
        )
    }
}

/**
 * Écran des autorisations : « Tout autoriser » enchaîne pop-up système et
 * réglages spéciaux, une autorisation après l'autre ; dans le flux d'accueil,
 * un bouton « Continuer » s'affiche en bas.
 */
@Composable
fun PermissionsPage(
    container: AppContainer,
    onBack: () -> Unit,
    step: String? = null,
    onContinue: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val hc = container.healthConnect
    // tick serves only as an invalidation key. Incrementing it reloads Health Connect state and
    // re-reads PermStatus, because system permission grants are not Compose state and would
    // otherwise never trigger recomposition.
    var tick by remember { mutableIntStateOf(0) }
    // Starts as null and reloads on every tick. A throwing loadHc also yields null, which PermRow
    // shows as still loading and the chain treats as nothing to request.
    val hcState by produceState<HcPermState?>(null, tick) {
        value = runCatching { loadHc(hc) }.getOrNull()
    }
    // Keyed on tick and hcState, so it is recomputed after each result, resume or Health Connect
    // reload, not on every recomposition.
    val status = remember(tick, hcState) { PermStatus.read(context, hcState) }
    val sdk = Build.VERSION.SDK_INT
    // Computed once, since the SDK level cannot change while the app runs.
    val kinds = remember { PermissionPlan.applicable(sdk) }

    // Enchaînement « Tout autoriser » : une demande après l'autre, selon
    // PermissionPlan ; `asked` retient les types déjà demandés.
    var running by remember { mutableStateOf(false) }
    // asked is emptied when a run starts and grows with each request launched. It is passed to
    // PermissionPlan.next so the plan can tell what this run has already shown.
    var asked by remember { mutableStateOf(setOf<PermKind>()) }
    // Special settings screens return no result, so this flag tells the ON_RESUME handler that a
    // return from one should continue the chain.
    var awaitingReturn by remember { mutableStateOf(false) }
    // Autorisations que l'utilisateur a REFUSÉES au pop-up système : le repli
    // « ouvrir les réglages » est alors proposé au lieu de relancer un pop-up
    // qui ne s'affiche plus.
    var refused by remember { mutableStateOf(emptySet<PermKind>()) }

    // Étape suivante de l'enchaînement ; définie plus bas, une fois les lanceurs créés.
    var advance: () -> Unit = remember { {} }

    // Pop-ups système : on note les refus puis on poursuit l'enchaînement.
    val runtimeLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        refused = refused + PermKind.entries.filter { k ->
            runtimePermissions(k).any { result[it] == false }
        }
        // Before this point, every kind with at least one permission answered false has joined
        // refused. A permission missing from the result map does not count as a refusal, and
        // refused never shrinks while the screen lives. Only a running chain moves on, so a tap on
        // a single row stops after the status re-read.
        tick++
        if (running) advance()
    }
    // The Health Connect result is not inspected. The tick reloads its state, and that reloaded
    // state decides whether the row counts as granted.
    val hcLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract(),
    ) {
        tick++
        if (running) advance()
    }

    // advance is reassigned on each composition, once the launchers exist. It was first declared
    // as an empty lambda because the launcher callbacks refer to it, and they only call it later,
    // after this assignment. It re-reads system grants through PermStatus.read rather than using
    // status, which updates only on the next recomposition.
    advance = {
        val now = PermStatus.read(context, hcState)
        val request = PermissionPlan.next(sdk, now.granted, asked, now.blocked)
        if (request == null) {
            // A null request ends the run. running false re-enables the grant-all button, and the
            // tick re-reads the status once more.
            running = false
            tick++
        } else {
            // The kinds are recorded before launching, so the next advance sees them as asked even
            // if the user dismisses the dialog.
            asked = asked + PermissionPlan.kindsOf(request)
            when (request) {
                is PermRequest.Runtime -> runtimeLauncher.launch(
                    request.kinds.flatMap { runtimePermissions(it) }.toTypedArray(),
                )
                PermRequest.HealthConnect -> {
                    val requestable = hcState?.requestable
                    // Without a loaded requestable set, Health Connect is skipped and the chain
                    // moves straight on. It is already in asked when PermissionPlan.next is called
                    // again.
                    if (requestable != null) hcLauncher.launch(requestable) else advance()
                }
                is PermRequest.Settings -> {
                    // The flag is set before the screen opens, so the ON_RESUME that follows the
                    // user's return picks the chain back up.
                    awaitingReturn = true
                    openSettingsFor(context, request.kind)
                }
            }
        }
    }

    // Au retour d'un réglage spécial : on relit l'état et on enchaîne.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Every resume bumps the tick, even outside a run, so a permission changed in system
        // settings shows up when the user comes back.
        tick++
        if (running && awaitingReturn) {
            // Cleared before advance, because advance may set it again for the next settings
            // screen.
            awaitingReturn = false
            advance()
        }
    }

    // Dès que l'accès « temps d'écran » est accordé, on charge les données.
    val screenAccess = PermKind.SCREEN_TIME in status.granted
    // Keyed on the boolean, so the refresh runs when access first reads as granted (including at
    // first composition if it is already held), not on every tick. runCatching keeps a refresh
    // failure from crashing the screen.
    LaunchedEffect(screenAccess) {
        if (screenAccess) runCatching { ScreenTime.refresh(container) }
    }

    // Counted over applicable kinds only, because PermStatus.granted may also hold kinds that this
    // page does not list.
    val grantedCount = kinds.count { it in status.granted }
    // Blocked kinds count as done here but not in grantedCount. With 9 kinds, 8 granted and Health
    // Connect blocked, the text reads 8 sur 9 while allGranted is true and the grant-all button is
    // hidden.
    val allGranted = kinds.all { it in status.granted || it in status.blocked }

    Box(Modifier.fillMaxSize()) {
        // The bottom padding leaves room for the Continuer bar that is drawn over the list when
        // onContinue is set.
        OrbePage(
            atmosphere = Atmosphere.AUBE,
            atmosphereHeight = 380.dp,
            bottomPadding = if (onContinue != null) 130.dp else 0.dp,
            itemSpacing = 10.dp,
            topContent = {
                Column {
                    OrbeDetailHeader("Autorisations", onBack = onBack, step = step, icon = Lucide.ChevronLeft)
                    // A non-null step marks the onboarding flow, which adds the step strip under
                    // the header.
                    if (step != null) {
                        StepBar(OnboardingStep.PERMISSIONS, Modifier.padding(top = 2.dp, bottom = 6.dp))
                    }
                }
            },
        ) {
            item(key = "intro") {
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OrbeBuddy(
                        mood = if (allGranted) BuddyMood.HAPPY else BuddyMood.THINKING,
                        size = 58.dp,
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (allGranted) "Tout est en place" else "Tout ce dont Halyn a besoin",
                            style = OType.sheetTitle.copy(letterSpacing = (-0.2).sp),
                        )
                        Text(
                            "Une phrase par autorisation pour savoir à quoi elle sert. Tu peux " +
                                "tout changer ici plus tard, dans Réglages.",
                            modifier = Modifier.padding(top = 2.dp),
                            style = OType.caption.copy(color = O.textSoft),
                        )
                    }
                }
            }

            item(key = "tout") {
                Column(
                    Modifier.fillMaxWidth().padding(top = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "$grantedCount sur ${kinds.size} accordées",
                            Modifier.weight(1f),
                            style = Rg.rowTitle.copy(fontSize = 14.sp),
                        )
                        if (allGranted) {
                            RgPill(label = "Tout est autorisé", status = Status.NORMAL, filled = true)
                        }
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(O.track),
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(
                                    grantedCount / kinds.size.toFloat().coerceAtLeast(1f),
                                )
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Brush.horizontalGradient(dawn)),
                        )
                    }

                    // The button and its hint disappear once every applicable kind is granted or
                    // blocked.
                    if (!allGranted) {
                        OrbeButton(
                            if (running) "Autorisation en cours…" else "Tout autoriser",
                            { if (!running) { asked = emptySet(); running = true; advance() } },
                            Modifier.fillMaxWidth().padding(top = 4.dp),
                            enabled = !running,
                            icon = Lucide.ShieldCheck,
                            bg = dawn,
                            height = 54.dp,
                        )
                        Text(
                            "Android te montre ses fenêtres une à une ; pour les réglages " +
                                "spéciaux, active Halyn puis reviens : la suite s'ouvre toute seule.",
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                            style = OType.small.copy(textAlign = TextAlign.Center),
                        )
                    }
                }
            }

            item(key = "liste") {
                RgGroup(padding = 26.dp) {
                    // Rows follow the order of kinds, with a divider between rows and none before
                    // the first.
                    kinds.forEachIndexed { i, k ->
                        if (i > 0) RgDivider(62.dp)
                        PermRow(
                            k = k,
                            status = status,
                            onRequest = {
                                when (k.type) {
                                    PermType.HEALTH_CONNECT -> {
                                        val state = hcState
                                        // The permission dialog opens only when the SDK is
                                        // available. While state is still null, or Health Connect
                                        // is missing or needs an update, the tap opens the store
                                        // instead.
                                        if (state != null && state.sdkStatus == HealthConnectClient.SDK_AVAILABLE) {
                                            hcLauncher.launch(state.requestable)
                                        } else {
                                            openHealthConnectStore(context)
                                        }
                                    }
                                    PermType.RUNTIME -> {
                                        // Once a kind is in refused, the system may no longer show
                                        // its dialog, so the tap opens the app details page
                                        // through openSettingsFor's fallback.
                                        if (k in refused) openSettingsFor(context, k)
                                        else runtimeLauncher.launch(runtimePermissions(k).toTypedArray())
                                    }
                                    PermType.SETTINGS -> openSettingsFor(context, k)
                                }
                            },
                            onOpenHc = {
                                openSettings(context, HealthConnectClient.getHealthConnectManageDataIntent(context))
                            },
                        )
                    }
                }
            }

            item(key = "note") {
                RgGroup(padding = 26.dp, tinted = true) {
                    Row(
                        Modifier.padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        RgIconBox(
                            icon = Lucide.HandHeart,
                            tint = O.text2,
                            bg = O.sage.copy(alpha = 0.35f),
                            size = 30.dp,
                            corner = 9.dp,
                        )
                        Text(
                            "Tes données restent chiffrées dans le silo privé de ton téléphone. " +
                                "Rien n'est envoyé ailleurs : ton coach appelle seulement des outils " +
                                "locaux que tu peux couper à tout moment ici.",
                            Modifier.weight(1f),
                            style = OType.caption.copy(color = O.text2),
                        )
                    }
                }
            }
        }

        // Barre « Continuer » pleine largeur : seulement quand l'écran sert une
        // étape du flux d'accueil.
        if (onContinue != null) {
            // The vertical gradient fades from transparent to the page colour, so list items
            // scroll under the bar. The 48 dp top padding gives that fade its height.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            0f to O.bg.copy(alpha = 0f),
                            0.35f to O.bg.copy(alpha = 0.95f),
                            0.6f to O.bg,
                        ),
                    )
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 48.dp, end = 20.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The warning shows only while Health Connect is neither granted nor blocked, so
                // it never appears on phones where Health Connect cannot be installed.
                if (PermKind.HEALTH_CONNECT !in status.granted &&
                    PermKind.HEALTH_CONNECT !in status.blocked
                ) {
                    Text(
                        "Sans Health Connect, Halyn n'aura pas les mesures de ta montre.",
                        Modifier.fillMaxWidth(),
                        style = OType.small.copy(textAlign = TextAlign.Center),
                    )
                }
                OrbeButton(
                    "Continuer", onClick = onContinue, modifier = Modifier.fillMaxWidth(),
                    icon = Lucide.ArrowRight, primary = true, height = 56.dp,
                )
            }
        }
    }
}

/**
 * Renders one permission kind as a status pill, its reason text, and buttons whose labels depend
 * on the kind's type and Health Connect state. Taps go to onRequest, which PermissionsPage routes
 * by type.
 */
@Composable
private fun PermRow(
    k: PermKind,
    status: PermStatus,
    onRequest: () -> Unit,
    onOpenHc: () -> Unit,
) {
    val granted = k in status.granted
    val hc = status.hc
    // Branches are checked in order, so a granted kind shows Accordée before any Health Connect
    // case. The null branch comes before the availability branch, so hc!! there cannot fail.
    val (pill, pillText) = when {
        granted -> Status.NORMAL to "Accordée"
        k == PermKind.HEALTH_CONNECT && hc == null -> Status.NEUTRAL to "…"
        k == PermKind.HEALTH_CONNECT && hc!!.sdkStatus != HealthConnectClient.SDK_AVAILABLE ->
            Status.WARN to "À installer"
        k == PermKind.HEALTH_CONNECT -> {
            if ((status.hcProgress?.first ?: 0) > 0) {
                val progress = status.hcProgress!!
                // Partial Health Connect access shows counts as a warning: with 3 of 7 supported
                // types granted, the pill reads 3/7. With none granted, it falls back to À
                // autoriser.
                Status.WARN to "${progress.first}/${progress.second}"
            } else Status.ALERT to "À autoriser"
        }
        else -> Status.ALERT to "À autoriser"
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .semantics(mergeDescendants = true) {
                // Merging descendants lets a screen reader announce title, state and reason as one
                // item instead of each text separately.
                contentDescription = "${k.title}, $pillText. ${k.why}"
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RgIconBox(
            icon = k.icon,
            tint = if (granted) O.normalSoft else O.text,
            bg = if (granted) O.normal.copy(alpha = 0.14f) else Rg.iconBg,
            size = 34.dp,
            corner = 11.dp,
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(k.title, Modifier.weight(1f), style = Rg.rowTitle)
                RgPill(label = pillText, status = pill, filled = granted)
            }
            Text(
                k.why, Modifier.padding(top = 3.dp),
                style = OType.small.copy(fontSize = 12.5.sp, lineHeight = 18.sp),
            )
            // Health Connect partiel : on nomme ce qui manque vraiment.
            if (k == PermKind.HEALTH_CONNECT && hc != null &&
                hc.sdkStatus == HealthConnectClient.SDK_AVAILABLE &&
                hc.missingTypes.isNotEmpty() && hc.dataGranted > 0
            ) {
                Text(
                    "Pas encore : " + hc.missingTypes.joinToString(" · ") { it.label },
                    Modifier.padding(top = 4.dp),
                    style = OType.small.copy(color = O.warn),
                )
            }
            // A granted Health Connect row keeps its button row, so the button that opens Health
            // Connect stays reachable.
            if (!granted || k == PermKind.HEALTH_CONNECT) {
                FlowRow(
                    Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (!granted) {
                        RgGhostButton(
                            label = when {
                                // The install label needs a loaded state. While hc is null the
                                // button reads Autoriser, and the page's handler then opens the
                                // store because no available state exists yet.
                                k == PermKind.HEALTH_CONNECT &&
                                    hc != null && hc.sdkStatus != HealthConnectClient.SDK_AVAILABLE ->
                                    "Installer Health Connect"
                                k.type == PermType.SETTINGS -> "Ouvrir les réglages"
                                else -> "Autoriser"
                            },
                            onClick = onRequest,
                            height = 34.dp,
                            fontSize = 13,
                        )
                    }
                    // Offered whenever the SDK is available, granted or not. It opens Health
                    // Connect's data management screen through the page's onOpenHc.
                    if (k == PermKind.HEALTH_CONNECT && hc?.sdkStatus == HealthConnectClient.SDK_AVAILABLE) {
                        RgGhostButton(
                            label = "Ouvrir Health Connect", onClick = onOpenHc,
                            height = 34.dp, fontSize = 13, color = O.text2,
                        )
                    }
                }
            }
        }
    }
}

/** Dégradé de l'aube des autorisations (barre de progression, bouton principal). */
private val dawn: List<Color>
    get() = listOf(O.accent(0xFFFFB27A), O.accent(0xFFFF8FB1))

/**
 * État des autorisations : accordées, bloquées (impossibles sur ce téléphone) et, pour Health
 * Connect, la progression « types accordés / types lisibles ».
 */
internal data class PermStatus(
    val granted: Set<PermKind>,
    val blocked: Set<PermKind>,
    val hc: HcPermState?,
    val hcProgress: Pair<Int, Int>?,
) {
    // read queries the system on each call and caches nothing, which is why PermissionsPage keys
    // it on tick.
    companion object {
        fun read(context: Context, hc: HcPermState?): PermStatus {
            fun has(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
            val sdk = Build.VERSION.SDK_INT
            // Every PermKind is evaluated, not only the applicable ones, so granted can hold kinds
            // that the page never lists.
            val granted = PermKind.entries.filter { k ->
                when (k.type) {
                    // Health Connect counts as granted only when it is available, has at least one
                    // supported type and has no missing type. An empty supported list therefore
                    // keeps it ungranted.
                    PermType.HEALTH_CONNECT -> hc != null && hc.sdkStatus == HealthConnectClient.SDK_AVAILABLE &&
                        hc.supportedTypes.isNotEmpty() && hc.missingTypes.isEmpty()
                    PermType.RUNTIME -> runtimePermissions(k).all { has(it) }
                    PermType.SETTINGS -> when (k) {
                        // Below S for exact alarms, and below UPSIDE_DOWN_CAKE for full-screen
                        // intents, these kinds count as granted outright.
                        PermKind.EXACT_ALARMS -> sdk < Build.VERSION_CODES.S ||
                            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
                        PermKind.FULL_SCREEN -> sdk < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                            context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
                        PermKind.BATTERY -> context.getSystemService(PowerManager::class.java)
                            .isIgnoringBatteryOptimizations(context.packageName)
                        PermKind.SCREEN_TIME -> ScreenTime.hasAccess(context)
                        PermKind.MUSIC -> MediaControl.hasAccess(context)
                        else -> false
                    }
                }
            }.toSet()
            // Health Connect absent et non installable : l'étape ne peut aboutir.
            val blocked = if (hc?.sdkStatus == HealthConnectClient.SDK_UNAVAILABLE) setOf(PermKind.HEALTH_CONNECT) else emptySet()
            // Only SDK_UNAVAILABLE blocks, so an installed provider that needs an update stays
            // unblocked. Progress pairs granted data types with supported types, for example 3 to
            // 7, and is null unless the SDK is available.
            val progress = hc?.takeIf { it.sdkStatus == HealthConnectClient.SDK_AVAILABLE }
                ?.let { it.dataGranted to it.supportedTypes.size }
            return PermStatus(granted, blocked, hc, progress)
        }
    }
}

/** Barre des étapes de l'accueil : une pastille par étape, remplie jusqu'à [step]. */
@Composable
fun StepBar(step: OnboardingStep, modifier: Modifier = Modifier) {
    // Each step gets an equal-width segment, and segments up to and including the current one are
    // filled. With five steps and the third current, three segments are filled.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        OnboardingStep.entries.forEach { s ->
            Box(
                Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                    .background(if (s.ordinal <= step.ordinal) O.text else O.track),
            )
        }
    }
}
