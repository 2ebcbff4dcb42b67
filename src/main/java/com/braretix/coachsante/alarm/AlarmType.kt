/*
 * Enumerates alarm modes, each carrying its French display label.
 */
package com.braretix.coachsante.alarm

/** Les 3 modes + Aucune. */
enum class AlarmType(val label: String) {
    NORMAL("Normale"),
    SLEEP_NEED("Sommeil nécessaire"),
    SMART("Intelligente"),
    /**
     * NONE never yields a ring time in AlarmTimes.deadline.
     */
    NONE("Aucune"),
}
