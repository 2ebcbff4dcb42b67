package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

/**
 * Enveloppe du catalogue JSON d'exercices.
 */
@Serializable
internal data class ExdsCatalog(
    val version: Int,
    val exercises: List<LibraryExercise>,
    val links: Map<String, String> = emptyMap(),
    val similar: Map<String, String> = emptyMap(),
)
