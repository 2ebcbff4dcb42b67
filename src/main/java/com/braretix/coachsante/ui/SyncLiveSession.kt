package com.braretix.coachsante.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.SessionStatus
import com.braretix.coachsante.strength.WorkoutSession
import kotlinx.coroutines.delay

/**
 * Quand la séance active s'arrête alors que l'écran séance est affiché, ouvre son
 * récap si elle est terminée, sinon quitte l'écran séance (après un court délai).
 */
@Composable
internal fun syncLiveSession(
    live: WorkoutSession?,
    nav: NavHostController,
    lastLiveId: MutableState<String?>,
    container: AppContainer
) {
    LaunchedEffect(live?.id) {
        val prev = lastLiveId.value
        // Recorded before the delay; the previous id is what identifies the session that just
        // ended.
        lastLiveId.value = live?.id
        if (live == null && prev != null) {
            // If live changes during the wait, this run is cancelled and nothing navigates.
            delay(600L)
            // L'écran séance n'est plus affiché → on ne touche pas.
            if (nav.currentDestination?.route != "session") return@LaunchedEffect
            // A failed lookup counts as not finished, so the screen is just popped.
            val done = runCatching { container.space.strength.get(prev) }.getOrNull()
            if (done?.status == SessionStatus.FINISHED) {
                nav.navigate(Routes.summary(prev)) {
                    // The session screen leaves the back stack, so back from the summary skips it.
                    popUpTo("session") { inclusive = true }
                }
            } else {
                nav.popBackStack()
            }
        }
    }
}
