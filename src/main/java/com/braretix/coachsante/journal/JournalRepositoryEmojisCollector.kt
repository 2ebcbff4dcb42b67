package com.braretix.coachsante.journal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Décode chaque valeur reçue via [JournalRepository.decodeEmojis] et émet la table obtenue.
 */
class JournalRepositoryEmojisCollector(
    private val collector: FlowCollector<Map<String, String>>,
    private val repository: JournalRepository,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null reaches decodeEmojis unchanged, and one table is emitted for each upstream value.
        collector.emit(repository.decodeEmojis(value))
    }
}
