/*
 * Stores all situation periods as one JSON list under KEY, and keeps a separate last-check
 * timestamp per kind under its own key. add rewrites the whole list, then stamps that kind as
 * confirmed.
 */
package com.braretix.coachsante.data.prefs

import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Situations enregistrées et dates de dernière confirmation par type. */
class SituationStore(private val kv: KvDao) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(SituationPeriod.serializer())

    /**
     * Null or unparsable stored text both yield an empty list.
     */
    internal fun decode(s: String?): List<SituationPeriod> =
        if (s == null) emptyList() else runCatching { json.decodeFromString(ser, s) }.getOrDefault(emptyList())

    fun observe(): Flow<List<SituationPeriod>> = kv.observe(KEY).map { decode(it) }
    suspend fun all(): List<SituationPeriod> = decode(kv.get(KEY))

    suspend fun add(p: SituationPeriod) {
        // A period with the same kind and start replaces the existing one.
        val others = all().filterNot { it.kind == p.kind && it.from == p.from }
        kv.put(KvEntity(KEY, json.encodeToString(ser, (others + p).sortedBy { it.from })))
        confirm(p.kind)
    }

    suspend fun confirm(kind: SituationKind, now: Long = System.currentTimeMillis()) {
        kv.put(KvEntity(checkKey(kind), now.toString()))
    }

    /**
     * A missing or non-numeric value returns null.
     */
    suspend fun lastCheck(kind: SituationKind): Long? = kv.get(checkKey(kind))?.toLongOrNull()

    /** Repousse indéfiniment la prochaine vérification de ce type. */
    suspend fun mute(kind: SituationKind) {
        kv.put(KvEntity(checkKey(kind), Long.MAX_VALUE.toString()))
    }

    /** Migration : relation préexistante → situation LOVE ouverte. */
    suspend fun migrate(profile: Profile) {
        // Any existing LOVE period makes this a no-op, so repeated calls add nothing.
        if (all().any { it.kind == SituationKind.LOVE }) return
        val rel = profile.relationship ?: return
        // Without a start date, today is used, and the last argument is true.
        add(SituationPeriod(
            SituationKind.LOVE, rel,
            profile.relationshipSince ?: LocalDate.now().toString(),
            profile.relationshipSince == null))
    }

    /**
     * For example, LOVE maps to "situations.check.LOVE".
     */
    private fun checkKey(k: SituationKind) = "situations.check.${k.name}"
    companion object { const val KEY = "situations.v1" }
}
