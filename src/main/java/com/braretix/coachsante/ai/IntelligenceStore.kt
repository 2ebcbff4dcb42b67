package com.braretix.coachsante.ai

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Stockage persistant des réglages d'intelligence : un unique enregistrement JSON dans la
 * table kv. Les lectures sont tolérantes (défauts si valeur absente ou altérée).
 */
class IntelligenceStore(private val db: AppDatabase) {

    /** Ignore les clés inconnues à la lecture et écrit aussi les valeurs par défaut. */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Réglages de l'ensemble de l'app, mis à jour à chaque écriture. */
    fun observe(): Flow<IntelligenceSettings> = db.kv().observe(KEY).map(::decode)

    /**
     * Never throws on bad stored data. A missing row or unparsable JSON both yield default
     * settings.
     */
    suspend fun get(): IntelligenceSettings = decode(db.kv().get(KEY))

    /** Écriture du réglage en JSON. */
    suspend fun save(s: IntelligenceSettings) {
        // The whole settings object is stored as one JSON value under KEY. With encodeDefaults,
        // fields left at their default are written too.
        db.kv().put(KvEntity(KEY, json.encodeToString(IntelligenceSettings.serializer(), s)))
    }

    /**
     * Décodage du JSON en réglages. Retombe sur les défauts ([IntelligenceSettings()]) si la
     * valeur est absente ou altérée.
     */
    internal fun decode(s: String?): IntelligenceSettings =
        s?.let { runCatching { json.decodeFromString(IntelligenceSettings.serializer(), it) }.getOrNull() }
            ?: IntelligenceSettings()

    /**
     * Renaming this key hides previously saved settings, so reads return defaults.
     */
    companion object { const val KEY = "intelligence_settings" }
}
