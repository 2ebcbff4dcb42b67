package com.braretix.coachsante.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.strength.SessionRecovery
import com.braretix.coachsante.ui.components.BottomChrome
import com.braretix.coachsante.ui.components.TabSpec
import com.braretix.coachsante.ui.screens.DiscoveryTourHost
import com.braretix.coachsante.ui.share.LocalShare
import com.braretix.coachsante.ui.screens.MorningPopups
import com.braretix.coachsante.ui.screens.MorningPopupsHost
import com.braretix.coachsante.ui.screens.SituationCheckHost
import com.braretix.coachsante.ui.screens.WatchWaitPrompt
import com.braretix.coachsante.ui.screens.biology.WeeklyBioRevealHost
import com.braretix.coachsante.ui.screens.strength.LiveSessionBannerHeight
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.ui.screens.ZoneSheet
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** Hauteur réservée à la barre du bas par les pages des onglets. */
val BOTTOM_CHROME: Dp = 96.dp

/** Feuilles ouvertes à la racine, au-dessus des pages. */
class Sheets {
    var editHome by mutableStateOf(false)
    var categories by mutableStateOf(false)
}

/** Ouvre un onglet : une seule copie de chaque onglet sur la pile, son état gardé. */
fun navigateTab(nav: NavHostController, route: String) {
    nav.navigate(route) {
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

private val TABS = listOf(
    TabSpec("home", "Accueil", Lucide.sun),
    TabSpec("activity", "Activité", Lucide.activity),
    TabSpec("journal", "Journal", Lucide.notebookPen),
    TabSpec("biology", "Biologie", Lucide.dna),
)

/**
 * Racine de l'app : l'onboarding tant qu'il n'est pas fini, sinon l'accueil ; la barre des
 * onglets, les feuilles de la racine, le tuto, les pop-ups du matin, la route demandée par
 * l'intent (ouverte une fois l'onboarding fini) et les redirections de la nuit et de la séance.
 */
@Composable
fun CoachSanteRoot(
    container: AppContainer,
    initialRoute: String?,
    onInitialRouteConsumed: () -> Unit,
) {
    val settings = container.settings.settings.collectAsStateWithLifecycle(initialValue = null).value ?: return
    val nav = rememberNavController()
    val sheets = remember { Sheets() }
    // The start is chosen once: finishing onboarding navigates to home itself.
    val start = remember { if (settings.onboardingDone) "home" else "onboarding" }
    val route = nav.currentBackStackEntryAsState().value?.destination?.route

    consumePendingRoute(initialRoute, settings, onInitialRouteConsumed, start, nav)

    // Une nuit suivie ramène à l'écran du réveil ; une séance active ouvre l'écran séance.
    val night = NightService.state.collectAsState()
    val live by container.space.strength.active.collectAsStateWithLifecycle()
    val openedFor = remember { mutableStateOf<Long?>(null) }
    val leftApp = remember { mutableStateOf(false) }
    AlarmRouteEffect(route, live, night, openedFor, leftApp, nav).run()
    val recovering = SessionRecovery.pending.collectAsStateWithLifecycle()
    autoOpenSession(live, route, route == "session" || route?.startsWith("session-summary") == true,
        remember { mutableStateOf(null) }, recovering, nav)
    syncLiveSession(live, nav, remember { mutableStateOf(null) }, container)
    SessionResolvedEffect(route).run()
    var quickMenu by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        // Under a live banner (shown as LiveBanners decides) the pages start its collapsed height
        // lower; they add the status bar themselves, as the banner does.
        val banner = route != null && (live != null && route != "session" || night.value.running && route != "alarm")
        // The share buttons of every page open the share studio's route.
        CompositionLocalProvider(LocalShare provides { route -> nav.navigate(route) }) {
            NavHost(nav, startDestination = start, modifier = Modifier.fillMaxSize().padding(top = if (banner) LiveSessionBannerHeight else 0.dp)) {
                appGraph(container, nav, sheets)
            }
        }
        if (route != null && TABS.any { it.route == route }) {
            BottomChrome(
                tabs = TABS,
                current = route,
                compact = false,
                onExpand = { nav.navigate(Routes.coach("Accueil")) },
                menuOpen = quickMenu,
                onMenu = { quickMenu = it },
                actions = quickActions(container, nav),
                onTab = { navigateTab(nav, it) },
                onCoach = { nav.navigate(Routes.coach("Accueil")) },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        LiveBanners(container, route, live, night.value, nav, Modifier.align(Alignment.TopCenter))
        RootSheets(container, nav, sheets)
        SessionRecoveryHost(container, nav, live, recovering.value)
        ZoneSheetHost(container, nav)
        DiscoveryTourHost(container, route, settings.onboardingDone) { nav.navigate("intelligence/persona") }
        MorningPopupsHost(
            container,
            route,
            settings.onboardingDone,
            onStayActive = { q -> askIn(container, nav, "accueil", "Accueil", q, true) },
            onManageJournal = { nav.navigate("settings-notifications") },
            onWatchHelp = { key, title, marker, text -> openNudgeIn(container, nav, key, title, marker, text) },
        )
        WeeklyBioRevealHost(container, route, settings.onboardingDone) { navigateTab(nav, "biology") }
        SituationCheckHost(container, route.orEmpty(), settings.onboardingDone)
        WatchWaitPrompt(container, settings.onboardingDone && !container.demo && !MorningPopups.blockedRoute(route)) { nav.navigate("diagnostic") }
    }
}

/** La question de fuseau (ZoneCheck) : départ, retour ou question écartée. */
@Composable
private fun ZoneSheetHost(container: AppContainer, nav: NavHostController) {
    val travel = container.health.travel.observe().collectAsStateWithLifecycle(initialValue = null).value ?: return
    val pending = travel.pending ?: return
    val context = LocalContext.current
    val paused = container.health.state.collectAsStateWithLifecycle().value.statusNow()?.kind == StatusKind.PAUSED
    ZoneSheet(
        pending, travel, paused,
        onAway = { pause, until -> container.scope.launch { awayStartAction(container, true, until.takeIf { pause }, nav, context) } },
        onReturn = { convalescent ->
            container.scope.launch {
                returnAction(container, back = true, context)
                if (convalescent) container.health.status.set(StatusKind.SICK, null)
            }
        },
        onDismiss = { container.scope.launch { dismissAction(container, context) } },
    )
}
