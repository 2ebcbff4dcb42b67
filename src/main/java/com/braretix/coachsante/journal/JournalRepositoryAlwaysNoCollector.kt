package com.braretix.coachsante.journal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Mappe un texte brut (lignes séparées par `\n`) en ensemble de ses lignes non vides ;
 * un texte null donne un ensemble vide.
 */
class JournalRepositoryAlwaysNoCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Blank lines, such as the one after a trailing \n, are dropped and duplicates merge, so
        // "a\n\na\n" gives {"a"}.
        val ids = value
            ?.split('\n')
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()
        collector.emit(ids)
    }
}
