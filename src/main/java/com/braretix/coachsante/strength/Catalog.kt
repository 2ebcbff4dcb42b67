/*
 * Declares a serializable catalog that pairs a version number with library exercises.
 */
package com.braretix.coachsante.strength

import kotlinx.serialization.Serializable

@Serializable internal data class Catalog(val version: Int, val exercises: List<LibraryExercise>)
