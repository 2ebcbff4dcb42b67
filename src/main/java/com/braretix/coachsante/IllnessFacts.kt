/*
 * Supplies the AI coach context with the illness-signal facts for a day, taken from the
 * IllnessSignal assessment of the health state.
 */
package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.scoring.IllnessSignal
import java.time.LocalDate

/** Faits « signal de maladie » pour le contexte du coach IA. */
internal object SignalMaladieFacts : AiContext.FactsProvider {
    /**
     * Yields at most one line, the assessment's facts() text, dropped when blank so that the list
     * is empty instead.
     */
    override suspend fun facts(
        db: AppDatabase,
        state: HealthState,
        day: LocalDate,
    ): List<String> =
        listOf(IllnessSignal.assess(state, day).facts()).filter { it.isNotBlank() }
}
