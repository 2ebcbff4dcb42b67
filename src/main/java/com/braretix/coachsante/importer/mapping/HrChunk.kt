package com.braretix.coachsante.importer.mapping

import com.braretix.coachsante.importer.parser.DeviceInfo
import java.time.Instant
import java.time.ZoneOffset

/**
 * Un segment de FC contigu.
 *
 * [samples] doit être non vide : les accesseurs lisent la première et la
 * dernière mesure.
 */
data class HrChunk(
    val sourceName: String,
    val samples: List<HrSample>,
    val duplicatesDropped: Int,
) {
    /** Début de la première mesure. */
    val start: Instant get() = samples.first().time

    /** Fin exclusive : dernière mesure + 1 s. */
    val end: Instant get() = samples.last().time.plusSeconds(1)

    /**
     * Offsets are kept per end because they can differ within one chunk, so start and end each use
     * their own sample's offset.
     */
    val startOffset: ZoneOffset get() = samples.first().offset
    val endOffset: ZoneOffset get() = samples.last().offset

    /**
     * Bounds use min/max over every sample rather than first/last, so they hold even if ordinals
     * are not in list order. An empty list throws here.
     */
    val minOrdinal: Long get() = samples.minOf { it.ordinal }
    val maxOrdinal: Long get() = samples.maxOf { it.ordinal }

    /**
     * Couples `timeEpochSecond=bpm` dans l'ordre de [samples],
     * joints par des `;`.
     */
    fun idValue(): String = samples.joinToString(";") { "${it.time.epochSecond}=${it.bpm}" }

    /** Appareil du premier échantillon du chunk. */
    val device: DeviceInfo? get() = samples.first().device
}
