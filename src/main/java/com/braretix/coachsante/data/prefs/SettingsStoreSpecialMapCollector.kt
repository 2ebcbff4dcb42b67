/*
 * Collects Preferences values, converts each with store.toSettings, and emits the resulting
 * AppSettings to the wrapped collector, one result per input.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreSpecialMapCollector(
    private val unsafeFlow: FlowCollector<AppSettings>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(
        value: Preferences,
    ) {
        val settings = store.toSettings(value)
        unsafeFlow.emit(settings)
    }
}
