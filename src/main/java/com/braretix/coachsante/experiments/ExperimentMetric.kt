/*
 * Lists the metrics an experiment can be judged on, each with a display label and unit, whether a
 * rise counts as better, display decimals and a floor value named minSd.
 */
package com.braretix.coachsante.experiments

/** Métrique suivie pour évaluer l'effet d'une expérience. */
enum class ExperimentMetric(
    val label: String,
    val unit: String,
    val higherIsBetter: Boolean,
    val decimals: Int,
    val minSd: Double
) {
    HRV("VFC", "ms", true, 0, 1.0),
    RESTING_HR("FC au repos", "bpm", false, 1, 0.5),
    SLEEP_SCORE("Score de sommeil", "", true, 0, 1.0),
    SLEEP_DURATION("Durée de sommeil", "min", true, 0, 5.0),
    RECOVERY("Récupération", "", true, 0, 1.0),
    LATENCY("Endormissement", "min", false, 0, 1.0),
    REGULARITY("Régularité", "", true, 0, 1.0)
}
