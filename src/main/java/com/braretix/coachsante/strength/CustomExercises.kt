/*
 * Keeps user-added exercises as one JSON list stored under a single key in the kv table, and
 * copies each decoded list into the library's custom field. Each save or delete reads the stored
 * list, rewrites it in full, then updates the library.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.ui.components.MuscleGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stockage local des exercices ajoutés par l'utilisateur. Sérialisés en JSON dans la table
 * générique `kv` ; indexés dans [ExerciseLibrary].
 */
class CustomExercises(
    private val db: AppDatabase,
    private val library: ExerciseLibrary,
) {
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
     * default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(LibraryExercise.serializer())

    /**
     * Every emitted value is decoded and also written to library.custom, so collecting this flow
     * keeps the library in step with the table.
     */
    fun observe(): Flow<List<LibraryExercise>> =
        db.kv().observe(KEY).map { decode(it).also { list -> library.custom = list } }

    suspend fun load() {
        library.custom = decode(db.kv().get(KEY))
    }

    suspend fun save(ex: LibraryExercise) {
        // Removing any entry with the same id before appending makes this an upsert: saving id "a"
        // twice leaves one entry.
        val current = decode(db.kv().get(KEY)).filter { it.id != ex.id } + ex
        // The stored list is sorted by normalized name, but library.custom receives the unsorted
        // list.
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, current.sortedBy { ExerciseLibrary.normalize(it.name) })))
        library.custom = current
    }

    suspend fun delete(id: String) {
        // Deleting an id that is not present rewrites the same list.
        val current = decode(db.kv().get(KEY)).filter { it.id != id }
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, current)))
        library.custom = current
    }

    private fun decode(s: String?): List<LibraryExercise> =
        if (s == null) emptyList() else runCatching { json.decodeFromString(ser, s) }.getOrDefault(emptyList())

    companion object {
        const val KEY = "custom_exercises"

        /** Nom anglais brut du muscle correspondant à un groupe. */
        fun raw(g: MuscleGroup): String = when (g) {
            MuscleGroup.CHEST -> "chest"
            MuscleGroup.SHOULDERS -> "shoulders"
            MuscleGroup.BICEPS -> "biceps"
            MuscleGroup.TRICEPS -> "triceps"
            MuscleGroup.FOREARMS -> "forearms"
            MuscleGroup.ABS -> "abdominals"
            MuscleGroup.BACK -> "upper back"
            MuscleGroup.TRAPS -> "trapezius"
            MuscleGroup.LOWER_BACK -> "lower back"
            MuscleGroup.GLUTES -> "glutes"
            MuscleGroup.QUADS -> "quadriceps"
            MuscleGroup.HAMSTRINGS -> "hamstrings"
            MuscleGroup.CALVES -> "calves"
        }
    }
}
