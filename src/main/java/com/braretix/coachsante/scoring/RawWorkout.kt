package com.braretix.coachsante.scoring

import kotlinx.serialization.Serializable

/**
 * Une activité minimale normalisée : durée (start/end), type brut, catégorie, et calories ou
 * distance quand elles sont connues.
 *
 * [lastModified] — date de modification de l'activité, distincte de [end] (fin de l'effort
 * lui-même) ; vaut [end] par défaut.
 */
@Serializable
data class RawWorkout(
    val id: String,
    val origin: String,
    val start: Long,
    val end: Long,
    val typeLabel: String,
    val category: WorkoutCategory,
    val lastModified: Long = end,
    val kcal: Double? = null,
    val distanceM: Double? = null,
)
