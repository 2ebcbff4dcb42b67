/*
 * Wraps a flow of stored session rows so that each collection decodes them through
 * HistorySessionsCollector, giving one list of finished workout sessions per upstream emission.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.StrengthSessionEntity
import kotlinx.coroutines.flow.Flow

class HistorySessionsFlow(
    private val upstream: Flow<List<StrengthSessionEntity>>,
    private val repository: StrengthRepository,
) : Flow<List<WorkoutSession>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<WorkoutSession>>) {
        upstream.collect(HistorySessionsCollector(collector, repository))
    }
}
