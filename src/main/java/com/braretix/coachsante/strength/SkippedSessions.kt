package com.braretix.coachsante.strength

import com.braretix.coachsante.data.db.AppDatabase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.time.LocalDate

/**
 * Séances prévues annulées pour un jour. Clé KV « strength.skipped » → liste de clés
 * [key] (routine + date), chargée au lancement et exposée dans [current].
 */
object SkippedSessions {

    const val KEY = "strength.skipped"

    private val _current = MutableStateFlow<Set<String>>(emptySet())
    val current: StateFlow<Set<String>> = _current

    /** Clé d'une séance [routineId] annulée le [date]. */
    fun key(routineId: String, date: LocalDate): String = "$routineId@$date"

    /** Charge les annulations enregistrées ; nul/illisible → aucune. */
    suspend fun load(db: AppDatabase) {
        _current.value = db.kv().get(KEY)
            ?.let { runCatching { Json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull() }
            ?.toSet() ?: emptySet()
    }
}
