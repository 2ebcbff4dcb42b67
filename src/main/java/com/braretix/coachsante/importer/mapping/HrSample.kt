package com.braretix.coachsante.importer.mapping

import com.braretix.coachsante.importer.parser.DeviceInfo
import java.time.Instant
import java.time.ZoneOffset

/**
 * Une mesure cardiaque.
 *
 * [ordinal] = rang de cette mesure, utilisé pour les bornes du chunk.
 */
data class HrSample(
    val time: Instant,
    val offset: ZoneOffset,
    val bpm: Long,
    val ordinal: Long,
    val device: DeviceInfo?,
)
