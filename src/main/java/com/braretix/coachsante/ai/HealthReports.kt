/*
 * Produces the periodic health report that ensure returns to callers, writing a new one only when
 * the schedule says the stored one is due. ensure holds a single mutex, reads the stored report
 * and frequency, collects period data off the main thread, and calls write only when AI is allowed
 * and a key exists. write builds a strict JSON schema and a prompt from the section facts, sends
 * them to Claude, records token usage and parses the reply. Only a successful write is saved;
 * otherwise the stored report or a facts-only fallback is returned, and the generating flow shows
 * which periods are being written.
 */
package com.braretix.coachsante.ai

import android.util.Log
import com.braretix.coachsante.AppContainer
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Le bilan : la page que la personne relit, qui réunit les analyses de la période.
 *
 * La cadence suit le réglage ([ReportFrequency]) et l'état vit en base
 * ([HealthReportStore]).
 *
 * Toujours rendable sans la rédaction Claude : les faits suffisent à afficher
 * le bilan, et un échec de rédaction n'efface jamais le bilan précédent.
 */
object HealthReports {

    /**
     * Serializes whole ensure calls, so two callers cannot both find a report due and both write
     * and save one.
     */
    private val lock = Mutex()

    /**
     * Holds the periods whose write call is running; a period is added before the call and removed
     * in a finally block, so it is cleared even when write throws.
     */
    private val _generating = MutableStateFlow<Set<ReportPeriod>>(emptySet())

    /** Les périodes dont un bilan est en train d'être rédigé. */
    val generating: StateFlow<Set<ReportPeriod>> = _generating

    internal val cacheJson = Json { ignoreUnknownKeys = true }

    /**
     * Le bilan de la période, rédigé si sa cadence l'a échu. Sans données :
     * renvoie le bilan existant. Sans IA, sans clé ou en échec de rédaction :
     * renvoie le bilan existant, sinon les faits seuls.
     */
    suspend fun ensure(
        container: AppContainer,
        period: ReportPeriod = ReportPeriod.WEEK,
        today: LocalDate = LocalDate.now(),
    ): HealthReport? = lock.withLock {
        val store = HealthReportStore(container)
        // The stored frequency setting goes through the period's cadence; the result drives both
        // the due check and the report written.
        val frequency = period.cadence(store.frequency())
        val existing = store.get(period)
        // When not due, the stored report is returned as is, possibly null, without reading any
        // data.
        if (!ReportSchedule.isDue(existing, frequency, today)) return@withLock existing

        // A failure to read the period's data is logged and treated like "nothing new", keeping
        // the stored report.
        val input = runCatching { collect(container, period, today) }
            .onFailure { Log.w("CoachSante", "Bilan : lecture des données impossible", it) }
            .getOrNull()
            ?: return@withLock existing
        // With no data for the period nothing is written and the stored report is kept, so ensure
        // returns null here when none exists yet.
        if (!input.hasData) return@withLock existing

        val fresh = if (aiAvailable(container)) {
            // Set is replaced rather than mutated so StateFlow collectors see a new value.
            _generating.value = _generating.value + period
            try {
                // Exceptions from write are logged and become null, the same outcome as write
                // returning null for a missing key or unparseable reply.
                runCatching { write(container, input, frequency) }
                    .onFailure { Log.w("CoachSante", "Bilan : rédaction impossible", it) }
                    .getOrNull()
            } finally {
                _generating.value = _generating.value - period
            }
        } else {
            null
        }
        when {
            // La rédaction réussit : on stocke et on le montre.
            fresh != null -> {
                // Saving happens only on a successful write, so a failed write never replaces the
                // previous report.
                store.save(fresh)
                fresh
            }
            // L'IA indisponible ou en échec : le bilan existant, ou les faits seuls.
            existing != null -> existing
            else -> ReportFacts.fallback(input, frequency)
        }
    }

    /** Hors démo, IA activée dans les réglages d'intelligence et clé API présente. */
    private suspend fun aiAvailable(container: AppContainer): Boolean {
        // Demo mode never calls the API, whatever the settings say.
        if (container.demo) return false
        // If the intelligence settings cannot be read, AI counts as disabled.
        val aiEnabled = runCatching { IntelligenceStore(container.db).get().enabled }.getOrDefault(false)
        return aiEnabled && container.apiKeys.get() != null
    }

    /** Lecture des faits de la période dans la base, sur le bac calcul. */
    private suspend fun collect(
        container: AppContainer,
        period: ReportPeriod,
        today: LocalDate,
    ): ReportFacts.Input = withContext(Dispatchers.Default) {
        // Database reads and fact computation run on Dispatchers.Default, off the caller's thread.
        collectReportInput(container, period, today)
    }

    /** Rédaction Claude du bilan complet depuis les faits. */
    private suspend fun write(
        container: AppContainer,
        input: ReportFacts.Input,
        freq: ReportFrequency,
    ): HealthReport? {
        // The key is read again because it may have been removed since aiAvailable checked it;
        // null leads ensure to the stored report or the facts-only fallback.
        val apiKey = container.apiKeys.get() ?: return null
        // A missing WEEKLY model makes this throw; ensure's runCatching turns that into a failed
        // write.
        val model = container.settings.current().models[ModelUsage.WEEKLY]!!
        // If the settings cannot be read, the tone falls back to a single FRIEND persona.
        val mix = runCatching { IntelligenceStore(container.db).get().mix }
            .getOrDefault(PersonaMix(Persona.FRIEND))
        // The section facts feed both the prompt below and the final parse, so the report keeps
        // the facts even though Claude rewrites the text.
        val facts = ReportFacts.build(input)

        // Each section object requires exactly titre, detail, question and tendance, forbids extra
        // keys, and limits tendance to bien, stable or a_surveiller.
        val sectionSchema: (ReportSection) -> JsonObject = { section ->
            buildJsonObject {
                put("type", "object")
                put("additionalProperties", false)
                put(
                    "properties",
                    buildJsonObject {
                        put(
                            "titre",
                            buildJsonObject {
                                put("type", "string")
                                put(
                                    "description",
                                    "Constat principal de la section « ${section.label} », une phrase courte (60 caractères max)",
                                )
                            },
                        )
                        put(
                            "detail",
                            buildJsonObject {
                                put("type", "string")
                                put(
                                    "description",
                                    "2 à 4 phrases (420 caractères max) : chiffres précis tirés des données, comparaison à la période précédente quand elle existe, une piste concrète",
                                )
                            },
                        )
                        put(
                            "question",
                            buildJsonObject {
                                put("type", "string")
                                put(
                                    "description",
                                    "Une question précise, à la première personne, que la personne pourrait te poser pour creuser ce point (90 caractères max)",
                                )
                            },
                        )
                        put(
                            "tendance",
                            buildJsonObject {
                                put("type", "string")
                                put(
                                    "enum",
                                    buildJsonArray {
                                        add(JsonPrimitive("bien"))
                                        add(JsonPrimitive("stable"))
                                        add(JsonPrimitive("a_surveiller"))
                                    },
                                )
                            },
                        )
                    },
                )
                put(
                    "required",
                    buildJsonArray {
                        listOf("titre", "detail", "question", "tendance").forEach { add(JsonPrimitive(it)) }
                    },
                )
            }
        }
        // The top-level object requires ouverture plus one section object per ReportSection entry;
        // with seven entries that makes eight required keys.
        val schema = buildJsonObject {
            put("type", "object")
            put("additionalProperties", false)
            put(
                "properties",
                buildJsonObject {
                    put(
                        "ouverture",
                        buildJsonObject {
                            put("type", "string")
                            put(
                                "description",
                                "Une phrase d'ouverture qui résume la période (140 caractères max)",
                            )
                        },
                    )
                    ReportSection.entries.forEach { section -> put(section.key, sectionSchema(section)) }
                },
            )
            put(
                "required",
                buildJsonArray {
                    add(JsonPrimitive("ouverture"))
                    ReportSection.entries.forEach { add(JsonPrimitive(it.key)) }
                },
            )
        }

        val prompt = buildString {
            // The header gives the window dates, its length in days and the next report's
            // frequency, so Claude can phrase comparisons and the follow-up.
            append("Bilan ${input.period.of} : du ${input.window.start} au ${input.window.endInclusive} (${input.period.windowDays} jours). Bilan suivant : ${freq.label.lowercase()}.\n")
            append("Début du compte (premier jour du journal) : ${input.journalSince.account}.\n")
            append("\n")
            ReportSection.entries.forEach { section ->
                append("## ${section.label} (${section.hint})\n")
                // A missing or blank fact still gets its heading with a placeholder line, so every
                // schema section has matching prompt text.
                append(facts[section].takeUnless { it.isNullOrBlank() } ?: "Pas de donnée sur la période.")
                append("\n\n")
            }
            // La mémoire de la personne, si elle est lisible.
            val memory = runCatching { OrbeFiles(container.db).memoryContext(2000) }.getOrNull()
            // Memory is appended only when it could be read; a read failure silently leaves the
            // prompt without it.
            if (memory != null) append("Mémoire de la personne (à respecter, sans la réciter) :\n").append(memory)
        }

        // Fixed rules come first and the persona mix block is appended after them, followed by a
        // line tying the tone back to the length limits.
        val system = ClaudeClient.cachedSystem(
            "Tu es Halyn, le coach santé de l'app Halyn. Tu rédiges le BILAN COMPLET de la personne : une page qu'elle relira plusieurs jours, qui réunit toutes tes analyses en sept sections. " +
                "En français, en tutoyant, bienveillant et franc. Uniquement à partir des données fournies : cite des chiffres précis, compare à la période précédente quand c'est possible, pas de généralités. " +
                "Une section sans donnée le dit simplement et propose comment la remplir. " +
                "Le journal et les statuts (malade, blessé, en pause) n'existent qu'à partir du début du compte, et une habitude ajoutée en route seulement depuis son ajout : n'en déduis jamais rien pour avant (une baisse de récupération antérieure au compte a une cause inconnue). " +
                "Les mesures de la montre plus anciennes, elles, comptent. " +
                "Jamais de diagnostic médical ni de nom de maladie : tu parles d'habitudes et de tendances. " +
                "Tu réponds uniquement selon le schéma JSON.\n\n" +
                mix.systemBlock() +
                "\nLe bilan est écrit dans ce ton, en gardant les longueurs demandées.",
        )

        val messages = buildJsonArray { add(ClaudeClient.userText(prompt)) }
        // The output config asks for a json_schema format using the schema above, so the reply
        // text should be a single JSON object.
        val output = buildJsonObject {
            put("effort", "medium")
            put(
                "format",
                buildJsonObject {
                    put("type", "json_schema")
                    put("schema", schema)
                },
            )
        }
        // baseBody returns the request body together with the beta flags that the send call needs.
        val (body, betas) = ClaudeClient.baseBody(
            model = model,
            maxTokens = 6000,
            effort = "medium",
            system = system,
            messages = messages,
            extra = mapOf("output_config" to output),
        )
        // The network call runs on Dispatchers.IO; its exceptions propagate to ensure's
        // runCatching.
        val response = withContext(Dispatchers.IO) {
            healthReportsWriteMsg(container, apiKey, body, betas)
        }
        // Usage is recorded under "bilan" before parsing, so tokens are counted even when the
        // reply is later rejected.
        container.space.usage.record("bilan", model, response.usage)

        // A reply that is not a JSON object yields null instead of throwing, so ensure falls back.
        val parsed = runCatching { Json.parseToJsonElement(response.text).jsonObject }.getOrNull()
            ?: return null
        // The current time in milliseconds is passed to parse alongside the facts and frequency
        // used for this report.
        return ReportFacts.parse(parsed, input, freq, facts, System.currentTimeMillis())
    }
}
