package com.braretix.coachsante.journal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Expose les émojis décodés via [JournalRepository.decodeEmojis] à partir du texte amont.
 */
class JournalRepositoryEmojisFlow(
    private val upstream: Flow<String?>,
    private val repository: JournalRepository,
) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        // Each collection gets its own wrapper, so separate collections share only the upstream
        // flow and repository.
        upstream.collect(JournalRepositoryEmojisCollector(collector, repository))
    }
}
