/*
 * Produces missed-session facts for the AI coach. It takes routines and history from the
 * DataSpace's strength source and asks TodayCoach for the missed sessions over a 14-day window and
 * for the current week's summary line. It turns both into text lines. The week line comes first
 * when not blank. The 14-day count and one line per missed session follow only when some session
 * was planned.
 */
package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.strength.MissedSessions
import com.braretix.coachsante.ui.screens.TodayCoach
import java.time.LocalDate

/** Faits « séances manquées » (live, jour par jour) pour le contexte du coach IA. */
internal class MissedSessionsFacts(private val space: DataSpace) : AiContext.FactsProvider {
    override suspend fun facts(
        db: AppDatabase,
        state: HealthState,
        day: LocalDate,
    ): List<String> {
        val source = space.strength
        val routines = source.routines()
        val history = source.history()
        // The window length 14 is fixed here and must match the "14 derniers jours" wording below.
        val missed = TodayCoach.missed(state, routines, history, day, 14)
        // Semaine affichée = celle de « Aujourd'hui ».
        val weekHistory = source.history()
        val weekLine =
            TodayCoach.weekLine(
                state,
                TodayCoach.week(state, source.routines(), weekHistory, day),
            )
        val lines =
            if (missed.planned == 0) {
                listOf(weekLine).filter { it.isNotBlank() }
            } else {
                listOf(weekLine).filter { it.isNotBlank() } + listOf(
                    "14 derniers jours : ${missed.planned} séances prévues, " +
                        "${missed.missed.size} non faites.",
                ) + missed.missed.map { m ->
                    val day = state.score(m.date)
                    val cancelled =
                        if (m.cancelled) {
                            " (annulée par la personne avec « pas de séance » : elle n'y est pas allée)"
                        } else {
                            ""
                        }
                    // Here day is the score for the missed date, shadowing the facts() parameter.
                    // Each part appears only when that score and value exist, e.g. recovery 62
                    // alone gives " (récupération 62 %)".
                    val condition =
                        listOfNotNull(
                            day?.recovery?.let { "récupération $it %" },
                            day?.sleep?.let { "sommeil $it" },
                        )
                    val suffix =
                        if (condition.isEmpty()) {
                            ""
                        } else {
                            condition.joinToString(", ", " (", ")")
                        }
                    "${m.date} (${MissedSessions.dayLabel(m.date)}) : « ${m.routine} » " +
                        "prévue, non faite$cancelled$suffix"
                }
            }
        return lines
    }
}
