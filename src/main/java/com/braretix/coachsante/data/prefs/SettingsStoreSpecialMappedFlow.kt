package com.braretix.coachsante.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flux mappé du magasin de réglages vers `AppSettings`. */
class SettingsStoreMappedFlow(
    private val upstream: Flow<String?>,
    private val store: SettingsStore,
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        upstream.collect { json ->
            val settings = if (json.isNullOrBlank()) {
                AppSettings()
            } else {
                // Any parse failure gives defaults instead of ending the flow with an exception
                // for collectors.
                try {
                    store.gson.fromJson(json, AppSettings::class.java)
                } catch (e: Exception) {
                    AppSettings() // Échec de la désérialisation : on retombe sur les défauts.
                }
            }
            // Gson returns null when the stored text is the JSON literal null, so this fallback
            // still guarantees a non-null emission.
            collector.emit(settings ?: AppSettings())
        }
    }
}
