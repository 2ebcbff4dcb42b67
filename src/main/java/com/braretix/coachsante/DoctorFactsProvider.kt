package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.scoring.SeeDoctor
import java.time.LocalDate

/** "See a doctor" context: when [SeeDoctor] says it is due, adds its line to the coach context, with the
 * cached weather city when one is available. */
class ConsultFacts(private val space: DataSpace) : AiContext.FactsProvider {
    override suspend fun facts(db: AppDatabase, state: HealthState, day: LocalDate): List<String> {
        // Nothing is added unless SeeDoctor judges a visit due for this day.
        if (!SeeDoctor.due(state, day)) return emptyList()
        // A failed or empty cache only loses the city; the line is still returned.
        val city = runCatching { space.weather.cached()?.city }.getOrNull()
        return listOf(SeeDoctor.facts(city))
    }
}
