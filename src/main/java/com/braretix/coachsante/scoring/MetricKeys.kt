/*
 * Holds the string keys for health metrics as compile-time constants in a plain object that needs
 * no Android classes.
 */
package com.braretix.coachsante.scoring

/** Clés communes des métriques (pur, sans Android). */
object MetricKeys {
    /**
     * Each value spells exactly its constant's name, so a stored key string matches the constant
     * of the same name.
     */
    const val HRV = "HRV"
    const val RESTING_HEART_RATE = "RESTING_HEART_RATE"
    const val RESPIRATORY_RATE = "RESPIRATORY_RATE"
    const val SPO2 = "SPO2"
    const val SKIN_TEMPERATURE = "SKIN_TEMPERATURE"
    const val VO2_MAX = "VO2_MAX"
    const val SLEEP = "SLEEP"
    const val HEART_RATE = "HEART_RATE"
    const val STEPS = "STEPS"
    const val ACTIVE_CALORIES = "ACTIVE_CALORIES"
    const val TOTAL_CALORIES = "TOTAL_CALORIES"
    const val DISTANCE = "DISTANCE"
    const val FLOORS = "FLOORS"
    const val WEIGHT = "WEIGHT"
    const val BODY_FAT = "BODY_FAT"
    const val LEAN_BODY_MASS = "LEAN_BODY_MASS"
    const val EXERCISE = "EXERCISE"
}
