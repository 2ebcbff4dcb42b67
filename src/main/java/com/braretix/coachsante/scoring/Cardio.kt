package com.braretix.coachsante.scoring

/** Cardio : répartition des zones et statut de la VO₂max. */
object Cardio {

    /** Part du temps cardio (zones 1-5) en basse intensité / intensité aérobique / anaérobique. */
    fun focus(zoneMinutes: List<Double>): CardioFocus? {
        // Index 0 is ignored; needs at least six entries, and any past index 5 enlarge the total
        // only.
        val total = zoneMinutes.drop(1).sum()                  // zones cardio 1..5
        if (total < 1.0) return null
        return CardioFocus(
            lowAerobic = (zoneMinutes[1] + zoneMinutes[2]) / total,   // Z1 + Z2
            highAerobic = (zoneMinutes[3] + zoneMinutes[4]) / total,  // Z3 + Z4
            anaerobic = zoneMinutes[5] / total,                       // Z5
        )
    }

    /** Statut VO₂max face à la norme. */
    fun vo2Status(vo2: Double, age: Int, female: Boolean): String {
        val norm = BioAge.vo2Norm(age, female)
        return when {
            // First match wins; norm 40 gives cut-offs 46, 41.2 and 36.8.
            vo2 >= norm * 1.15 -> "Excellent"
            vo2 >= norm * 1.03 -> "Bon"
            vo2 >= norm * 0.92 -> "Moyen"
            else -> "À améliorer"
        }
    }
}
