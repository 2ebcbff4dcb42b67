/*
 * Decodes each emitted batch of stored session rows and forwards only the finished sessions
 * downstream.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.StrengthSessionEntity

class HistorySessionsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<WorkoutSession>>,
    private val repository: StrengthRepository,
) : kotlinx.coroutines.flow.FlowCollector<List<StrengthSessionEntity>> {
    override suspend fun emit(value: List<StrengthSessionEntity>) {
        // Rows whose decode yields null are dropped silently, and an empty batch still emits an
        // empty list.
        val decoded = value
            .mapNotNull { repository.decode(it.json) }
            .filter { it.status == SessionStatus.FINISHED }
        collector.emit(decoded)
    }
}
