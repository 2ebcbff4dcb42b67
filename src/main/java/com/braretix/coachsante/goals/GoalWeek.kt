package com.braretix.coachsante.goals

import java.time.LocalDate

/** Bilan d'une semaine pour un objectif. */
data class GoalWeek(
    val monday: LocalDate,
    val done: Int,
    val total: Int,
    val rate: Double?,
    val ok: Boolean?,
    val current: Boolean,
    val value: Double? = null,
)
