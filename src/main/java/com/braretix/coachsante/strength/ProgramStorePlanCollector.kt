/*
 * Decodes each nullable stored string with the store's plan decoder and forwards the resulting
 * plan, possibly null, downstream.
 */
package com.braretix.coachsante.strength

import kotlinx.coroutines.flow.FlowCollector

class ProgramStorePlanCollector(
    private val downstream: FlowCollector<ProgramPlan?>,
    private val store: ProgramStore,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        downstream.emit(store.decodePlan(value))
    }
}
