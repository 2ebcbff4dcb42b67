package com.braretix.coachsante.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

/**
 * Tient le thème automatique à jour : à chaque reprise de l'écran, l'apparence est
 * réévaluée puis mise à jour, et une boucle la réévalue peu après chaque basculement prévu.
 */
@Composable
fun AutoAppearanceClock() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        AutoAppearance.refresh()
        // update runs in the composable's coroutine scope, so it is cancelled when this composable
        // leaves the composition.
        scope.launch { AutoAppearance.update(context) }
    }

    // Attend le prochain basculement (+1 s), au plus 5 minutes et au moins 1 seconde.
    LaunchedEffect(Unit) {
        while (true) {
            // With no next switch, the one-hour fallback is still capped to five minutes, so the
            // loop keeps waking regularly.
            val wait = AutoAppearance.state.next?.at?.toEpochMilli()
                ?.minus(System.currentTimeMillis())
                ?.plus(1_000)
                ?: 3_600_000L
            delay(wait.coerceIn(1_000L, 300_000L))
            AutoAppearance.refresh()
        }
    }
}
