package com.braretix.coachsante.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.alarm.NightState
import com.braretix.coachsante.alarm.WakeCoordinator
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.components.QuickAction
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.screens.AlarmScreen
import com.braretix.coachsante.ui.screens.SleepLiveBanner
import com.braretix.coachsante.ui.screens.strength.LiveSessionBanner
import com.braretix.coachsante.ui.screens.strength.LiveSessionRequests
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

/** Les « Actions rapides » du compagnon (appui long, ou « + » de la barre compacte), dans l'ordre du guide. */
internal fun quickActions(container: AppContainer, nav: NavHostController): List<QuickAction> = listOf(
    QuickAction("Démarrer une séance", Lucide.dumbbell) { nav.navigate("start-pick") },
    QuickAction("Ajouter au journal", Lucide.notebookPen) { navigateTab(nav, "journal") },
    QuickAction("Ajouter un bilan sanguin", Lucide.droplet) { nav.navigate("blood/new") },
    QuickAction("Voir les routines", Lucide.listChecks) { nav.navigate("strength") },
    QuickAction("Créer une routine", Lucide.plus) { nav.navigate(Routes.routine("new")) },
    QuickAction("Lancer la nuit", Lucide.moon) { NightService.start(container.app) },
    QuickAction("Régler l'alarme", Lucide.alarmClock) { nav.navigate("alarm") },
)

/**
 * Bandeau du haut : la séance en cours hors de l'écran séance (ouvrir, pause, terminer comme
 * l'écran séance), sinon la nuit suivie hors de la page du réveil (ouvrir, « réveillé »).
 */
@Composable
internal fun LiveBanners(
    container: AppContainer,
    route: String?,
    live: WorkoutSession?,
    night: NightState,
    nav: NavHostController,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val openSession = { nav.navigate("session") { launchSingleTop = true } }
    if (route == null) return
    if (live != null && route != "session") {
        LiveSessionBanner(
            live, onOpen = openSession,
            onPauseToggle = { container.scope.launch { togglePause(container) } },
            // The session screen asks its finish questions when it sees the request.
            onFinish = { LiveSessionRequests.finish.value = true; openSession() },
            modifier = modifier,
        ) { Box(Modifier.fillMaxSize().background(O.bg)) }
    } else if (night.running && route != "alarm") {
        SleepLiveBanner(
            night, onOpen = { nav.navigate("alarm") { launchSingleTop = true } },
            onAwake = { WakeCoordinator.awakeNow(context) }, modifier = modifier,
        ) { AlarmScreen(container) {} }
    }
}
