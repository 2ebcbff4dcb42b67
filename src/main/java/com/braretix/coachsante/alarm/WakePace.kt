package com.braretix.coachsante.alarm

/**
 * Rythme de progression du réveil : décalage de [stepMin] minutes tous les [everyDays] jours.
 */
enum class WakePace(val label: String, val stepMin: Int, val everyDays: Int) {
    SOFT("Doux", 15, 3),
    NORMAL("Normal", 20, 2),
    FAST("Rapide", 30, 2);

    /**
     * For example, NORMAL gives "20 min tous les 2 jours".
     */
    val detail: String get() = "$stepMin min tous les $everyDays jours"
}
