package com.braretix.coachsante.points

import kotlinx.serialization.Serializable

/** Réglages des points ; chaque champ absent à la lecture reprend sa valeur
 *  par défaut. */
@Serializable
data class PointsConfig(
    val sleepEnabled: Boolean = true,

    val workoutEnabled: Boolean = true,
    val workoutMinMinutes: Int = 15,

    val slots: List<Slot> = listOf(Slot(setOf(1, 2, 3, 4, 5), 750)),

    val weeklyEnabled: Boolean = true,
    val weeklyDay: Int = 7,
    val weeklyMinute: Int = 1200,

    val monthlyEnabled: Boolean = true,
    val monthlyDay: Int = 1,
    val monthlyMinute: Int = 540,

    val staleMode: StaleMode = StaleMode.ASK,

    val monthlyCapUsd: Double? = null,

    val followUps: List<FollowUp> = emptyList(),

    val hiddenBuiltins: Set<String> = emptySet(),
)
