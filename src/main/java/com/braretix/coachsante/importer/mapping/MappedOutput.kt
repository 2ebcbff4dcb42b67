package com.braretix.coachsante.importer.mapping

import androidx.health.connect.client.records.Record
import java.time.Instant

/**
 * Un enregistrement prêt pour Health Connect, avec son [key], ses ordinaux
 * [minOrdinal]/[maxOrdinal], ses instants [start]/[end] et sa [description].
 */
data class MappedOutput(
    val dataType: DataType,
    val record: Record,
    val key: String,
    val minOrdinal: Long,
    val maxOrdinal: Long,
    val start: Instant,
    val end: Instant,
    val description: String,
)
