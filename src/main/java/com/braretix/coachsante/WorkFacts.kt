package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.prefs.Work
import com.braretix.coachsante.data.prefs.WorkStore
import java.time.LocalDate

/** Faits "Travail" : profil, semaines, heures supplémentaires et journaux du WorkStore,
 *  croisés avec le sommeil et la récupération de la nuit suivante. */
internal class WorkFacts(private val space: DataSpace) : AiContext.FactsProvider {
    override suspend fun facts(db: AppDatabase, state: HealthState, day: LocalDate): List<String> {
        val work = WorkStore(space.db.kv())
        // Sleep and recovery are read for the day after d, so each work day is paired with the
        // night and score that follow it. Either lambda yields null when that day has no record.
        return Work.facts(
            p = work.profile(),
            weeks = work.weeks(),
            overtime = work.overtime(),
            today = day,
            logs = work.logs(),
            sleepAfter = { d -> state.day(d.plusDays(1))?.sleep?.asleepMin },
            recoveryAfter = { d -> state.score(d.plusDays(1))?.recovery },
        )
    }
}
