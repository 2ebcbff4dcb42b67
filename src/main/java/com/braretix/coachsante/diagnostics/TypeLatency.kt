package com.braretix.coachsante.diagnostics

/**
 * Latences d'ingestion et de détection, par type de donnée.
 */
data class TypeLatency(
    val type: String, val records: Int, val updates: Int,
    val medianIngestMs: Long, val maxIngestMs: Long,
    val medianDetectMs: Long, val maxDetectMs: Long,
    val origins: Set<String>,
)
