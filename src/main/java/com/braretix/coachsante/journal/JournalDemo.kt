/*
 * Fills the journal with fake entries for each of the 90 days before `today`. Each day's yes or no
 * answers depend on the next day's scores compared with the medians. Days without a next-day sleep
 * score get no rows, and every row is written in one batch.
 */
package com.braretix.coachsante.journal

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.JournalEntryEntity
import java.time.LocalDate
import kotlin.random.Random

/** Génère un historique de journal fictif sur les 90 derniers jours. */
object JournalDemo {
    suspend fun seed(db: AppDatabase, state: HealthState, today: LocalDate = LocalDate.now()) {
        // Takes the upper median: for [60, 70, 80, 90], index 4/2 = 2 gives 80. With no scores it
        // falls back to 75.
        val sleepMed = state.scores.values.mapNotNull { it.sleep }.sorted().let { if (it.isEmpty()) 75 else it[it.size / 2] }
        val recMed = state.scores.values.mapNotNull { it.recovery }.sorted().let { if (it.isEmpty()) 60 else it[it.size / 2] }
        val rows = mutableListOf<JournalEntryEntity>()
        for (i in 1..90) {
            val day = today.minusDays(i.toLong())
            val nextDay = day.plusDays(1)
            // The seed comes from the date, so reseeding gives the same answers for a given day.
            val r = Random(day.toEpochDay() * 7)
            // Sans score de sommeil le lendemain, le jour est ignoré.
            val nextSleep = state.score(nextDay)?.sleep ?: continue
            // A missing recovery score becomes the median, so `alcohol` then uses the lower 0.10
            // chance.
            val nextRec = state.score(nextDay)?.recovery ?: recMed
            // Returns 1 with chance p and -1 otherwise, and each call uses the next draw.
            fun tri(p: Double) = if (r.nextDouble() < p) 1 else -1
            rows += JournalEntryEntity(day.toString(), "late_meal", tri(if (nextSleep < sleepMed) 0.65 else 0.20))
            rows += JournalEntryEntity(day.toString(), "device_bed", tri(if (nextSleep < sleepMed) 0.55 else 0.30))
            rows += JournalEntryEntity(day.toString(), "alcohol", tri(if (nextRec < recMed) 0.45 else 0.10))
            rows += JournalEntryEntity(day.toString(), "reading", tri(if (nextSleep >= sleepMed) 0.60 else 0.35))
            rows += JournalEntryEntity(day.toString(), "caffeine_late", tri(0.30))
            rows += JournalEntryEntity(day.toString(), "added_sugar", tri(0.40))
            // Hydration is 1500 to 3250 in steps of 250, and mood is 2 to 5. Each appears on only
            // some days.
            if (r.nextDouble() < 0.7) rows += JournalEntryEntity(day.toString(), "hydration", 1500 + r.nextInt(8) * 250)
            if (r.nextDouble() < 0.60) rows += JournalEntryEntity(day.toString(), "mood", 2 + r.nextInt(4))
        }
        db.journal().upsertEntries(rows)
    }
}
