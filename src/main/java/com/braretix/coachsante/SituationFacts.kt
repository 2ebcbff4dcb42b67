package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.prefs.SituationStore
import com.braretix.coachsante.data.prefs.Situations
import java.time.LocalDate

/** Faits "Situation de vie" : les situations enregistrées dans le SituationStore, pour le jour donné. */
internal class SituationFacts(private val space: DataSpace) : AiContext.FactsProvider {
    /**
     * Every stored situation is handed, with the health state and the day, to Situations.facts.
     * The store is read again on each call.
     */
    override suspend fun facts(db: AppDatabase, state: HealthState, day: LocalDate): List<String> =
        Situations.facts(SituationStore(space.db.kv()).all(), state, day)
}
