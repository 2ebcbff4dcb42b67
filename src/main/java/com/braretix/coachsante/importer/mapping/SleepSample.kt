/*
 * Holds one raw sleep record: its time span with UTC offsets, its category value string and its
 * ordinal.
 */
package com.braretix.coachsante.importer.mapping

import java.time.Instant
import java.time.ZoneOffset

data class SleepSample(
    val start: Instant,
    val end: Instant,
    val startOffset: ZoneOffset,
    val endOffset: ZoneOffset,
    val value: String,
    val ordinal: Long,
)
