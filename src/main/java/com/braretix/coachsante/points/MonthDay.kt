package com.braretix.coachsante.points

/** Une journée d'agrégats pour le résumé mensuel. */
data class MonthDay(
    val hrv: Double? = null,
    val restingHr: Double? = null,
    val sleepScore: Int? = null,
    val sleepMin: Int? = null,
    val recovery: Int? = null,
    val effort: Int? = null,
    val regularity: Double? = null,
    val sessions: Int = 0,
    val trainingMin: Int = 0,
    val trimp: Double = 0.0,
    val strengthVolumeKg: Double = 0.0,
)
