/*
 * Saves the current strength session as it is, stamped with the current time, and opens its
 * summary on the main thread. It then links sessions to the health workouts of each day.
 */
package com.braretix.coachsante.ui

import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.SessionRecovery
import com.braretix.coachsante.strength.StrengthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SessionSaveAndLink(
    private val repo: StrengthRepository,
    private val nav: NavHostController,
    private val container: AppContainer
) {

    suspend fun run() {
    val done = repo.update { SessionRecovery.saveAsIs(it, System.currentTimeMillis()) }
    // Navigue d'abord vers le débrief ; le rattachement aux entraînements
    // de santé se fait ensuite.
    if (done != null) withContext(Dispatchers.Main) { nav.navigate(Routes.summary(done.id)) }
    // Any failure while linking is swallowed, and a day missing from the health state gives an
    // empty workout list.
    runCatching {
        repo.autoLink { d -> container.health.state.value.day(d)?.workouts ?: emptyList() }
    }
}
}
