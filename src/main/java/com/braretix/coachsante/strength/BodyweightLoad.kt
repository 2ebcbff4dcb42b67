package com.braretix.coachsante.strength

/**
 * Fraction du poids de corps soulevée dans un exercice au poids de corps,
 * utilisée pour estimer la charge effective d'une série.
 */
object BodyweightLoad {

    /** Fraction de poids de corps effective, selon le nom de l'exercice ; 0.6 par défaut. */
    fun fraction(name: String): Double {
        // Lowercase makes matching case-insensitive; the trailing space lets the "dip " key match
        // a name ending in "dip".
        val n = name.lowercase() + " "
        // The first matching row wins, so row order decides overlaps. An unknown name gets 0.6.
        return HINTS.firstOrNull { (keys, _) -> keys.any { n.contains(it) } }?.second ?: 0.6
    }

    /** Détecte un mouvement au poids de corps : drapeau du contrat, ou nom connu. */
    fun isBodyweight(e: SessionExercise): Boolean =
        e.bodyweight || OBVIOUS.any { e.name.lowercase().contains(it) }

    /**
     * Charge effective d'une série : lest + fraction du poids de corps si
     * l'exercice est au poids de corps ; sinon le lest brut seulement.
     */
    fun load(e: SessionExercise, weight: Double?, bodyKg: Double?): Double {
        val w = weight ?: 0.0
        // For example, a push-up at 80 kg body weight with 10 kg added gives 0.64 × 80 + 10 =
        // 61.2. A null bodyKg leaves only the added weight.
        val bw = if (bodyKg != null && isBodyweight(e)) fraction(name = e.name) * bodyKg else 0.0
        return w + bw
    }

    // Mots-clés de nom d'exercice et fraction de poids de corps associée ; la première correspondance l'emporte.
    private val HINTS = listOf(
        listOf("traction", "pull-up", "pullup", "chin-up", "chinup", "dips", "dip ", "muscle-up", "muscle up") to 1.0,
        listOf("pompe", "push-up", "pushup", "push up") to 0.64,
        listOf("rowing inversé", "inverted row", "australian") to 0.60,
        listOf("squat", "fente", "lunge", "pistol", "step-up", "step up") to 0.85,
        listOf("burpee") to 0.70,
        listOf("pont", "bridge", "hip thrust") to 0.50,
        listOf("gainage", "plank", "crunch", "relevé de jambes", "leg raise", "abdo", "sit-up") to 0.30,
    )

    /**
     * This list is narrower than HINTS, so a name like "squat" counts as bodyweight only when the
     * flag is set.
     */
    private val OBVIOUS = listOf("traction", "pull-up", "chin-up", "dips", "pompe", "push-up", "muscle-up")
}
