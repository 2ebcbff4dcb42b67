/*
 * Keeps the status periods as one JSON list under a single kv key. Each change reads and decodes
 * the whole list, has StatusTimeline build the new list, then encodes it and writes it back.
 */
package com.braretix.coachsante.data

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.scoring.InjuryArea
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusPeriod
import com.braretix.coachsante.scoring.StatusTimeline
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer

/** Timeline persistante des statuts, sérialisée en JSON dans `kv`. */
class StatusStore(private val db: AppDatabase) {
    /**
     * Decodes every value the kv flow emits, so collectors get the parsed list and never the raw
     * string.
     */
    fun observe(): Flow<List<StatusPeriod>> = db.kv().observe(KEY).map { decode(it) }

    suspend fun all(): List<StatusPeriod> = decode(db.kv().get(KEY))

    suspend fun set(
        kind: StatusKind,
        until: Long?,
        area: InjuryArea? = null,
        note: String? = null,
        now: Long = System.currentTimeMillis(),
    ) {
        val next = StatusTimeline.set(all(), kind, now, until, area, note)
        db.kv().put(KvEntity(KEY, storeJson.encodeToString(ListSerializer(StatusPeriod.serializer()), next)))
    }

    /** Applique un statut sur une plage de jours calendaires (inclus). */
    suspend fun addRange(kind: StatusKind, from: LocalDate, to: LocalDate, note: String? = null, zone: ZoneId = ZoneId.systemDefault()) {
        // The end is the next day's midnight in the given zone, so a range with from equal to to
        // still covers that whole day.
        val (start, until) = from.atStartOfDay(zone).toInstant().toEpochMilli() to
                to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        save(StatusTimeline.addRange(all(), kind, start, until, note))
    }

    suspend fun remove(start: Long) {
        save(StatusTimeline.remove(all(), start))
    }

    private suspend fun save(list: List<StatusPeriod>) {
        db.kv().put(KvEntity(KEY, storeJson.encodeToString(ListSerializer(StatusPeriod.serializer()), list)))
    }

    private fun decode(s: String?): List<StatusPeriod> =
        s?.let { runCatching { storeJson.decodeFromString(ListSerializer(StatusPeriod.serializer()), it) }.getOrNull() } ?: emptyList()

    companion object {
        const val KEY = "activity_status"
    }
}
