/*
 * Suggests the next working load for each exercise trained recently. candidates turns the session
 * history into one text block per exercise, with a current load taken from the stored target or,
 * failing that, from the habit. propose either sends those blocks to the Claude client under a
 * strict JSON schema and passes the reply through parse, or falls back to Progression.ruleProposal
 * for each candidate. The class holds no mutable state of its own; the optional usage tracker is
 * written once after each successful call.
 */
package com.braretix.coachsante.strength

import com.braretix.coachsante.ai.ClaudeClient
import com.braretix.coachsante.ai.ClaudeModel
import com.braretix.coachsante.ai.UsageTracker
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Prochaine charge à viser, par exercice, d'après les 4 dernières semaines.
 * IA quand une clé et un modèle sont fournis, moteur de règles sinon ou en
 * repli.
 */
class OverloadAdvisor(
    private val claude: ClaudeClient,
    private val usage: UsageTracker?,
) {
    /**
     * Built only by candidates, so currentKg is always above zero and lines holds one entry per
     * session, oldest first.
     */
    data class Candidate(
        val exerciseId: String,
        val name: String,
        val currentKg: Double,
        val lines: List<String>,
        val currentReps: Int? = null,
    )

    /** Exercices travaillés sur les [days] derniers jours, avec leurs séances formatées « date : séries · effort perçu ». */
    fun candidates(
        history: List<WorkoutSession>,
        targets: Map<String, Progression.Target>,
        today: LocalDate,
        zone: ZoneId,
        days: Long = 28,
    ): List<Candidate> {
        /**
         * Inclusive lower bound: midnight in the given zone, `days` calendar days before today, so
         * with 28 the whole of that 28th day back still counts.
         */
        val from = today.minusDays(days).atStartOfDay(zone).toInstant().toEpochMilli()
        /**
         * Sorting oldest first keeps the session lines chronological and makes the exercise name
         * come from its earliest session in the window.
         */
        val recent = history.filter { it.startedAt >= from }.sortedBy { it.startedAt }
        /**
         * Only exercises with at least one training set in the window become candidates;
         * distinctBy keeps one entry per exercise id.
         */
        return recent.flatMap { s -> s.exercises.filter { Progression.trainingSets(it).isNotEmpty() }.map { it.exerciseId to it.name } }
            .distinctBy { it.first }
            .mapNotNull { (id, name) ->
                val lines = recent.mapNotNull { s ->
                    val sets = s.exercises.filter { it.exerciseId == id }.flatMap { Progression.trainingSets(it) }
                    // A session that did not train this exercise adds no line.
                    if (sets.isEmpty()) return@mapNotNull null
                    val date = Instant.ofEpochMilli(s.startedAt).atZone(zone).toLocalDate()
                    val setsText = sets.joinToString(", ") { st ->
                        val r = st.reps ?: st.seconds?.let { "${it}s" } ?: "?"
                        val w = st.weight?.let { " × ${Progression.fmt(it)} kg" } ?: ""
                        val rir = st.rir?.let { " (RIR $it)" } ?: ""
                        "$r$w$rir"
                    }
                    // The session's perceived effort is appended once per line, after all of its
                    // sets.
                    val rpe = s.rpe?.let { " · effort perçu $it/10" } ?: ""
                    "$date : $setsText$rpe"
                }
                // The habit is computed over the full history, not only the window.
                val habit = Progression.habit(history, id)
                // A stored target load wins over the habit load; an exercise with neither is
                // dropped.
                val current = targets[id]?.targetKg ?: habit?.kg ?: return@mapNotNull null
                // A zero or negative load is dropped, so percentage caps later always start from a
                // positive base.
                if (current <= 0) return@mapNotNull null
                // Target reps win over habit reps; both may be absent, leaving currentReps null.
                Candidate(id, name, current, lines, targets[id]?.reps ?: habit?.reps)
            }
    }

    /**
     * Returns model proposals when a key and model are given and the call succeeds, otherwise
     * rule-engine proposals.
     */
    suspend fun propose(
        key: String?,
        model: ClaudeModel?,
        history: List<WorkoutSession>,
        targets: Map<String, Progression.Target>,
        today: LocalDate,
        zone: ZoneId,
        memory: String? = null,
    ): List<Progression.Proposal> {
        val cands = candidates(history, targets, today, zone)
        // With no candidates, no request is sent.
        if (cands.isEmpty()) return emptyList()
        val ai = if (key != null && model != null) {
            // Any failure other than cancellation, whether network, malformed JSON or missing
            // field, gives null and switches to the rule engine.
            runCatching { ask(key, model, cands, today, memory) }
                .onFailure { if (it is CancellationException) throw it }
                .getOrNull()
        } else null
        // The fallback runs only on null, so a successful reply that yields an empty list is
        // returned as is rather than replaced by rules.
        return ai ?: cands.mapNotNull { Progression.ruleProposal(history, it.exerciseId, it.name, it.currentKg, today) }
    }

    /**
     * Any exception from building the request, the network call or the JSON parsing propagates to
     * propose, which catches it.
     */
    private suspend fun ask(key: String, model: ClaudeModel, cands: List<Candidate>, today: LocalDate, memory: String?): List<Progression.Proposal> {
        // Every item must carry all four fields and nothing else; the top level must hold only the
        // array.
        val schema = buildJsonObject {
            put("type", "object"); put("additionalProperties", false)
            putJsonObject("properties") {
                putJsonObject("propositions") {
                    put("type", "array")
                    putJsonObject("items") {
                        put("type", "object"); put("additionalProperties", false)
                        putJsonObject("properties") {
                            putJsonObject("exercise_id") { put("type", "string") }
                            putJsonObject("charge_proposee_kg") { put("type", "number") }
                            putJsonObject("repetitions_visees") {
                                put("type", "integer")
                                put("description", "Répétitions par série de travail à la prochaine séance")
                            }
                            putJsonObject("raison") {
                                put("type", "string")
                                put("description", "Une phrase en français, tutoiement, appuyée sur les séances")
                            }
                        }
                        putJsonArray("required") {
                            add(JsonPrimitive("exercise_id")); add(JsonPrimitive("charge_proposee_kg"))
                            add(JsonPrimitive("repetitions_visees")); add(JsonPrimitive("raison"))
                        }
                    }
                }
            }
            putJsonArray("required") { add(JsonPrimitive("propositions")) }
        }
        // These instructions are only requests to the model; parse itself enforces just the +10 %
        // cap, the no-decrease floor and the reps range.
        val system = "Tu es le coach de musculation de l'app Halyn. Pour chaque exercice, " +
            "décide de la charge de la prochaine séance (surcharge progressive). Augmente " +
            "seulement si les répétitions visées sont tenues sur toutes les séries récentes " +
            "avec une marge (RIR ≥ 1 ou effort perçu ≤ 8) ; sinon garde la charge actuelle " +
            "et ne propose rien pour cet exercice. Hausse typique : +2,5 à +5 % (arrondie : " +
            "0,5 kg sous 10 kg, 1 kg sous 30 kg, 2,5 kg au-delà), jamais plus de 10 %. " +
            "Donne aussi les répétitions visées par série : en général les mêmes qu'avant (et " +
            "moins si la charge monte beaucoup) ; si la charge ne peut pas encore monter mais " +
            "que les séries sont tenues, tu peux garder la charge et viser 1 ou 2 répétitions " +
            "de plus (double progression). Ne propose que des progressions. Tu réponds " +
            "uniquement selon le schéma JSON."
        // Each block is a header line with the id, name, current load and, if known, reps,
        // followed by its session lines; any memory text is appended last with an instruction to
        // avoid increases on painful or injured areas.
        val ctx = cands.joinToString("\n\n") { c ->
            val r = c.currentReps?.let { " × $it rép." } ?: ""
            "exercise_id=${c.exerciseId} | ${c.name} | charge actuelle ${Progression.fmt(c.currentKg)} kg$r\n" +
                c.lines.joinToString("\n")
        } + (memory?.let {
            "\n\nMémoire de la personne (douleurs, blessures, contraintes) : " +
                "ne propose AUCUNE hausse sur un exercice qui sollicite une zone " +
                "douloureuse ou blessée.\n$it"
        } ?: "")
        // The system text goes through cachedSystem, and output_config asks for low effort and
        // output constrained to the schema above; the returned betas travel with the body to
        // create.
        val (body, betas) = ClaudeClient.baseBody(
            model, 3000, "low",
            ClaudeClient.cachedSystem(system),
            buildJsonArray { add(ClaudeClient.userText("Séances des 4 dernières semaines, par exercice :\n\n$ctx")) },
            mapOf("output_config" to buildJsonObject {
                put("effort", "low")
                putJsonObject("format") { put("type", "json_schema"); put("schema", schema) }
            }),
        )
        val result = claude.create(key, body, betas)
        // Usage is recorded under "points" only after create returns, so failed calls are never
        // counted.
        usage?.record("points", model, result.usage)
        return parse(Json.parseToJsonElement(result.text).jsonObject, cands, today)
    }

    companion object {
        /** Sortie tolérante : montée bornée à +10 %, valeurs invalides ignorées. */
        fun parse(o: JsonObject, cands: List<Candidate>, today: LocalDate): List<Progression.Proposal> {
            val byId = cands.associateBy { it.exerciseId }
            return (o["propositions"]?.jsonArray ?: emptyList()).mapNotNull { el ->
                val p = el.jsonObject
                // Proposals for ids that are not candidates are ignored.
                val candidate = byId[p["exercise_id"]?.jsonPrimitive?.content] ?: return@mapNotNull null
                val proposed = p["charge_proposee_kg"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
                // Example: current 40 kg, proposed 50 kg gives min(50, 44) = 44 before rounding. A
                // proposal below the current load is raised back to it, so the load never goes
                // down.
                val capped = Progression.roundKg(minOf(proposed, candidate.currentKg * 1.1))
                    .coerceAtLeast(candidate.currentKg)
                // Reps are kept only in 1..50 and only when they differ from the current reps;
                // otherwise toReps is null.
                val toReps = p["repetitions_visees"]?.jsonPrimitive?.intOrNull?.takeIf { it in 1..50 }
                    ?.takeIf { it != candidate.currentReps }
                Progression.Proposal(
                    candidate.exerciseId,
                    candidate.name,
                    candidate.currentKg,
                    capped,
                    p["raison"]?.jsonPrimitive?.content?.take(240) ?: "",
                    today.toString(),
                    candidate.currentReps,
                    toReps,
                ).takeIf { it.isProgress }
            }.distinctBy { it.exerciseId }
        }
    }
}
