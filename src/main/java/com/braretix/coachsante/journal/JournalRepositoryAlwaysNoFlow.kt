package com.braretix.coachsante.journal

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mappe un texte brut (lignes séparées par `\n`) en ensemble de ses lignes non vides.
 */
class JournalRepositoryAlwaysNoFlow(
    private val upstream: Flow<String?>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each upstream value, null included, produces exactly one set downstream.
        upstream.collect(JournalRepositoryAlwaysNoCollector(collector))
    }
}
