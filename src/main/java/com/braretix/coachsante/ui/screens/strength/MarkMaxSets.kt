package com.braretix.coachsante.ui.screens.strength

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.strength.Progression
import com.braretix.coachsante.strength.StrengthRepository

/** Enregistre les maxima des séries dans la séance, puis active la saisie du ressenti. */
internal suspend fun markMaxSets(
    repository: StrengthRepository,
    sets: List<Pair<String, String>>,
    feeling: MutableState<Boolean>,
) {
    // The feeling entry is enabled only after this update returns; if it throws, it stays off.
    repository.update { Progression.markMax(it, sets) }
    feeling.value = true
}
