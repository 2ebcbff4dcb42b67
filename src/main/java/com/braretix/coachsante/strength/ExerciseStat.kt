package com.braretix.coachsante.strength

/**
 * Statistiques agrégées d'un exercice.
 *
 * Chaque champ est un dérivé pur de [ExerciseStats.compute]. Les champs optionnels (kg) sont
 * `null` quand aucune charge positive n'a été saisie (bodyweight sans charge).
 *
 * Le volume [volumeKg] vaut `0.0` quand toutes les séries sont bodyweight.
 */
data class ExerciseStat(
    val exerciseId: String,
    val name: String,
    val sessions: Int,
    val sets: Int,
    val reps: Int,
    val volumeKg: Double,
    val bestKg: Double?,
    val bestOneRm: Double?,
    val lastKg: Double?,
    val lastReps: Int?,
    val lastSeconds: Int?,
    val firstAt: Long,
    val lastAt: Long,
    val firstKg: Double?,
    val timed: Boolean,
    val bestSeconds: Int?,
) {
    /** « + X kg depuis le début » — `null` si une seule séance ou si le poids initial ou final est inconnu. */
    val progressKg: Double? get() =
        if (lastKg != null && firstKg != null && sessions >= 2) lastKg - firstKg else null
}
