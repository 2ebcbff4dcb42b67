/*
 * Adapts the SettingsStore.API_KEY_ENC entry of the settings DataStore to BlobSlot, so callers can
 * stream, read or replace the encrypted key without touching preferences directly.
 */
package com.braretix.coachsante.data.prefs

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Adaptateur : la clé API chiffrée, stockée dans le DataStore des réglages. */
class ApiKeySlot(private val store: SettingsStore) : BlobSlot {
    override val value: Flow<String?> =
        store.ds.data.map { it[SettingsStore.API_KEY_ENC] }

    override suspend fun read(): String? = value.first()

    override suspend fun write(value: String?) {
        // Null removes the entry, so later emissions of value are null.
        store.ds.edit { if (value == null) it.remove(SettingsStore.API_KEY_ENC) else it[SettingsStore.API_KEY_ENC] = value }
    }
}
