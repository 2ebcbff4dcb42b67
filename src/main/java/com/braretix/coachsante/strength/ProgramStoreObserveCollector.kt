/*
 * Receives each stored string, possibly null, decodes it through the store and forwards the
 * resulting program list downstream.
 */
package com.braretix.coachsante.strength

import kotlinx.coroutines.flow.FlowCollector

class ProgramStoreObserveCollector(
    private val downstream: FlowCollector<List<SportProgram>>,
    private val store: ProgramStore,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        downstream.emit(store.decode(value))
    }
}
