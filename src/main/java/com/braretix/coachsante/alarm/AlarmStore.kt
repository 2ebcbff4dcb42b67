/*
 * Keeps the alarm configuration and three ring-related values as strings in the key/value table,
 * each under its own key. The configuration is JSON and falls back to a default AlarmConfig. The
 * other values are plain millis or "millis|label" text. Suspend getters read once, while the
 * observe functions map a table Flow.
 */
package com.braretix.coachsante.alarm

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/** Persists the alarm configuration in the shared key/value table (JSON). */
class AlarmStore(private val db: AppDatabase) {

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
     * every field.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun observe(): Flow<AlarmConfig> = db.kv().observe(KEY).map(::decode)

    suspend fun get(): AlarmConfig = decode(db.kv().get(KEY))

    suspend fun save(c: AlarmConfig) {
        db.kv().put(KvEntity(KEY, json.encodeToString(AlarmConfig.serializer(), c)))
    }

    /**
     * Missing or unparsable JSON both yield a fresh default AlarmConfig instead of throwing.
     */
    private fun decode(s: String?): AlarmConfig =
        if (s == null) AlarmConfig()
        else runCatching { json.decodeFromString(AlarmConfig.serializer(), s) }.getOrDefault(AlarmConfig())

    /** Next scheduled ring time in epoch millis. */
    suspend fun nextRing(): Long? = db.kv().get(KEY_NEXT)?.toLongOrNull()
    /**
     * A time not after the clock reading at mapping time becomes null; nextRing does not apply
     * this filter.
     */
    fun observeNextRing(): Flow<Long?> = db.kv().observe(KEY_NEXT).map { it?.toLongOrNull()?.takeIf { t -> t > System.currentTimeMillis() } }
    /**
     * Clearing stores an empty string, which toLongOrNull reads back as null.
     */
    suspend fun setNextRing(t: Long?) { db.kv().put(KvEntity(KEY_NEXT, t?.toString() ?: "")) }

    /** Calendar-based wake for the next ring (epoch millis + a label), stored as "millis|label"; null when absent or already past. */
    suspend fun calendarWake(): Pair<Long, String>? = db.kv().get(KEY_CAL)?.split('|', limit = 2)
        ?.takeIf { it.size == 2 }?.let { (t, title) -> t.toLongOrNull()?.takeIf { ts -> ts > System.currentTimeMillis() }?.let { it to title } }
    /**
     * limit = 2 splits only on the first '|', so "5000|a|b" gives time 5000 and label "a|b".
     */
    fun observeCalendarWake(): Flow<Pair<Long, String>?> = db.kv().observe(KEY_CAL)
        .map { it?.split('|', limit = 2)?.takeIf { p -> p.size == 2 }
            ?.let { (t, title) -> t.toLongOrNull()?.takeIf { ts -> ts > System.currentTimeMillis() }?.let { ts -> ts to title } } }
    suspend fun setCalendarWake(w: Pair<Long, String>?) { db.kv().put(KvEntity(KEY_CAL, w?.let { "${it.first}|${it.second}" } ?: "")) }

    suspend fun lastRing(): Long? = db.kv().get(KEY_LAST)?.toLongOrNull()
    suspend fun setLastRing(t: Long) { db.kv().put(KvEntity(KEY_LAST, t.toString())) }

    companion object {
        const val KEY = "alarm_config"
        const val KEY_NEXT = "alarm_next_ring"
        const val KEY_CAL = "alarm_calendar_wake"
        const val KEY_LAST = "alarm_last_ring"
    }
}
