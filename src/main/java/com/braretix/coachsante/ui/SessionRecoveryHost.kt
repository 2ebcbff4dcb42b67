package com.braretix.coachsante.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.SessionRecovery
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.screens.strength.SessionRecoveryDialog
import kotlinx.coroutines.launch

/**
 * « Séance retrouvée » : une séance restée active au lancement (marquée interrompue par
 * CoachSanteApp) se reprend, s'enregistre telle quelle ou s'abandonne.
 */
@Composable
internal fun SessionRecoveryHost(container: AppContainer, nav: NavHostController, live: WorkoutSession?, recovering: Boolean) {
    if (!recovering || live == null) return
    val repo = container.space.strength
    SessionRecoveryDialog(
        live,
        onResume = {
            SessionRecovery.resolved()
            nav.navigate("session") { launchSingleTop = true }
        },
        // Resolved only once the session has left the active state, so it is not reopened meanwhile.
        onSave = { container.scope.launch { SessionSaveAndLink(repo, nav, container).run(); SessionRecovery.resolved() } },
        onDiscard = { container.scope.launch { DiscardActiveSession(repo).run(); SessionRecovery.resolved() } },
        onLater = { SessionRecovery.resolved() },
    )
}
