/*
 * Wraps a flow of routine rows so that each collection runs the source through a
 * RoutinesMapCollector, yielding one decoded routine list per emitted row list.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.RoutineEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RoutinesMapFlow(
    private val source: Flow<List<RoutineEntity>>,
    private val repository: StrengthRepository,
) : Flow<List<Routine>> {
    override suspend fun collect(collector: FlowCollector<List<Routine>>) {
        source.collect(RoutinesMapCollector(collector, repository))
    }
}
