package com.braretix.coachsante.points

/** Vue "moyenne / somme" prête à l'affichage — `null` quand rien n'est mesuré. */
data class MonthStats(
    val days: Int,
    val hrv: Double?,
    val restingHr: Double?,
    val sleepScore: Double?,
    val sleepMin: Double?,
    val recovery: Double?,
    val effort: Double?,
    val regularity: Double?,
    val sessions: Int,
    val trainingMin: Int,
    val trimp: Double,
    val strengthVolumeKg: Double,
)
