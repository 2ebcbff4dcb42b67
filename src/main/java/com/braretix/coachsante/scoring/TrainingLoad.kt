package com.braretix.coachsante.scoring

/**
 * « Est-ce que je grille en silence ? » — on compare ce qu'on fait à ce qu'on encaisse.
 *
 * Ratio aigu/chronique : charge moyenne des 7 derniers jours divisée par celle des 28 derniers.
 * Sous 0,8, on est en récupération ; jusqu'à 1,3, dans la zone optimale ; sous 1,5, en charge
 * élevée ; au-delà, en dépassement.
 *
 * On refuse le ratio avant 28 jours de données.
 */
object TrainingLoad {

    const val CHRONIC_DAYS = 28

    /**
     * @param dailyLoads charge par jour.
     * @param daysOfData combien de jours on a réellement observé.
     */
    fun compute(dailyLoads: List<Double>, daysOfData: Int): LoadState {
        // Always divides by 7, so a history shorter than a week pulls the acute load down.
        val acute = dailyLoads.takeLast(7).let { if (it.isEmpty()) 0.0 else it.sum() / 7.0 }
        val lastWindow = dailyLoads.takeLast(CHRONIC_DAYS)
        val chronic = if (lastWindow.isEmpty()) 0.0
        else lastWindow.sum() / minOf(CHRONIC_DAYS, lastWindow.size).coerceAtLeast(1)
        // Same 0.8 and 1.3 bounds as the optimal ratio zone.
        val baseline = chronic * 0.8..chronic * 1.3

        return when {
            // No ratio before 28 days or with zero chronic load, which also avoids dividing by
            // zero.
            daysOfData < CHRONIC_DAYS || chronic <= 0.0 ->
                LoadState(acute, chronic, null, baseline, LoadStatus.CALIBRATING, daysOfData)
            else -> {
                val ratio = acute / chronic
                val status = when {
                    ratio < 0.8 -> LoadStatus.RECOVERY
                    // 1.3 exactly is still optimal. 1.5 exactly counts as overreaching.
                    ratio <= 1.3 -> LoadStatus.OPTIMAL
                    ratio < 1.5 -> LoadStatus.HIGH
                    else -> LoadStatus.OVERREACHING
                }
                LoadState(acute, chronic, ratio, baseline, status, daysOfData)
            }
        }
    }

    /**
     * Les jours en pause ne comptent ni dans l'aigu ni dans le chronique.
     */
    fun compute(dailyLoads: List<Double>, daysOfData: Int, paused: List<Boolean>): LoadState {
        // On retire les jours en pause ET leur décompte de la fenêtre de données.
        val kept = dailyLoads.filterIndexed { i, _ -> i >= paused.size || !paused[i] }
        // Days beyond the end of paused count as not paused.
        val excluded = dailyLoads.size - kept.size
        // Paused days also come off the day count. For example, 30 days with 3 paused gives 27,
        // which is still calibrating.
        val base = compute(kept, daysOfData - excluded.coerceAtLeast(0))
        // Si la journée ELLE-MÊME est en pause, on ne porte pas de jugement dessus.
        return if (paused.lastOrNull() == true)
            // Only the status changes. The acute load, chronic load and ratio are kept.
            base.copy(status = LoadStatus.PAUSED)
        else base
    }

    /**
     * Charge d'une séance de muscu : le tonnage pondéré par le RPE (tonnage × RPE/10), divisé
     * par 100. Sans RPE, on compte un RPE de 7.
     */
    fun strengthLoad(volumeKg: Double, avgRpe: Double?): Double =
        ((avgRpe ?: 7.0) / 10.0) * volumeKg / 100.0
}
