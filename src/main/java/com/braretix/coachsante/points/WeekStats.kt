package com.braretix.coachsante.points

import java.time.LocalDate

/** Moyennes de la semaine commençant au lundi `monday`. */
data class WeekStats(
    val monday: LocalDate,
    val days: Int,
    val recovery: Double?,
    val sleepScore: Double?,
    val effort: Double?,
    val sessions: Int,
)
