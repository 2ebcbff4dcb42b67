package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/** Une routine de séance destinée à la montre. */
@Serializable data class WatchRoutine(
        val id: String,
        val name: String,
        val cardio: Boolean,
        val line: String,
        val program: List<String> = emptyList(),
        val today: Boolean = false,
)
