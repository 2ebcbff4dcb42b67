package com.braretix.coachsante.data.healthconnect

import java.time.Instant

/**
 * Étendue d'une série de mesures : début, fin et nombre d'échantillons.
 */
data class MeasureSpan(
    val start: Instant,
    val end: Instant,
    /** Nombre d'échantillons sous-jacents. */
    val sampleCount: Int,
    /** Instants des échantillons élémentaires ; vide par défaut. */
    val sampleTimes: List<Instant> = emptyList(),
)
