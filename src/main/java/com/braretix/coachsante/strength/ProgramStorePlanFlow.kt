/*
 * Turns a flow of nullable stored strings into a flow of decoded plans, and each collect call
 * collects the source anew.
 */
package com.braretix.coachsante.strength

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProgramStorePlanFlow(
    private val source: Flow<String?>,
    private val store: ProgramStore,
) : Flow<ProgramPlan?> {
    override suspend fun collect(collector: FlowCollector<ProgramPlan?>) {
        source.collect(
            ProgramStorePlanCollector(collector, store),
        )
    }
}
