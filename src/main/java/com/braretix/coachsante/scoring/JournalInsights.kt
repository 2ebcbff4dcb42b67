package com.braretix.coachsante.scoring

import java.time.LocalDate
import kotlin.random.Random

/**
 * **Impact contextuel de chaque habitude sur le lendemain.**
 *
 * Méthode : pour chaque tag, le Score du jour J+1 quand le tag est coché
 * en J, comparé à J+1 quand il ne l'est pas. On reporte le résultat en
 * **impact relatif** (%) plutôt qu'en points bruts. Intervalle à 90 %
 * via **bootstrap par percentiles** (5e et 95e percentiles).
 *
 * Pur et déterministe : pas d'horloge interne (l'appelant fournit `today`),
 * pas d'aléa non-seedé (reproductible entre appels).
 */
object JournalInsights {

    /**
     * Dates run from 90 days before today (inclusive) up to yesterday. Days whose next-day score
     * is null are dropped from both groups.
     */
    fun impact(
        key: String,
        answers: Map<LocalDate, Boolean>,
        nextDayScore: (LocalDate) -> Int?,
        today: LocalDate,
        iterations: Int = 1000,
    ): TagImpact {
        val from = today.minusDays(90)
        val withTag = mutableListOf<Double>()
        val withoutTag = mutableListOf<Double>()

        // On ne regarde que le passé (< today) : le score de J+1 doit exister.
        answers.filterKeys { it >= from && it < today }.forEach { (date, checked) ->
            val next = nextDayScore(date.plusDays(1)) ?: return@forEach
            if (checked) withTag += next.toDouble() else withoutTag += next.toDouble()
        }

        // Au moins 5 jours dans chaque groupe pour produire une estimation.
        if (withTag.size < 5 ||
            withoutTag.size < 5) {
            // Counts are still returned so the caller can show how much data exists. Estimate and
            // bounds stay null.
            return TagImpact(key, withTag.size, withoutTag.size, null, null, null)
        }

        val point = relativeImpact(withTag, withoutTag)

        // Bootstrap : seed déterministe dérivé du tag, donc
        // reproductible d'un appel à l'autre.
        val rng = Random(key.hashCode())
        // Each iteration resamples both groups with replacement, keeping their original sizes.
        val boots = List(iterations) {
            val a = List(withTag.size) { withTag[rng.nextInt(withTag.size)] }
            val b = List(withoutTag.size) { withoutTag[rng.nextInt(withoutTag.size)] }
            relativeImpact(a, b)
        }.sorted()

        // With 1000 iterations this picks boots[50] and boots[949].
        val lo = boots[(iterations * 0.05).toInt()]
        val hi = boots[(iterations * 0.95).toInt() - 1]

        return TagImpact(key, withTag.size, withoutTag.size, point, lo, hi)
    }

    // (moyenne avec − moyenne sans) / moyenne sans × 100, en %.
    // Dénominateur planché à 1 pour éviter une division par zéro.
    private fun relativeImpact(withTag: List<Double>, withoutTag: List<Double>): Double {
        val a = withTag.average()
        val b = withoutTag.average()
        // Example: a=72, b=60 gives +20 %. b below 1 is treated as 1.
        return (a - b) / b.coerceAtLeast(1.0) * 100.0
    }
}
