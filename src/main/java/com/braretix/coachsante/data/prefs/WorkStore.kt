/*
 * Stores four datasets (a profile, weekly records, overtime entries and coach logs), each as one
 * JSON string under its own key in the key-value DAO. Each dataset has a Flow that re-decodes on
 * every emitted value, a one-shot suspend reader, and writers that load the whole list, update it
 * and store it back. A missing key or JSON that fails to decode yields a default profile or an
 * empty list instead of an error.
 */
package com.braretix.coachsante.data.prefs

import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stockage brut des données professionnelles (profil, semaines,
 * heures sup, historique du coach), sérialisées en JSON via [KvDao].
 *
 * Toutes les clés portent le préfixe `work.`.
 */
class WorkStore(private val kv: KvDao) {

    companion object {
        const val PROFILE = "work.profile"
        const val WEEKS = "work.weeks"
        const val OVERTIME = "work.overtime"
        const val LOGS = "work.logs"
    }

    /**
     * ignoreUnknownKeys lets stored JSON that has extra fields still decode. encodeDefaults writes
     * default-valued fields out as well.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val weeksSer = ListSerializer(WorkWeek.serializer())
    private val otSer = ListSerializer(Overtime.serializer())
    private val logSer = ListSerializer(WorkLog.serializer())

    // Profil
    fun observeProfile(): Flow<WorkProfile> = kv.observe(PROFILE).map { raw ->
        raw?.let { runCatching { json.decodeFromString(WorkProfile.serializer(), it) }.getOrNull() } ?: WorkProfile()
    }
    suspend fun profile(): WorkProfile {
        // A corrupt stored value also yields a default profile here, so the next saveProfile
        // overwrites it.
        val s = kv.get(PROFILE) ?: return WorkProfile()
        return runCatching { json.decodeFromString(WorkProfile.serializer(), s) }.getOrDefault(WorkProfile())
    }
    suspend fun saveProfile(p: WorkProfile) =
        kv.put(KvEntity(PROFILE, json.encodeToString(WorkProfile.serializer(), p)))

    // Semaines (max 26 conservées)
    fun observeWeeks(): Flow<List<WorkWeek>> = kv.observe(WEEKS).map { raw ->
        raw?.let { runCatching { json.decodeFromString(weeksSer, it) }.getOrNull() } ?: emptyList()
    }
    suspend fun weeks(): List<WorkWeek> {
        val s = kv.get(WEEKS) ?: return emptyList()
        return runCatching { json.decodeFromString(weeksSer, s) }.getOrDefault(emptyList())
    }
    suspend fun saveWeek(w: WorkWeek) {
        // Saving a week whose monday is already stored replaces that entry. After sorting, only
        // the 26 latest mondays remain, so adding a 27th drops the oldest.
        val list = (weeks().filter { it.monday != w.monday } + w).sortedBy { it.monday }.takeLast(26)
        kv.put(KvEntity(WEEKS, json.encodeToString(weeksSer, list)))
    }

    // Heures sup (~4 mois conservés)
    fun observeOvertime(): Flow<List<Overtime>> = kv.observe(OVERTIME).map { raw ->
        raw?.let { runCatching { json.decodeFromString(otSer, it) }.getOrNull() } ?: emptyList()
    }
    suspend fun overtime(): List<Overtime> {
        val s = kv.get(OVERTIME) ?: return emptyList()
        return runCatching { json.decodeFromString(otSer, s) }.getOrDefault(emptyList())
    }
    suspend fun addOvertime(o: Overtime, today: LocalDate = LocalDate.now()) {
        // Remplace l'entrée du même jour et écarte celles de plus de 120 jours.
        val keep = today.minusDays(120).toString()
        // keep and the stored dates are compared as strings, which follows calendar order for the
        // yyyy-MM-dd form that LocalDate.toString produces. The new entry o is appended after the
        // filter, so it is kept even if its date is older than the 120-day cutoff.
        val list = (overtime().filter { it.date != o.date && it.date >= keep } + o).sortedBy { it.date }
        kv.put(KvEntity(OVERTIME, json.encodeToString(otSer, list)))
    }
    suspend fun removeOvertime(date: String) {
        // Nothing is pruned here. An unknown date leaves the list unchanged, but the list is still
        // written back.
        val list = overtime().filter { it.date != date }
        kv.put(KvEntity(OVERTIME, json.encodeToString(otSer, list)))
    }

    // Historique du coach (400 jours conservés)
    fun observeLogs(): Flow<List<WorkLog>> = kv.observe(LOGS).map { raw ->
        raw?.let { runCatching { json.decodeFromString(logSer, it) }.getOrNull() } ?: emptyList()
    }
    suspend fun logs(): List<WorkLog> {
        val s = kv.get(LOGS) ?: return emptyList()
        return runCatching { json.decodeFromString(logSer, s) }.getOrDefault(emptyList())
    }
    suspend fun saveLog(l: WorkLog, today: LocalDate = LocalDate.now()) {
        val keep = today.minusDays(400).toString()
        // This works like addOvertime with a 400-day cutoff. Any log already stored for l.date is
        // replaced by l.
        val list = (logs().filter { it.date != l.date && it.date >= keep } + l).sortedBy { it.date }
        kv.put(KvEntity(LOGS, json.encodeToString(logSer, list)))
    }
}
