package com.braretix.coachsante.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.braretix.coachsante.strength.WorkoutSession

/** Ouvre l'écran séance quand une séance devient active (sans empiler de doublon). */
@Composable
internal fun autoOpenSession(
    live: WorkoutSession?,
    route: String?,
    sessionRoutes: Boolean,
    autoOpened: MutableState<String?>,
    recovering: State<Boolean>,
    nav: NavHostController
) {
    // Keyed on recovering so the effect runs again once restoration ends and can open the screen
    // then.
    LaunchedEffect(live?.id, route, sessionRoutes, recovering.value) {
        val session = live ?: return@LaunchedEffect
        when {
            // Écran séance déjà ouvert : juste se souvenir qu'on l'a auto-ouvert.
            route == "session" -> autoOpened.value = session.id
            // Pas d'ouverture pendant la restauration.
            recovering.value -> Unit
            // Ne pas rouvrir une séance déjà auto-ouverte.
            route != null && !sessionRoutes && autoOpened.value != session.id -> {
                // The id is recorded before navigating, so a failed navigation is not retried for
                // the same session.
                autoOpened.value = session.id
                // launchSingleTop ; un échec de navigation est ignoré.
                runCatching {
                    nav.navigate("session") { launchSingleTop = true }
                }
            }
        }
    }
}
