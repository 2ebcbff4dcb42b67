/*
 * Gets French translations of an exercise's instruction lines from a language model and stores
 * them in the key-value table, keyed per id. translate first tries cached(), which reads the JSON
 * string list stored under KEY plus id. On a miss it sends the lines through c.claude with a JSON
 * schema, records usage, and stores the result only if the line count matches. Request and parse
 * failures return null rather than throwing.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Traductions françaises à la demande, mises en cache (kv), des consignes
 * d'exercices.
 */
class GuideTranslator(private val c: AppContainer) {

    private val ser = ListSerializer(String.serializer())

    /** Traduction déjà en cache, si elle existe. */
    suspend fun cached(id: String): List<String>? {
        val raw = c.db.kv().get(KEY + id) ?: return null
        // A stored value that fails to decode as a string list gives null, like a missing key, so
        // translate requests a fresh translation.
        return runCatching { Json.decodeFromString(ser, raw) }.getOrNull()
    }

    /**
     * Renvoie la traduction (cache d'abord), ou null si indisponible.
     */
    suspend fun translate(id: String, lines: List<String>): List<String>? =
        withContext(Dispatchers.IO) {
            // The cache is checked before the guards below, so a stored translation is returned
            // even in demo mode or with empty lines.
            cached(id)?.let { return@withContext it }
            if (lines.isEmpty() || c.demo) return@withContext null
            // Without an API key no request is made and nothing is cached.
            val apiKey = c.apiKeys.get() ?: return@withContext null

            val model = ClaudeModel.HAIKU
            // The schema requires exactly one "lignes" array of strings and forbids extra
            // properties, matching what the parsing below reads.
            val schema = buildJsonObject {
                put("type", "object"); put("additionalProperties", false)
                putJsonObject("properties") {
                    putJsonObject("lignes") { put("type", "array"); putJsonObject("items") { put("type", "string") } }
                }
                putJsonArray("required") { add("lignes") }
            }
            val system = ClaudeClient.cachedSystem(
                "Tu traduis en français des consignes d'exercices de musculation, en tutoyant, " +
                    "avec le vocabulaire des salles de sport françaises. Même nombre de lignes, même ordre. " +
                    "Tu réponds uniquement selon le schéma JSON.")
            val messages = buildJsonArray {
                // Each line is prefixed with "- " and joined by newlines, e.g. ["Squat",
                // "Breathe"] becomes "- Squat\n- Breathe".
                add(ClaudeClient.userText(lines.joinToString("\n") { "- $it" }))
            }
            val output = buildJsonObject {
                put("effort", "low")
                putJsonObject("format") { put("type", "json_schema"); put("schema", schema) }
            }
            val (body, beta) = ClaudeClient.baseBody(
                model, 2000, "low", system, messages, mapOf("output_config" to output))
            // Any exception from the request is turned into a null result.
            val msg = runCatching { c.claude.create(apiKey, body, beta) }.getOrElse { return@withContext null }
            // Usage is recorded as soon as a response arrives, even if its text then fails to
            // parse.
            c.space.usage.record("guides", model, msg.usage)
            val out = runCatching {
                // A missing "lignes" key throws through !!, which runCatching turns into null.
                Json.parseToJsonElement(msg.text).jsonObject["lignes"]!!.jsonArray.map { it.jsonPrimitive.content }
            }.getOrNull()
            // Garde de sortie : on ne cache que si le compte colle exactement.
            if (out == null || out.size != lines.size) return@withContext null
            // Written under the same key cached() reads, e.g. "guide_fr:42" for id "42".
            c.db.kv().put(KvEntity(KEY + id, Json.encodeToString(ser, out)))
            out
        }

    /**
     * Reads and writes share this prefix, so changing it leaves existing cached entries
     * unreachable.
     */
    companion object { const val KEY = "guide_fr:" }
}
