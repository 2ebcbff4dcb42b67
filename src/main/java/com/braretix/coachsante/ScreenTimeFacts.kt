package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.screen.ScreenTime
import java.time.LocalDate

/**
 * Temps d'écran du jour à injecter dans le contexte du coach IA.
 */
class ScreenTimeFacts(private val c: AppContainer) : AiContext.FactsProvider {
    /**
     * Yields an empty list when factsFor returns null. Sleep is null when the state has no entry
     * for that day.
     */
    override suspend fun facts(
        db: AppDatabase,
        state: HealthState,
        day: LocalDate,
    ): List<String> = listOfNotNull(ScreenTime.factsFor(c.app, day, state.day(day)?.sleep))
}
