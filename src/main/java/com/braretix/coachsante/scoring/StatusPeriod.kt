package com.braretix.coachsante.scoring

import kotlinx.serialization.Serializable

/**
 * Période [start, end[ pendant laquelle une ère de santé s'applique. Une période ouverte (en cours)
 * n'a pas d'[end]. Elle peut porter une [area] de blessure et une [note] libre optionnelle.
 */
@Serializable
data class StatusPeriod(
    val kind: StatusKind,
    val start: Long,
    val end: Long? = null,
    val area: InjuryArea? = null,
    val note: String? = null,
) {
    fun covers(t: Long) = t >= start && (end == null || t < end)
    /**
     * Half-open ranges: a period ending exactly at from does not overlap, and an open period
     * overlaps everything after its start.
     */
    fun overlaps(from: Long, to: Long) = start < to && (end == null || end > from)
}
