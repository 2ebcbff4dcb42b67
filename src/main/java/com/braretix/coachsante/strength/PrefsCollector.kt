/*
 * Turns each emitted JSON string into StrengthPrefs for the downstream collector.
 */
package com.braretix.coachsante.strength

class PrefsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<StrengthPrefs>,
    private val repository: StrengthRepository,
) : kotlinx.coroutines.flow.FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null string or a decode failure yields default StrengthPrefs, so every emission
        // forwards a value.
        val prefs = value
            ?.let { runCatching { repository.json.decodeFromString(StrengthPrefs.serializer(), it) }.getOrNull() }
            ?: StrengthPrefs()
        collector.emit(prefs)
    }
}
