/*
 * Serializable sleep record with start, end and stages; lastModified falls back to end when
 * omitted.
 */
package com.braretix.coachsante.scoring

import kotlinx.serialization.Serializable

@Serializable
data class RawSleep(
    val id: String,
    val origin: String,
    val start: Long,
    val end: Long,
    val stages: List<Stage> = emptyList(),
    val lastModified: Long = end,
)
