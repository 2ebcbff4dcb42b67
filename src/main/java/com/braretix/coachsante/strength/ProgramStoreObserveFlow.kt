/*
 * Turns a flow of nullable stored strings into a flow of decoded program lists, and each collect
 * call collects the source anew.
 */
package com.braretix.coachsante.strength

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProgramStoreObserveFlow(
    private val source: Flow<String?>,
    private val store: ProgramStore,
) : Flow<List<SportProgram>> {
    override suspend fun collect(collector: FlowCollector<List<SportProgram>>) {
        source.collect(
            ProgramStoreObserveCollector(collector, store),
        )
    }
}
