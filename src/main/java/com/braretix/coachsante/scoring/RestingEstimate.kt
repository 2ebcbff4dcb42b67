package com.braretix.coachsante.scoring

/**
 * Estimation de repli de la FC repos.
 *
 * Pour les deux jours les plus récents sans FC repos mais avec une FC de nuit,
 * restingHr = nightHr + médiane(restingHr - nightHr) des 30 derniers jours
 * mesurés ayant les deux valeurs, arrondi au dixième, marqué restingHrEstimated.
 * Renvoie la liste inchangée si elle est vide ou s'il y a moins de 5 écarts.
 */
object RestingEstimate {
    /**
     * Returns a list in the same order as the input, since the result maps over the original days.
     * A day at night 52.0 with delta 3.14 gets 55.1.
     */
    fun fill(days: List<DayMetrics>): List<DayMetrics> {
        if (days.isEmpty()) return days
        val slice = days.sortedBy { it.date }
        val lastDays = slice.takeLast(2).map { it.date }.toSet()
        // Estimated days are excluded so earlier estimates never feed the median. Taking the last
        // 30 after sorting keeps the most recent.
        val deltas = slice
            .filter { !it.restingHrEstimated && it.restingHr != null && it.nightHr != null }
            .takeLast(30)
            .map { it.restingHr!! - it.nightHr!! }
            .sorted()
        if (deltas.size < 5) return days
        // With an even count this takes the upper middle value. For example, with 6 deltas it
        // takes index 3.
        val delta = deltas[deltas.size / 2]                         // médiane
        return days.map { d ->
            if (d.date in lastDays && d.restingHr == null && d.nightHr != null) {
                d.copy(
                    restingHr = round1(d.nightHr!! + delta),
                    restingHrEstimated = true,
                )
            } else d
        }
    }

    // Arrondi au dixième.
    private fun round1(x: Double): Double = Math.round(x * 10.0) / 10.0
}
