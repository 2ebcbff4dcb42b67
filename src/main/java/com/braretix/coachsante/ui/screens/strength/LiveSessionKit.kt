package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.Progression
import com.braretix.coachsante.strength.StrengthRepository

/** Réponses à la question « c'était un test de max ? ». */
internal object LiveSessionActions {
    suspend fun recordMaxSets(repo: StrengthRepository, sets: List<Pair<String, String>>) {
        repo.update { Progression.markMax(it, sets) }
    }

    suspend fun recordNormalTraining(repo: StrengthRepository) {
        repo.update { it.copy(maxAsked = true) }
    }

    /** Fermer la question vaut « entraînement normal » : elle n'est plus posée. */
    suspend fun dismissMaxTest(repo: StrengthRepository) = recordNormalTraining(repo)
}

/** Après la fin d'une séance (déjà enregistrée par update) : rattachement aux entraînements santé. */
internal suspend fun StrengthRepository.afterFinish(container: AppContainer) {
    autoLink { d -> container.health.state.value.day(d)?.workouts ?: emptyList() }
}
