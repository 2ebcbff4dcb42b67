package com.braretix.coachsante.strength

import java.time.LocalDate
import kotlinx.serialization.Serializable

/**
 * Une période d'utilisation d'un programme.
 *  - `from`  : date ISO (incluse).
 *  - `to`    : date ISO (incluse) ou null si la période reste ouverte.
 */
@Serializable
data class ProgramUse(
    val programId: String,
    val from: String,        // yyyy-MM-dd
    val to: String? = null,  // yyyy-MM-dd, null = période ouverte
) {
    /**
     * Throws DateTimeParseException unless yyyy-MM-dd; covers turns that into false.
     */
    fun fromDate(): LocalDate = LocalDate.parse(from)
    fun toDate(): LocalDate? = to?.let { LocalDate.parse(it) }
    /** true si la date `d` tombe dans cette période (bornes incluses) ; false si une date est illisible. */
    fun covers(d: LocalDate): Boolean = runCatching {
        // A null `to` skips the upper bound, so an open period covers every day from `from` on.
        !d.isBefore(fromDate()) && !(toDate()?.let { d.isAfter(it) } ?: false)
    }.getOrDefault(false)
}
