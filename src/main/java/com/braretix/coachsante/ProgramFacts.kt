/*
 * Produces the program facts for the AI coach. It loads all programs and the plan into a
 * ProgramSchedule snapshot. It then emits one header line on the organisation and each ACTIVE
 * program's status for the day, followed by session facts for the programs in force.
 */
package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.strength.ProgramSchedule
import com.braretix.coachsante.strength.ProgramStatus
import com.braretix.coachsante.strength.ProgramStore
import com.braretix.coachsante.strength.Programs
import java.time.LocalDate

/** Faits programmes (organisation et programmes en vigueur) pour le contexte du coach IA. */
internal class ProgramFacts(private val space: DataSpace) : AiContext.FactsProvider {
    override suspend fun facts(
        db: AppDatabase,
        state: HealthState,
        day: LocalDate,
    ): List<String> {
        val store = ProgramStore(db)
        val snapshot =
            ProgramSchedule.Snapshot(
                programs = store.all(),
                plan = store.plan(),
            )
        // With no ACTIVE program the result is empty, header included.
        if (snapshot.programs.none { it.status == ProgramStatus.ACTIVE }) return emptyList()
        val routines = space.strength.routines()
        // Seules les séances d'un programme en vigueur entrent dans le contexte du coach.
        val active = ProgramSchedule.inForceOn(day, snapshot)
        // Being ACTIVE and being in force on the day are separate tests: the header covers every
        // ACTIVE program, while session facts cover only those returned by inForceOn.
        val upcoming = snapshot.programs.filter { it.status == ProgramStatus.ACTIVE }
        val header =
            "Organisation des programmes : ${ProgramSchedule.describe(snapshot.plan, snapshot.programs)}. " +
                upcoming.joinToString("; ") { program ->
                    "« ${program.name} » : ${ProgramSchedule.statusLabel(program, day, snapshot)}"
                } + ". Seules les séances des programmes en vigueur sont prévues."
        return listOf(header) +
            active.flatMap {
                Programs.facts(it, routines, day)
            }
    }
}
