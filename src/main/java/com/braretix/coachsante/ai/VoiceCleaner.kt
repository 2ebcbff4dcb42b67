/*
 * Corrects French speech-recognition text by sending the raw transcript, alternative transcripts
 * and an app vocabulary to a Claude model that must answer in a fixed JSON schema. The vocabulary
 * function merges fixed terms with names read from the container's strength data and journal
 * definitions, and the clean function builds one fresh list per request. Every failure path in
 * clean returns null rather than throwing: blank input, demo mode, a missing key, a request or
 * parse error, or an implausible output length.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Correction du texte dicté. */
object VoiceCleaner {

    /**
     * These terms come first in the merged list, so distinct keeps them and take(500) never cuts
     * them in favour of user data.
     */
    val BASE_TERMS = listOf(
        "Halyn", "VFC", "FC au repos", "FC nocturne", "SpO2", "récupération", "effort", "sommeil",
        "sommeil profond", "sommeil paradoxal", "banque de sommeil", "charge cardiaque", "zone 2",
        "fraîcheur musculaire", "surcharge progressive", "séance", "séries", "répétitions", "RIR", "RPE",
        "échauffement", "repos", "superset", "développé couché", "développé incliné", "développé militaire",
        "squat", "soulevé de terre", "rowing", "tractions", "dips", "pompes", "gainage", "planche", "fentes",
        "presse à cuisses", "élévations latérales", "écarté poulie", "curl biceps", "extension triceps",
        "mollets", "ischios", "quadriceps", "fessiers", "pectoraux", "épaules", "dorsaux", "trapèzes",
        "lombaires", "abdos", "kilos", "kg", "caféine", "magnésium", "mélatonine", "temps d'écran",
        "journal", "expérience", "objectif", "rappel", "notification", "Merge", "Health Connect", "Apple Watch", "Bevel"
    )

    /** vocabulaire de l'app pour aider à la correction (noms d'exercices, terminologie santé) */
    suspend fun vocabulary(c: AppContainer): List<String> = withContext(Dispatchers.IO) {
        val s = c.space.strength
        // Each source is wrapped in runCatching, so a failing store contributes an empty list
        // instead of aborting the whole vocabulary.
        val routines = runCatching { s.routines() }.getOrNull().orEmpty()
        // Only the first 60 sessions returned by history() are used, in whatever order it gives
        // them.
        val history = runCatching { s.history() }.getOrNull().orEmpty().take(60)
        val journalDefs = runCatching { c.db.journal().defs().map { it.label } }.getOrNull().orEmpty()
        (BASE_TERMS +
            routines.map { it.name } +
            routines.flatMap { r -> r.exercises.map { it.name } } +
            history.flatMap { sess -> sess.exercises.map { it.name } } +
            journalDefs)
            .map { it.trim() }.filter { it.length in 2..60 }.distinct().take(500)
    }

    /** corrige les erreurs de reconnaissance vocale ; null si échec/clé absente */
    suspend fun clean(c: AppContainer, raw: String, alternatives: List<String>): String? = withContext(Dispatchers.IO) {
        // Blank input or demo mode returns null before any key lookup or network call.
        if (raw.isBlank() || c.demo) return@withContext null
        val key = c.apiKeys.get() ?: return@withContext null
        // The function label is used only when recording usage after a successful response.
        val fn = "dictee"
        val model = ClaudeModel.HAIKU
        val vocab = vocabulary(c)
        // The schema allows one required string property, texte, and nothing else; the response is
        // parsed against that shape below.
        val schema = buildJsonObject {
            put("type", "object"); put("additionalProperties", false)
            put("properties", buildJsonObject { put("texte", buildJsonObject { put("type", "string") }) })
            put("required", buildJsonArray { add("texte") })
        }
        // The system text is a constant literal, while everything specific to this dictation goes
        // into the user message.
        val system = "Tu corriges une dictée vocale en français, adressée à Halyn, un coach santé et musculation. " +
            "La reconnaissance vocale a pu mal comprendre des mots (homophones, noms d'exercices, termes de santé, chiffres, unités). " +
            "Corrige uniquement ces erreurs en t'aidant du vocabulaire fourni et des autres transcriptions proposées, et ajoute la ponctuation. " +
            "Ne reformule pas, ne résume pas, ne réponds pas à la question, garde les mots et le ton de la personne. " +
            "Si le texte est correct, renvoie-le tel quel. Tu réponds uniquement selon le schéma JSON."
        val user = buildString {
            append("Transcription : ").append(raw.trim()).append('\n')
            // At most 8 alternatives are sent, joined by " | "; the line is omitted when there are
            // none.
            if (alternatives.isNotEmpty()) append("Autres transcriptions proposées : ").append(alternatives.take(8).joinToString(" | ")).append('\n')
            append("Vocabulaire de l'app : ").append(vocab.joinToString(", "))
        }
        // The extra output_config entry asks for low effort and json_schema output using the
        // schema above; baseBody returns the body together with the betas passed to create.
        val (body, betas) = ClaudeClient.baseBody(model, 800, "low", ClaudeClient.cachedSystem(system),
            buildJsonArray { add(ClaudeClient.userText(user)) },
            mapOf("output_config" to buildJsonObject { put("effort", "low"); put("format", buildJsonObject { put("type", "json_schema"); put("schema", schema) }) }))
        // A failed request yields null, and usage is recorded only after a response arrives.
        val msg = runCatching { c.claude.create(key, body, betas) }.getOrNull() ?: return@withContext null
        c.space.usage.record(fn, model, msg.usage)
        // A missing texte field makes !! throw inside runCatching, which gives null. The length
        // check that follows keeps, for a 50-character dictation, only results from 25 to 100
        // characters (50 × 0.5 and 50 × 1.6 + 20).
        val cleaned = runCatching { Json.parseToJsonElement(msg.text).jsonObject["texte"]!!.jsonPrimitive.content.trim() }.getOrNull()
            ?: return@withContext null
        // rejette une sortie vide ou de longueur trop éloignée de la dictée
        if (cleaned.isBlank() || cleaned.length > raw.length * 1.6 + 20 || cleaned.length < raw.length * 0.5) null else cleaned
    }
}
