package com.braretix.coachsante.scoring

/**
 * Décomposition du score de sommeil en ses 7 composantes
 * + les termes de contexte.
 */
data class SleepComponents(
    val duration: Double,
    val efficiency: Double,
    val stages: Double?,
    val latency: Double,
    val regularity: Double?,
    val hrDip: Double?,
    val continuity: Double?,
    // Termes de contexte
    val wakeCount: Int? = null,
    val onsetShiftMin: Int? = null,
    val jetLag: Boolean = false,
    val tzShiftMin: Int = 0,
    val needMin: Int? = null,
) {
    // (label, valeur, poids) des composantes réellement présentes.
    fun parts(): List<Triple<String, Double, Double>> = listOfNotNull(
        Triple("duree", duration, 0.40),
        continuity?.let { Triple("continuite", it, 0.15) },
        regularity?.let { Triple("horaire", it, 0.15) },
        Triple("efficacite", efficiency, 0.10),
        Triple("endormissement", latency, 0.05),
        stages?.let { Triple("phases", it, 0.05) },
        hrDip?.let { Triple("baisse_fc", it, 0.05) },
    )

    /** Moyenne pondérée (normalisée sur les composantes présentes). */
    val weighted: Double
        get() {
            // Duration, efficiency and latency are always in parts(), so the total weight is at
            // least 0.55 and the division never hits zero.
            val p = parts()
            val sw = p.sumOf { it.second * it.third }
            val tw = p.sumOf { it.third }
            // With only those three, for example 80, 60 and 100, the result is (32 + 6 + 5) / 0.55
            // ≈ 78.2.
            return sw / tw
        }

    /**
     * Multiplicateur de pénalité.
     * 1.0 si duration ≥ 70, 0.5 si duration = 0, linéaire entre les deux.
     */
    val multiplier: Double
        get() = if (duration >= 70.0) 1.0 else 0.5 + 0.5 * duration / 70.0
}
