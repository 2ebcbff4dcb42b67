/*
 * Narrows a flow of session lists to the session linked to workoutId through
 * LinkedSessionCollector, emitting null whenever none matches.
 */
package com.braretix.coachsante.strength

import kotlinx.coroutines.flow.Flow

class LinkedSessionFlow(
    private val upstream: Flow<List<WorkoutSession>>,
    private val workoutId: String,
) : Flow<WorkoutSession?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<WorkoutSession?>) {
        upstream.collect(LinkedSessionCollector(collector, workoutId))
    }
}
