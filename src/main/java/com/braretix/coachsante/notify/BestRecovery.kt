package com.braretix.coachsante.notify

/** Record de récupération des 30 derniers jours : « meilleure récup du mois ! » */
object BestRecovery {
    const val MIN_DAYS = 14 // historique minimal avant de parler « record »
    const val WINDOW_DAYS = 30

    /** Renvoie l'ancien record battu par la récupération du jour, sinon null.
     *  @param today   récupération du matin
     *  @param previous les récupérations précédentes (avant aujourd'hui). */
    fun record(today: Int?, previous: List<Int>): Int? {
        today ?: return null
        if (previous.size < MIN_DAYS) return null
        // This list is never empty, because the MIN_DAYS check ensures at least 14 entries, so
        // max() cannot throw.
        val best = previous.max()
        // A tie with the best value is not a record.
        return if (today > best) best else null
    }
}
