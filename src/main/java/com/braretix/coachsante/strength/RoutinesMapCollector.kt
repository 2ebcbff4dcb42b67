/*
 * Decodes each emitted list of routine rows with the repository's Json and forwards the decoded
 * routines downstream, one list per input list.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.RoutineEntity
import kotlinx.coroutines.flow.FlowCollector

class RoutinesMapCollector(
    private val downstream: FlowCollector<List<Routine>>,
    private val repository: StrengthRepository,
) : FlowCollector<List<RoutineEntity>> {
    override suspend fun emit(value: List<RoutineEntity>) {
        val routines = buildList {
            for (entity in value) {
                // A row whose JSON fails to decode is skipped instead of failing the whole list.
                runCatching {
                    repository.json.decodeFromString(Routine.serializer(), entity.json)
                }.getOrNull()?.let { add(it) }
            }
        }
        downstream.emit(routines)
    }
}
