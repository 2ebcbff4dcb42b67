package com.braretix.coachsante.strength

import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.scoring.WorkoutSummary
import kotlin.math.abs

/** Rapproche une séance de force d'une séance enregistrée du même créneau. */
object StrengthLinker {

    /**
     * Meilleure séance recouvrant la séance de force de manière
     * significative (recouvrement ≥ moitié de la plus courte, ou starts à
     * ±20 min l'un de l'autre avec un recouvrement non nul). [taken] exclut
     * les séances déjà liées. Null si la séance de force n'est pas terminée.
     */
    fun match(s: WorkoutSession, workouts: List<WorkoutSummary>,
              taken: Set<String> = emptySet()): String? {
        // A session with no end never matches.
        val end = s.endedAt ?: return null
        return workouts.asSequence()
            .filter { it.id !in taken }
            .mapNotNull { w ->
                val overlap = (minOf(end, w.end) - maxOf(s.startedAt, w.start)).coerceAtLeast(0)
                // The floor of 1 keeps zero-length entries from matching on an empty overlap.
                val shortest = minOf(end - s.startedAt, w.end - w.start).coerceAtLeast(1)
                // 20 minutes in milliseconds, measured between start times only.
                val near = abs(s.startedAt - w.start) <= 20 * 60_000
                val isStrength = w.category == WorkoutCategory.STRENGTH
                // A 60-minute session and a 40-minute workout sharing 20 minutes match, since 20 ≥
                // 40 / 2.
                if (overlap * 2 >= shortest || (near && overlap > 0)) Triple(w.id, overlap, isStrength)
                else null
            }
            // Préférer une vraie séance de force, puis le recouvrement le plus fort.
            .sortedWith(compareByDescending<Triple<String, Long, Boolean>> { it.third }
                .thenByDescending { it.second })
            .firstOrNull()?.first
    }
}
