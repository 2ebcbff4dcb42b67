/*
 * Keeps all experiments as one JSON list under a single key of the database's key-value table.
 * Every change reads the whole list through all(), edits it in memory and writes the full list
 * back. observe() re-decodes the list each time the stored value is emitted.
 */
package com.braretix.coachsante.experiments

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ExperimentStore(private val db: AppDatabase) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(Experiment.serializer())

    companion object { const val KEY = "experiments_v1" }

    /**
     * A missing key or unparsable JSON returns an empty list instead of throwing.
     */
    internal fun decode(s: String?): List<Experiment> =
        if (s == null) emptyList() else runCatching { json.decodeFromString(ser, s) }.getOrDefault(emptyList())

    fun observe(): Flow<List<Experiment>> = db.kv().observe(KEY).map { decode(it) }
    suspend fun all(): List<Experiment> = decode(db.kv().get(KEY))
    suspend fun get(id: String): Experiment? = all().firstOrNull { it.id == id }
    private suspend fun write(l: List<Experiment>) {
        db.kv().put(KvEntity(KEY, json.encodeToString(ser, l)))
    }

    suspend fun save(e: Experiment) {
        val l = all()
        // Replaces the entry with the same id in place, keeping order; otherwise appends.
        write(if (l.any { it.id == e.id }) l.map { if (it.id == e.id) e else it } else l + e)
    }
    suspend fun delete(id: String) = write(all().filterNot { it.id == id })

    suspend fun setDone(id: String, day: LocalDate, done: Boolean?) {
        val e = get(id) ?: return
        val k = day.toString()
        // Keys are ISO dates from LocalDate.toString; null removes that day's mark.
        val next = if (done == null) e.adherence - k else e.adherence + (k to done)
        save(e.copy(adherence = next))
    }
    suspend fun stop(id: String, today: LocalDate) {
        val e = get(id) ?: return
        // Records yesterday as the last day, but never earlier than the start; an experiment
        // started today stops on its start date.
        save(e.copy(stoppedOn = maxOf(e.startDate, today.minusDays(1)).toString()))
    }
    /** Démarre une expérience (ne chevauche pas : les actives sont arrêtées). */
    suspend fun start(templateKey: String, title: String, description: String, days: Int, trackAdherence: Boolean, today: LocalDate): Experiment {
        // Experiments active today are stopped before the new one is saved, so they do not
        // overlap.
        all().filter { it.isActive(today) }.forEach { stop(it.id, today) }
        val e = Experiment(
            id = "exp_${System.currentTimeMillis()}",
            templateKey = templateKey, title = title.trim(), description = description.trim(),
            days = days, start = today.toString(), createdAt = System.currentTimeMillis(),
            trackAdherence = trackAdherence,
        )
        save(e)
        return e
    }
}
