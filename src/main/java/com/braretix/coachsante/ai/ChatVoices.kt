package com.braretix.coachsante.ai

import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * La « voix » ([Persona]) de chaque réponse du coach, par identifiant de réponse.
 *
 * Stockées en JSON dans la colonne « valeur » du kv, sous une clé par conversation ([key]).
 */
object ChatVoices {

    /** Clé du kv où s'entassent, pour une conversation, ses voix. */
    fun key(conversationId: String): String = "chat.voices.$conversationId"

    /** Lit la table JSON ; une table absente ou illisible donne une table vide. */
    fun decode(json: String?): Map<Long, Persona> = runCatching {
        if (json == null) return@runCatching emptyMap()
        // Bad JSON, a non-object root or an object or array value anywhere throws, and the whole
        // table comes back empty.
        val obj = Json.parseToJsonElement(json).jsonObject
        // Otherwise entries are dropped one at a time when the key is not a Long or no Persona has
        // that exact name.
        obj.entries.mapNotNull { (id, v) ->
            val replyId = id.toLongOrNull() ?: return@mapNotNull null
            val persona = Persona.entries.firstOrNull { it.name == v.jsonPrimitive.content }
                ?: return@mapNotNull null
            replyId to persona
        }.toMap()
    }.getOrDefault(emptyMap())

    /**
     * Keys become decimal strings as JSON requires, so decode's toLongOrNull reads them back.
     */
    fun encode(m: Map<Long, Persona>): String =
        JsonObject(m.mapKeys { (id, _) -> id.toString() }.mapValues { (_, p) -> JsonPrimitive(p.name) })
            .toString()

    fun seed(replyId: Long): String = "chat:$replyId"

    /** Note la voix qui a rédigé la réponse [replyId]. */
    suspend fun record(db: AppDatabase, conversationId: String, replyId: Long, voice: Persona) {
        val k = key(conversationId)
        val dao = db.kv()
        // A repeated replyId replaces its earlier voice; an unreadable stored table is overwritten
        // with just this entry.
        dao.put(KvEntity(k, encode(decode(db.kv().get(k)) + (replyId to voice))))
    }

    /** Toutes les voix d'une conversation, par identifiant de réponse (instantané). */
    suspend fun all(db: AppDatabase, conversationId: String): Map<Long, Persona> =
        decode(db.kv().get(key(conversationId)))

    /** Observe les voix d'une conversation : chaque écriture red-émet la table complète. */
    fun observe(db: AppDatabase, conversationId: String): Flow<Map<Long, Persona>> =
        db.kv().observe(key(conversationId)).map { json -> decode(json) }
}
