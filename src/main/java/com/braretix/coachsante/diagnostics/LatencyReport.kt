package com.braretix.coachsante.diagnostics

/**
 * Rapport d'une session de diagnostic de latence : délais par type, types jamais reçus,
 * rythme de la FC nocturne et mode de signal recommandé pour le réveil.
 */
data class LatencyReport(
    val durationMs: Long,
    val byType: List<TypeLatency>,
    val neverReceived: List<String>,
    val nightHeartRate: NightHeartRate,
    val recommendation: AlarmSignalMode,
    val recommendationReason: String,
)
