package com.braretix.coachsante.points

import com.braretix.coachsante.data.HealthState
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Contexte d'évaluation des déclencheurs : l'état, la conf, l'heure, le fuseau,
 * et le point déjà stocké pour une source.
 */
class TriggerContext(
    val state: HealthState,
    val config: PointsConfig,
    val now: Long,
    val zone: ZoneId,
    /** true si l'app vient d'être ouverte. */
    val appOpened: Boolean,
    /** Versions détaillées détenues en local par sourceKey. */
    val workoutDetails: Map<String, Long> = emptyMap(),
    val strengthDays: Set<LocalDate> = emptySet(),
    val existing: (String) -> ExistingPoint?,
) {
    /**
     * Recomputed from now on each read; the date follows the zone, so the same instant can fall on
     * a different day elsewhere.
     */
    val today: LocalDate get() = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
}
