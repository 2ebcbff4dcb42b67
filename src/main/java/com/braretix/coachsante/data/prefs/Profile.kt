package com.braretix.coachsante.data.prefs

/**
 * Every field may be absent. hrMax prefers the manual value and otherwise estimates from age, e.g.
 * age 40 gives 208 − 28 = 180 bpm; with neither it stays null.
 */
data class Profile(
    val age: Int? = null,
    val sex: Sex = Sex.UNSPECIFIED,
    val heightCm: Int? = null,
    val weightKgManual: Double? = null,
    val hrMaxManual: Int? = null,
    val sleepNeedMinutes: Int? = null,
    /** Onboarding : prénom. */
    val firstName: String? = null,
    /** Onboarding : date de naissance. */
    val birthDate: String? = null,
    /** Onboarding : photo (chemin, optionnel). */
    val photoPath: String? = null,
    /** Onboarding : situation actuelle. */
    val relationship: String? = null,
    /** Onboarding : depuis. */
    val relationshipSince: String? = null,
    /** Onboarding : difficulté perçue. */
    val relationshipDifficulty: Int? = null,
    /**
     * Onboarding : zones FC réglées manuellement (5 bornes croissantes,
     * bpm).
     */
    val hrZonesBpm: List<Int>? = null,
    /** Onboarding : suivi du cycle activé. */
    val cycleTracking: Boolean = false,
) {
    /** FC max estimée (Tanaka) si l'âge est connu. */
    val hrMaxEstimated: Int?
        get() = age?.let { 208.0 - 0.7 * it }?.let { Math.round(it).toInt() }

    /** FC max effective : réglage manuel > estimation > null (inconnue). */
    val hrMax: Int?
        get() = hrMaxManual ?: hrMaxEstimated

    companion object {
        /** Bornes des zones FC par défaut (bpm). */
        val DEFAULT_ZONES = listOf(100, 141, 154, 167, 180)
        /**
         * Accepts only five bounds, each within 60..230 bpm and strictly increasing; null, a wrong
         * count, a repeated value or a drop fails. DEFAULT_ZONES passes.
         */
        fun validZones(z: List<Int>?) = z != null && z.size == 5 &&
            z.all { it in 60..230 } && z.zipWithNext().all { (a, b) -> b > a }
    }
}
