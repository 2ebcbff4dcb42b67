package com.braretix.coachsante.scoring

/**
 * Séance du jour vue par le scoring.
 */
data class PlannedToday(
    val name: String,
    val kind: Kind,
    val heavy: List<String> = emptyList(),
    val sets: Int = 0,
) {
    /**
     * Only WALK makes a session not demanding; every other kind is demanding.
     */
    enum class Kind { STRENGTH, CARDIO, WALK }

    /** Séance soutenue : tout sauf la marche. */
    val demanding: Boolean get() = kind != Kind.WALK
}
