/*
 * Keeps all exercises' settings in one stored row, so every read decodes the whole map and every
 * write rewrites it. The flow and one-shot reads share decode, and put reads the current map,
 * changes one entry and writes it back.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Réglages des machines/appareils, gardés dans la table générique `kv` sous la clé
 * [KEY] à la forme **JSON** (Map<id-exercice, ExerciseSettings>).
 */
object ExerciseSettingsStore {
    const val KEY = "exercise_settings_v1"
    /**
     * Rows carrying fields that ExerciseSettings lacks still decode, and fields left at their
     * defaults are still written out.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = MapSerializer(String.serializer(), ExerciseSettings.serializer())

    /** Suggestions de libellés, non contraignantes. */
    val SUGGESTED = listOf(
        "Siège", "Dossier", "Poignées", "Hauteur de poulie", "Appui des jambes",
        "Butée", "Amplitude", "Banc (inclinaison)", "Prise", "Écartement",
    )

    /**
     * A missing row or any parse failure yields an empty map, so unreadable data acts as no
     * settings and is replaced by the next put.
     */
    private fun decode(s: String?): Map<String, ExerciseSettings> =
        if (s == null) emptyMap() else runCatching { json.decodeFromString(ser, s) }.getOrNull() ?: emptyMap()

    fun observeAll(db: AppDatabase): Flow<Map<String, ExerciseSettings>> =
        db.kv().observe(KEY).map { decode(it) }

    suspend fun all(db: AppDatabase): Map<String, ExerciseSettings> = decode(db.kv().get(KEY))

    /**
     * An unknown id gets a default ExerciseSettings().
     */
    suspend fun get(db: AppDatabase, exerciseId: String): ExerciseSettings =
        all(db)[exerciseId] ?: ExerciseSettings()

    /** Écrit (ou efface si vide) les réglages d'un exercice. */
    suspend fun put(db: AppDatabase, exerciseId: String, s: ExerciseSettings) {
        // Pairs with a blank label or value are dropped and the rest trimmed, e.g. (" Siège ",
        // "3") becomes ("Siège", "3").
        val clean = s.copy(
            settings = s.settings.filter { it.label.isNotBlank() && it.value.isNotBlank() }
                .map { MachineSetting(it.label.trim(), it.value.trim()) },
            note = s.note.trim(),
        )
        val map = all(db).toMutableMap()
        // Removing an emptied entry makes get fall back to the default.
        if (clean.isEmpty) map.remove(exerciseId) else map[exerciseId] = clean
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, map)))
    }
}
