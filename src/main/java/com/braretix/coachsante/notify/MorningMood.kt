package com.braretix.coachsante.notify

/**
 * Le ton de la notification du matin.
 */
enum class MorningMood {
    /**
     * Declaration order fixes ordinal and compareTo; reordering changes both.
     */
    SICK,
    REST,
    ONE_ONLY,
    CAREFUL,
    GO,
}
