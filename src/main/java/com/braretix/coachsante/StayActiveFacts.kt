package com.braretix.coachsante

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.ui.screens.TodayCoach
import java.time.LocalDate

/**
 * Si la personne a choisi « Rester actif » ce jour malgré le conseil de pause, le signaler au
 * coach : elle garde ses séances prévues, seules les charges du jour peuvent baisser.
 */
object StayActiveFacts : AiContext.FactsProvider {
    /**
     * The key is per day, so the choice only covers that date. A missing key or any value other
     * than "1" adds no fact.
     */
    override suspend fun facts(db: AppDatabase, state: HealthState, day: LocalDate): List<String> =
        if (db.kv().get(TodayCoach.stayKey(day)) == "1") listOf(
            "Aujourd'hui ($day), malgré le conseil de pause, la personne a choisi « Rester actif » : elle garde ses séances prévues ; tu peux seulement baisser les charges de la séance de CE jour (adjust_session_for_day), jamais le programme ni un report.",
        ) else emptyList()
}
