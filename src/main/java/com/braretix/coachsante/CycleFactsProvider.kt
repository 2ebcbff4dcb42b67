package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.journal.Cycle
import java.time.LocalDate

/**
 * Injects the menstrual-cycle phase into the coach's context. Period-start dates come from the journal
 * entries for the `lib_period` check-in in this data space. The coach only contributes a context line when
 * `cycleTracking` is on.
 */
class CycleFacts(private val container: AppContainer, private val space: DataSpace) : AiContext.FactsProvider {
    override suspend fun facts(db: AppDatabase, state: HealthState, day: LocalDate): List<String> {
        val enabled = container.settings.current().profile.cycleTracking
        // With tracking off, the coach gets no cycle line at all.
        if (!enabled) return emptyList()
        // The learned cycle needs the period-start history: read every period-flagged day from the journal
        // over the last 400 days.
        val starts = space.db.journal().entries(day.minusDays(400).toString())
            .filter { it.defId == "lib_period" && it.value > 0 }
            .mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }
            .toSet()
        // Starts may be empty: unparseable dates are dropped and duplicate days merge in the set.
        val cycle = Cycle.info(starts, day)
        // When no cycle can be derived, a fixed line still tells the coach tracking is on.
        val line = cycle?.let { Cycle.facts(it, day) }
            ?: "Cycle menstruel suivi, mais aucune date de règles notée pour l'instant."
        return listOf(line)
    }
}
