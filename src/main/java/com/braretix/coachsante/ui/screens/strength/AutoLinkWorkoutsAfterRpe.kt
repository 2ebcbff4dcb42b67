package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.StrengthRepository

/** Relance le rapprochement automatique après le RPE final ; les erreurs sont ignorées. */
internal suspend fun autoLinkWorkoutsAfterRpe(
    repository: StrengthRepository,
    container: AppContainer,
) {
    // Every exception is dropped here, including cancellation of the coroutine.
    runCatching {
        // A day absent from the health state yields an empty list.
        repository.autoLink { d -> container.health.state.value.day(d)?.workouts.orEmpty() }
    }
}
