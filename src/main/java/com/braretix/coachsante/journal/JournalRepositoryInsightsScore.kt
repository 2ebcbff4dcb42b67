package com.braretix.coachsante.journal

import com.braretix.coachsante.data.HealthState
import java.time.LocalDate

/**
 * Référence de fonction vers le calcul du score des Insights pour la cible [target],
 * à partir de [state], à une date donnée.
 */
internal class JournalRepositoryInsightsScore(
    private val state: HealthState,
    private val target: InsightTarget,
) : (LocalDate) -> Int? {
    /**
     * Each call scores the requested date against the same state and target given at construction.
     */
    override fun invoke(date: LocalDate): Int? =
        JournalRepository.insightsScore(state, target, date)
}
