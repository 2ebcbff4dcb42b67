package com.braretix.coachsante.bio

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Persiste les bilans sanguins en UN document JSON, stocké dans la table kv sous la clé [KEY].
 */
class BloodStore(private val db: AppDatabase) {

    private val json = Json {
        // Stored fields unknown to BloodTest are skipped instead of failing the whole decode.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val ser = ListSerializer(BloodTest.serializer())

    /**
     * A missing or unparseable document reads as an empty list. Results are sorted by date, so the
     * last entry is the most recent.
     */
    private fun decode(s: String?): List<BloodTest> =
        (s?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList())
            .sortedBy { it.date }

    fun observe(): Flow<List<BloodTest>> =
        db.kv().observe(KEY).map { decode(it) }

    suspend fun all(): List<BloodTest> = decode(db.kv().get(KEY))

    suspend fun save(t: BloodTest) {
        // A test with the same id is replaced. The whole document is rewritten, so if it failed to
        // parse, only t remains afterwards.
        val next = all().filter { it.id != t.id } + t
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, next)))
    }

    suspend fun delete(id: String) {
        val next = all().filter { it.id != id }
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, next)))
    }

    companion object {
        const val KEY = "blood_tests"

        /**
         * Dernière valeur connue de chaque marqueur, parmi tous les bilans. On reprend la dernière
         * mesure *du marqueur*, pas forcément du dernier bilan (un bilan peut ne pas doser un
         * marqueur donné).
         */
        fun latest(tests: List<BloodTest>): Map<BloodMarker, Pair<LocalDate, Double>> =
            BloodMarker.entries.mapNotNull { marker ->
                tests.lastOrNull { it.value(marker) != null }
                    ?.let { marker to (it.localDate to it.value(marker)!!) }
            }.toMap()
    }
}
