/*
 * For each session list, emits the first session linked to workoutId, or null when none matches or
 * the list is empty.
 */
package com.braretix.coachsante.strength

class LinkedSessionCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<WorkoutSession?>,
    private val workoutId: String,
) : kotlinx.coroutines.flow.FlowCollector<List<WorkoutSession>> {
    override suspend fun emit(value: List<WorkoutSession>) {
        collector.emit(value.firstOrNull { it.linkedWorkout == workoutId })
    }
}
