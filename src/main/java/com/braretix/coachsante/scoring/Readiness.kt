package com.braretix.coachsante.scoring

/**
 * Ce qu'un état de forme fait du plan du jour : les séances à garder et celles à reporter,
 * avec les raisons retenues.
 */
data class Readiness(
    val level: ReadinessLevel,
    /** Pourcentage de charge suggéré par rapport à l'habitude. */
    val loadPct: Int,
    val keep: List<PlannedToday>,
    val postpone: List<PlannedToday>,
    val reasons: List<String>,
) {
    /**
     * Exhaustive over ReadinessLevel, so a new level won't compile without a sentence; GO ignores
     * loadPct and both lists.
     */
    fun summary(): String = when (level) {
        ReadinessLevel.GO -> "Apte : séances prévues à faire normalement."
        ReadinessLevel.CAREFUL -> "Apte avec prudence : charges à environ $loadPct % de l'habitude."
        // Names are joined with ", "; an empty keep or postpone leaves a blank in the sentence.
        ReadinessLevel.ONE_ONLY -> "Une seule séance aujourd'hui : garder ${keep.joinToString { it.name }} " +
            "(charges à environ $loadPct %), reporter ${postpone.joinToString { it.name }}."
        ReadinessLevel.INAPT -> "Pas prêt pour un effort soutenu aujourd'hui : pause conseillée ; si " +
            "séance quand même, charges à environ $loadPct %."
    }
}
