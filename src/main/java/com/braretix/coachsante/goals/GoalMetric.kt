/*
 * Maps each daily measure to a storage key, French label and unit, plus a function that reads it
 * from a GoalDay as a nullable Double. weeklySum marks the four measures cumulated over a week. of
 * resolves a stored key back to its entry.
 */
package com.braretix.coachsante.goals

enum class GoalMetric(
    val key: String,
    val label: String,
    val unit: String,
    /** true = valeur cumulée sur la semaine. */
    val weeklySum: Boolean,
    val value: (GoalDay) -> Double?,
) {
    SLEEP_MIN("sommeil_minutes", "Sommeil (durée endormi)", "min", false, { it.sleepMin?.toDouble() }),
    SLEEP_SCORE("score_sommeil", "Score de sommeil", "", false, { it.sleepScore?.toDouble() }),
    RECOVERY("recuperation", "Récupération", "%", false, { it.recovery?.toDouble() }),
    EFFORT("effort", "Effort", "", false, { it.effort?.toDouble() }),
    STEPS("pas", "Pas", "pas", false, { it.steps?.toDouble() }),
    HRV("vfc", "VFC", "ms", false, { it.hrv }),
    RESTING_HR("fc_repos", "FC au repos", "bpm", false, { it.restingHr }),
    /**
     * The onset is passed through GoalEval.evening, so these values follow the unit text's
     * convention that times after midnight exceed 1440.
     */
    BEDTIME("heure_endormissement", "Heure d'endormissement", "min depuis minuit (24:30 = 1470)", false,
        { d -> d.onsetMin?.let { GoalEval.evening(it).toDouble() } }),
    WAKE("heure_reveil", "Heure de réveil", "min depuis minuit", false, { it.wakeMin?.toDouble() }),
    ZONE2("zone2_minutes", "Minutes en zone 2", "min", true, { it.zone2Min }),
    CARDIO("cardio_minutes", "Minutes de cardio", "min", true, { it.cardioMin?.toDouble() }),
    STRENGTH("force_minutes", "Minutes de musculation", "min", true, { it.strengthMin?.toDouble() }),
    /**
     * workouts is read without a safe call, so this extractor returns a number for every day.
     */
    WORKOUTS("seances", "Séances (10 min et plus)", "séances", true, { it.workouts.toDouble() });

    companion object {
        /**
         * Returns null for an unknown key; the first matching entry is used.
         */
        fun of(key: String): GoalMetric? = entries.firstOrNull { it.key == key }
    }
}
