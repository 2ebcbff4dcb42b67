/*
 * Adapts a flow of nullable JSON strings into StrengthPrefs, decoding each emission through
 * PrefsCollector with defaults for missing or invalid data.
 */
package com.braretix.coachsante.strength

import kotlinx.coroutines.flow.Flow

class PrefsFlow(
    private val upstream: Flow<String?>,
    private val repository: StrengthRepository,
) : Flow<StrengthPrefs> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<StrengthPrefs>) {
        upstream.collect(PrefsCollector(collector, repository))
    }
}
