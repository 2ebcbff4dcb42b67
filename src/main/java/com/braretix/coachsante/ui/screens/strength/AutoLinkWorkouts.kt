package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.StrengthRepository

/** Rapproche les entraînements enregistrés du jour de la séance ; les erreurs sont ignorées. */
internal suspend fun autoLinkWorkouts(
    repository: StrengthRepository,
    container: AppContainer,
) {
    // Every exception is swallowed, cancellation included, so linking never fails the caller.
    runCatching {
        // A day missing from the health state gives an empty workout list.
        repository.autoLink { d -> container.health.state.value.day(d)?.workouts.orEmpty() }
    }
}
