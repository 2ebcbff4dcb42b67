package com.braretix.coachsante.scoring

/**
 * Estimation de l'énergie dépensée à partir du nombre de pas et du poids.
 */
object Energy {
    fun fromSteps(steps: Double?, weightKg: Double?): Double? {
        if (steps == null || weightKg == null || steps <= 0.0) return null
        // 10000 steps at 70 kg gives 262.5; zero steps gives null.
        return steps * weightKg * 0.000375
    }
}
