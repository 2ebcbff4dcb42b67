/*
 * Produces a short per-page reading from a page's facts by asking the model for JSON that follows
 * a fixed schema, and stores the result in the key-value table. get() holds a mutex for the whole
 * flow. It hashes the facts, picks a persona voice and returns the stored reading when the hash
 * matches. Otherwise it builds the prompt and schema, calls the client on the IO dispatcher,
 * records usage, then parses, clamps and persists the reply. cached() decodes the stored entry,
 * and hash() supplies the staleness key that both compare.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.ui.components.BuddyMood
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A short reading of one page's facts, written by the model in the companion's
 * current persona voice. It is cached per page key and regenerated when the
 * hash of the facts changes.
 */
class PageInsights(private val c: AppContainer) {

    /**
     * Serialized as JSON into the key-value table; persona and mood hold enum names as plain
     * strings rather than enum values.
     */
    @Serializable
    data class Insight(
        val title: String,
        val detail: String,
        /** Hash of the facts the reading was made from — staleness check. */
        val hash: String,
        val at: Long,
        /** Persona that voice was written in (null if absent). */
        val persona: String? = null,
        /** Companion mood the reading was spoken with (a [BuddyMood] name). */
        val mood: String? = null,
    ) {
        /**
         * Maps the stored name back to a Persona; yields null when absent or when no entry has
         * that name any more.
         */
        val voice: Persona? get() = persona?.let { n -> Persona.entries.firstOrNull { it.name == n } }
        val buddyMood: BuddyMood? get() = mood?.let { n -> BuddyMood.entries.firstOrNull { it.name == n } }
    }

    /**
     * ignoreUnknownKeys lets entries with extra fields still decode; encodeDefaults writes null
     * persona and mood explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * One mutex per instance, so all get() calls run one at a time. A caller that waited then
     * finds the entry just stored if its facts are unchanged.
     */
    private val lock = Mutex()

    /** The reading for a page: the cached one while the facts are unchanged,
     *  else a freshly generated one (null when none can be made). */
    suspend fun get(key: String, page: String, facts: String): Insight? = lock.withLock {
        val hash = hash(facts)
        // Falls back to a FRIEND-only mix when the store cannot be read or has no mix.
        val mix = runCatching { IntelligenceStore(c.db).get().mix }.getOrNull() ?: PersonaMix(Persona.FRIEND)

        // The voice is chosen from a seed made of "insight:" plus the page key, together with the
        // seriousText of the facts.
        val current = mix.voiceFor("insight:$key", PersonaMix.seriousText(facts))

        val cached = cached(key)
        // Only the facts hash is compared, so a change of persona alone does not cause a new
        // reading.
        if (cached != null && cached.hash == hash) return cached

        // From here on every early exit returns null, even when a stale cached entry exists, so a
        // stale reading is never shown.
        if (c.demo) return null
        if (!IntelligenceStore(c.db).get().enabled) return null
        val apiKey = c.apiKeys.get() ?: return null
        val model = ModelUsage.PAGE.default

        // The French property names titre, detail and emotion are the ones read back from the
        // reply below.
        val schema = buildJsonObject {
            put("type", "object")
            put("additionalProperties", false)
            putJsonObject("properties") {
                putJsonObject("titre") {
                    put("type", "string")
                    put("description", "Une phrase très courte (40 caractères max), le constat principal")
                }
                putJsonObject("detail") {
                    put("type", "string")
                    put(
                        "description",
                        "2 ou 3 phrases (230 caractères max) avec des chiffres précis tirés des données, " +
                            "et une piste concrète",
                    )
                }
                putJsonObject("emotion") {
                    put("type", "string")
                    put(
                        "description",
                        "Émotion du compagnon qui dit ce message, accordée à ce qu'il dit et à la " +
                            "personnalité : HAPPY content, EXCITED très fier ou enthousiaste, PLAYFUL " +
                            "taquin, NEUTRAL factuel, THINKING réfléchit, WORRIED inquiet, TIRED fatigué, " +
                            "DROWSY somnolent, RECOVERY apaisé (repos, récupération), EFFORT concentré " +
                            "(effort, séance)",
                    )
                    // Restricts emotion to MOODS; the parse step checks it again.
                    putJsonArray("enum") { MOODS.forEach { add(JsonPrimitive(it)) } }
                }
            }
            putJsonArray("required") {
                add(JsonPrimitive("titre")); add(JsonPrimitive("detail")); add(JsonPrimitive("emotion"))
            }
        }

        // The fixed instructions are followed by mix.systemBlock(current), so the chosen voice
        // shapes the wording.
        val bubble = ClaudeClient.cachedSystem(
            "Tu es Halyn, le coach santé de l'app Halyn. Tu écris la petite bulle affichée en bas d'une page " +
                "de l'app : un constat personnel et bienveillant tiré uniquement des données fournies, " +
                "en français, en tutoyant. Cite des chiffres précis, compare à l'habitude quand c'est " +
                "possible, pas de généralités, pas de diagnostic médical. Tu réponds uniquement selon le " +
                "schéma JSON.\n\n" + mix.systemBlock(current)
                + "\nLa bulle (titre et détail) est écrite dans ce ton, en gardant sa longueur.",
        )
        // Long-term memory, appended to the prompt when it can be read.
        val memory = runCatching { OrbeFiles(c.db).memoryContext(2_000) }.getOrNull()
            ?.let { "\n\nMémoire de la personne (à respecter, sans la réciter) :\n$it" }.orEmpty()
        // The memory suffix is empty when reading memory fails, leaving only page and facts.
        val messages = buildJsonArray {
            add(ClaudeClient.userText("Page : $page\n\nDonnées affichées :\n$facts" + memory))
        }
        val outputConfig = buildJsonObject {
            put("effort", "low")
            putJsonObject("format") { put("type", "json_schema"); put("schema", schema) }
        }
        // Returns the request body and the beta list that create() needs; output_config is passed
        // as an extra field.
        val (body, betas) = ClaudeClient.baseBody(
            model,
            1_200, "low", bubble, messages,
            mapOf("output_config" to outputConfig),
        )
        // Any failure of the call yields null and leaves the stored entry untouched.
        val call = runCatching {
            withContext(Dispatchers.IO) {
                c.claude.create(apiKey, body, betas)
            }
        }.getOrNull() ?: return null
        // Usage is recorded before parsing, so replies that fail to parse are still counted.
        c.space.usage.record("pages", model, call.usage)

        val parsed = runCatching { Json.parseToJsonElement(call.text).jsonObject }.getOrNull() ?: return null
        // Clamped to 60 characters, above the 40 the schema asks for; a blank title aborts without
        // storing.
        val title = parsed["titre"]?.jsonPrimitive?.content?.trim()?.take(60)?.takeIf { it.isNotEmpty() }
            ?: return null
        // Clamped to 320 characters; a missing detail becomes an empty string rather than
        // aborting.
        val detail = parsed["detail"]?.jsonPrimitive?.content?.trim()?.take(320).orEmpty()
        // A value outside MOODS becomes NEUTRAL, so newly stored entries always carry a mood and
        // cached() keeps their hash.
        val mood = parsed["emotion"]?.jsonPrimitive?.content?.takeIf { it in MOODS } ?: "NEUTRAL"
        val insight = Insight(title, detail, hash, System.currentTimeMillis(), current.name, mood)
        // Overwrites any earlier entry for this page key.
        c.db.kv().put(KvEntity("$KEY_PREFIX$key", json.encodeToString(Insight.serializer(), insight)))
        insight
    }

    /**
     * A decoding failure yields null, which get() treats as a cache miss.
     */
    suspend fun cached(key: String): Insight? =
        c.db.kv().get("$KEY_PREFIX$key")
            ?.let { runCatching { json.decodeFromString(Insight.serializer(), it) }.getOrNull() }
            // Entries without a mood get an empty hash, so the next get() regenerates them.
            ?.let { if (it.mood == null) it.copy(hash = "") else it }

    /** Stable hash of the facts (24 hex chars). */
    fun hash(facts: String): String =
        MessageDigest.getInstance("SHA-256").digest(facts.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)

    companion object {
        // A page key "sleep" is stored under "page_insight:sleep".
        const val KEY_PREFIX = "page_insight:"

        /** Moods the model may pick for the companion. */
        val MOODS: List<String> = listOf(
            "HAPPY", "EXCITED", "PLAYFUL", "NEUTRAL", "THINKING",
            "WORRIED", "TIRED", "DROWSY", "RECOVERY", "EFFORT",
        )
    }
}
