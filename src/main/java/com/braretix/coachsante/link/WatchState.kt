/*
 * Describes one serializable snapshot of state, grouping lists, nested sections and optional parts
 * into a single value.
 */
package com.braretix.coachsante.link

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates omitted keys, and absent nullable sections
 * stay null.
 */
@Serializable
data class WatchState(
    val updatedAt: Long = 0,
    val scores: List<WatchScore> = emptyList(),
    val health: WatchHealth = WatchHealth(""),
    val routines: List<WatchRoutine> = emptyList(),
    val session: WatchSession? = null,
    val alarm: WatchAlarm = WatchAlarm(),
    val night: Boolean = false,
    val bedtime: String? = null,
    val summary: WatchSummary? = null,
    val music: WatchMusic? = null,
    val refreshAt: Long = 0,
    val persona: String = "FRIEND",
)
