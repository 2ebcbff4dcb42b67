package com.braretix.coachsante.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer

/**
 * Poids du corps courant (kg), lu dans l'état santé du conteneur ; null s'il n'est pas connu.
 */
@Composable
fun rememberBodyKg(container: AppContainer): Double? {
    // Collection pauses below the STARTED lifecycle state; each new health state recomposes
    // callers.
    val health by container.health.state.collectAsStateWithLifecycle()
    return health.ref.weightKg
}
