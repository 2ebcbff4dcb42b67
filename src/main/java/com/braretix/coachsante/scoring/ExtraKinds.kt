/*
 * Defines string keys for extra metric kinds and groups them into fixed sets. events holds the
 * five cardio event keys, cumulative holds the daylight, exercise and stand minute keys, and all
 * holds every key declared here, events included. Object properties initialise in declaration
 * order, so events must stay above all, which reads it.
 */
package com.braretix.coachsante.scoring

/**
 * Clés des métriques supplémentaires.
 */
object ExtraKinds {
    const val BREATHING = "breathing"
    const val HR_RECOVERY = "hr_recovery"
    const val HRV_RMSSD = "hrv_rmssd"

    const val WALKING_HR = "walking_hr"
    /**
     * With EXERCISE and STAND this forms cumulative; all lists these keys itself rather than
     * reading cumulative, so a new cumulative key must be added to both sets.
     */
    const val DAYLIGHT = "daylight_min"
    const val EXERCISE = "exercise_min"
    const val STAND = "stand_min"
    const val WALK_SPEED = "walking_speed"
    const val WALK_STEADINESS = "walking_steadiness"
    const val WALK_ASYMMETRY = "walking_asymmetry"
    const val NOISE = "noise_db"
    const val AFIB = "afib_burden"

    // --- Événements cardio ---
    const val EV_HYPERTENSION = "ev_hypertension"
    /**
     * These keys reach all only through events, which is added to it.
     */
    const val EV_IRREGULAR = "ev_irregular_rhythm"
    const val EV_HIGH_HR = "ev_high_hr"
    const val EV_LOW_HR = "ev_low_hr"
    const val EV_LOW_CARDIO = "ev_low_cardio"

    const val BP_SYS = "bp_sys"
    const val BP_DIA = "bp_dia"
    const val GLUCOSE = "blood_glucose"
    const val BODY_TEMP = "body_temp"
    const val SAMSUNG_SLEEP = "samsung_sleep_score"
    const val SAMSUNG_ENERGY = "samsung_energy_score"
    const val APNEA_SIGN = "sleep_apnea_sign"
    /** Effort mesuré. */
    const val EFFORT = "effort"
    /** Effort estimé. */
    const val EFFORT_EST = "effort_est"

    // --- Ensembles dérivés ---
    /** Événements cardio. */
    val events: Set<String> = setOf(EV_HYPERTENSION, EV_IRREGULAR, EV_HIGH_HR, EV_LOW_HR, EV_LOW_CARDIO)

    /** Kinds cumulatifs. */
    val cumulative: Set<String> = setOf(DAYLIGHT, EXERCISE, STAND)

    /** Tous les kinds supplémentaires, événements compris. */
    val all: Set<String> = setOf(
        BREATHING, HR_RECOVERY, HRV_RMSSD,
        WALKING_HR, DAYLIGHT, EXERCISE, STAND,
        WALK_SPEED, WALK_STEADINESS, WALK_ASYMMETRY, NOISE, AFIB,
        EFFORT, EFFORT_EST, BP_SYS, BP_DIA, GLUCOSE, BODY_TEMP, APNEA_SIGN,
        SAMSUNG_ENERGY, SAMSUNG_SLEEP,
    ) + events
}
