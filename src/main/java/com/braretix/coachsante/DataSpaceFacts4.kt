package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.prefs.Work
import com.braretix.coachsante.data.prefs.WorkStore
import java.time.LocalDate

/** Faits "Travail" : profil, semaines, heures supplémentaires et journaux du WorkStore,
 *  croisés avec le sommeil et la récupération de la nuit suivante. */
internal class DataSpaceFacts4(private val space: DataSpace) : AiContext.FactsProvider {
    override suspend fun facts(db: AppDatabase, state: HealthState, day: LocalDate): List<String> {
        val work = WorkStore(space.db.kv())
        // Sleep and recovery are read for the day after d, so each work day is paired with the
        // night and score that follow it. Either lambda yields null when that day has no record.
        return Work.facts(
            profile = work.profile(),
            weeks = work.weeks(),
            overtime = work.overtime(),
            day = day,
            logs = work.logs(),
            sleepFor = { d -> state.day(d.plusDays(1))?.sleep?.asleepMin },
            recoveryFor = { d -> state.score(d.plusDays(1))?.recovery },
        )
    }
}
