package com.braretix.coachsante.importer.mapping

import java.time.Instant
import java.time.ZoneOffset

/** Une nuit de sommeil fusionnée, avec ses stages et sa source d'origine. */
data class SleepNight(
    val sourceName: String,
    val start: Instant,
    val end: Instant,
    val startOffset: ZoneOffset,
    val endOffset: ZoneOffset,
    val stages: List<SleepStage>,        // phases connues (deep/rem/core/awake)
    val sampleCount: Int,
    val minOrdinal: Long,
    val maxOrdinal: Long,
) {
    /**
     * Intervals are half-open, so nights that only touch do not overlap: 22:00–06:00 and
     * 06:00–07:00 give false.
     */
    fun overlaps(other: SleepNight): Boolean = start < other.end && other.start < end

    /** Payload stable pour la canonicalisation / l'id déterministe. */
    fun idValue(): String =
        if (stages.isEmpty()) "inbed"
        else stages.joinToString(";") { "${it.start.epochSecond}-${it.end.epochSecond}:${it.type}" }
}
