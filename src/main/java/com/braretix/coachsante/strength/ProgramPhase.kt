package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Phase nommée d'un programme, de la semaine `fromWeek` à la semaine `toWeek`.
 */
@Serializable
data class ProgramPhase(
    val fromWeek: Int,
    val toWeek: Int,
    val name: String,
    val focus: String = "",
)
