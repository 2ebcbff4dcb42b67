package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Override d'exercices pour UNE occurrence de créneau (jour), identifiée par
 * (routineId, date).
 *
 * Les exercices y sont embarqués complets (copie indépendante de la routine).
 */
@Serializable
data class DayOverride(
    val routineId: String,
    /** Date du jour concerné. */
    val date: String,
    val exercises: List<RoutineExercise>,
    /** Note libre (optionnelle). */
    val note: String = "",
    val createdAt: Long = 0,
)
