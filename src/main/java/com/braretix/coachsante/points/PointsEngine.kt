/*
 * Turns trigger decisions into AI-written points kept with their versions in the database.
 * evaluate, refresh and manual all run under one mutex: they build a TriggerContext from health
 * state, config, workout edit times and the newest stored point per source key, then call
 * generate. generate checks demo, API key and monthly budget, sends one request to Claude, stores
 * the parsed point, links it as superseding an older one when asked, and writes an AiStatus to the
 * kv table that observeStatus exposes. Outdated points are flagged stale, regenerated or left as
 * is per StaleMode.
 */
package com.braretix.coachsante.points

import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.ai.ApiException
import com.braretix.coachsante.ai.ClaudeClient
import com.braretix.coachsante.ai.ModelUsage
import com.braretix.coachsante.ai.Prompts
import com.braretix.coachsante.ai.UsageTracker
import com.braretix.coachsante.data.HealthRepository
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.data.db.PointEntity
import com.braretix.coachsante.data.prefs.ApiKeyRepository
import com.braretix.coachsante.data.prefs.SettingsStore
import com.braretix.coachsante.util.Notifications
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.YearMonth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Les points : les déclencheurs décident, Claude rédige, la base garde les versions.
 * Sans clé, hors budget ou en démo, rien n'est envoyé ; le statut dit pourquoi.
 */
class PointsEngine(
    private val db: AppDatabase,
    private val health: HealthRepository,
    private val claude: ClaudeClient,
    private val apiKeys: ApiKeyRepository,
    private val settings: SettingsStore,
    private val usage: UsageTracker,
    private val poster: Notifications.AndroidPoster,
    private val demo: Boolean = false,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    val config = PointsConfigStore(db)
    // Serializes trigger passes so each one sees the points written by the previous one.
    private val lock = Mutex()
    // Lenient about unknown fields in both the model's reply and the kv maps.
    private val json = Json { ignoreUnknownKeys = true }

    /** Current version of every point, newest first. */
    val feed: Flow<List<PointEntity>> get() = db.points().observeCurrent()

    // Emits the AiStatus last written under STATUS_KEY by status().
    fun observeStatus(): Flow<AiStatus> = ObserveStatusFlow(db.kv().observe(STATUS_KEY)).asFlow()

    /** Runs the triggers: new points are written and posted, outdated ones handled per [StaleMode]. */
    suspend fun evaluate(appOpened: Boolean = false) = lock.withLock {
        val cfg = config.get()
        val result = Triggers.evaluate(context(cfg, appOpened))
        // Only new points are posted; regenerated stale ones are not.
        for (req in result.toGenerate) generate(req)?.let(poster::post)
        for ((old, req) in result.nowStale) when (cfg.staleMode) {
            // ASK only flags the old version so the user can choose to refresh it.
            StaleMode.ASK -> db.points().setStale(old.id, true)
            StaleMode.AUTO -> generate(req, replaces = old.id)
            StaleMode.IGNORE -> Unit
        }
    }

    /** Rewrites a point from current data; the new version supersedes it. */
    suspend fun refresh(id: Long) = lock.withLock {
        // An unknown id does nothing.
        val p = db.points().get(id) ?: return@withLock
        // The triggers give the newer source version when the point is outdated.
        val newer = Triggers.evaluate(context(config.get(), false)).nowStale
            .firstOrNull { it.first.id == id }?.second
        // Without a newer source version the point is rebuilt from its own key, kind and
        // modification time; an unparsable day falls back to today.
        generate(newer ?: PointRequest(p.kind, p.sourceKey, p.sourceModified,
            runCatching { LocalDate.parse(p.day) }.getOrDefault(today()), "actualisation du point « ${p.title} »"),
            replaces = id)
    }

    /** A point asked for now, outside the triggers. */
    suspend fun manual() = lock.withLock {
        val now = clock()
        // The key is unique per millisecond and sourceModified is 0, so manual points never match
        // a trigger's key.
        generate(PointRequest(MANUAL, "manual:$now", 0L, today(), "point demandé maintenant"))
    }

    /** Exercises or effort of a workout were edited: its point may be outdated. */
    suspend fun onWorkoutDetailsChanged(workoutId: String) {
        // Records the edit time per workout id, then reruns the triggers, which see it through
        // workoutDetails.
        val details = workoutDetails().toMutableMap()
        details[workoutId] = clock()
        db.kv().put(KvEntity(DETAILS_KEY, json.encodeToString(details)))
        evaluate()
    }

    private fun today(): LocalDate = Instant.ofEpochMilli(clock()).atZone(zone()).toLocalDate()

    // Missing or undecodable JSON gives an empty map; recoveries below does the same.
    private suspend fun workoutDetails(): Map<String, Long> =
        db.kv().get(DETAILS_KEY)?.let { runCatching { json.decodeFromString<Map<String, Long>>(it) }.getOrNull() }
            ?: emptyMap()

    private suspend fun recoveries(): Map<String, Int> =
        db.kv().get(RECOVERY_KEY)?.let { runCatching { json.decodeFromString<Map<String, Int>>(it) }.getOrNull() }
            ?: emptyMap()

    private suspend fun context(cfg: PointsConfig, appOpened: Boolean): TriggerContext {
        val z = zone()
        // Latest version per source key; versions of one key share it.
        val byKey = db.points().latest(2000).groupBy { it.sourceKey }.mapValues { it.value.first() }
        val rec = recoveries()
        // Local dates of finished strength sessions.
        val strengthDays = db.strength().sessions().filter { it.endedAt != null }
            .map { Instant.ofEpochMilli(it.startedAt).atZone(z).toLocalDate() }.toSet()
        // The lookup carries the recovery value last stored for the key, so triggers can compare
        // it with the current one.
        return TriggerContext(health.state.value, cfg, clock(), z, appOpened, workoutDetails(), strengthDays) { key ->
            byKey[key]?.let { ExistingPoint(it.id, it.sourceModified, it.stale, rec[key]) }
        }
    }

    /** Asks Claude for the point and stores it; null when nothing could be written. */
    private suspend fun generate(req: PointRequest, replaces: Long? = null): PointEntity? {
        // Demo returns null without touching the status.
        if (demo) return null
        val key = apiKeys.get()
        if (key.isNullOrBlank()) return status(AiStatus.NO_KEY)
        val cap = config.get().monthlyCapUsd
        // A null cap means no limit; with a cap of 5.0 and 5.0 spent this month the request is
        // refused.
        if (cap != null && usage.month().costUsd >= cap) return status(AiStatus.BUDGET)
        val model = settings.current().models[ModelUsage.POINTS] ?: ModelUsage.POINTS.default
        val state = health.state.value
        // The day's context, journal and last points, plus progress facts under "suivi".
        val ctx = JsonObject(AiContext.forPoint(state, req.day, focus(req, state), journal(req.day), lastPoints(), zone()) +
            ("suivi" to AiContext.progressFacts(db, state, req.day)))
        val (body, betas) = ClaudeClient.baseBody(
            model, 1500, "low",
            ClaudeClient.cachedSystem(Prompts.POINT_SYSTEM),
            buildJsonArray { add(ClaudeClient.userText(ctx.toString())) },
            mapOf("output_config" to buildJsonObject { put("effort", "low"); put("format", Prompts.outputFormat()) }),
        )
        // Only ApiException and IOException become statuses; any other exception leaves generate.
        val msg = try {
            claude.create(key, body, betas)
        } catch (e: ApiException) {
            return status(if (e.invalidKey) AiStatus.INVALID_KEY else AiStatus.ERROR)
        } catch (e: java.io.IOException) {
            return status(AiStatus.ERROR)
        }
        // Usage is recorded before parsing, so an unusable reply still counts against the budget.
        usage.record("points", model, msg.usage)
        // A reply that is not a JSON object stores nothing and sets ERROR.
        val out = runCatching { json.parseToJsonElement(msg.text).jsonObject }.getOrNull() ?: return status(AiStatus.ERROR)
        // Missing arrays become "[]".
        fun list(k: String) = JsonArray(out[k]?.jsonArray.orEmpty()).toString()
        // Missing titre or resume gives empty text, and a blank model id in the reply falls back
        // to the requested model.
        val p = PointEntity(
            kind = req.kind, createdAt = clock(),
            title = out["titre"]?.jsonPrimitive?.content.orEmpty(),
            summary = out["resume"]?.jsonPrimitive?.content.orEmpty(),
            adviceJson = list("conseils"), tagsJson = list("tags"),
            sourceKey = req.sourceKey, sourceModified = req.sourceModified,
            model = msg.model.ifBlank { model.id },
            inputTokens = msg.usage.inputTokens, outputTokens = msg.usage.outputTokens,
            day = req.day.toString(),
        )
        val id = db.points().insert(p)
        // The new row is inserted first so its id can mark the old version as superseded.
        if (replaces != null) db.points().supersede(replaces, id)
        if (req.recovery != null) {
            // Remembers the recovery that triggered this source key, read back by context() next
            // time.
            db.kv().put(KvEntity(RECOVERY_KEY, json.encodeToString(recoveries() + (req.sourceKey to req.recovery))))
        }
        status(AiStatus.OK)
        return p.copy(id = id)
    }

    // Always returns null so failure paths can write return status(...).
    private suspend fun status(s: AiStatus): PointEntity? {
        db.kv().put(KvEntity(STATUS_KEY, s.name))
        return null
    }

    private fun focus(req: PointRequest, state: HealthState): JsonObject {
        if (req.kind == "MONTHLY") {
            // A monthly point reviews the month before the request's day, e.g. a day in March
            // gives February.
            val month = YearMonth.from(req.day).minusMonths(1)
            return MonthlyReview.focusJson(month, { d -> monthDay(state, d) }, emptyList())
        }
        return buildJsonObject {
            put("declencheur", req.focusLabel)
            req.workoutId?.let { put("seance", it) }
            req.instructions?.let { put("consigne", it) }
        }
    }

    private fun monthDay(state: HealthState, d: LocalDate): MonthDay? {
        val m = state.day(d)
        val s = state.score(d)
        // A day with neither metrics nor scores is left out; missing workouts count as 0 sessions
        // and 0 minutes.
        if (m == null && s == null) return null
        return MonthDay(
            hrv = m?.hrv, restingHr = m?.restingHr, sleepScore = s?.sleep,
            sleepMin = m?.sleep?.asleepMin, recovery = s?.recovery, effort = s?.effort,
            regularity = s?.sleepComponents?.regularity,
            sessions = m?.workouts?.size ?: 0, trainingMin = m?.workouts?.sumOf { it.minutes } ?: 0,
            trimp = m?.trimp ?: 0.0,
        )
    }

    private suspend fun journal(day: LocalDate): JsonArray {
        val defs = db.journal().defs().associateBy { it.id }
        return buildJsonArray {
            // Entries from six days before the day onward, labelled by their definition or by the
            // raw id.
            db.journal().entries(day.minusDays(6).toString()).forEach { e ->
                add(buildJsonObject {
                    put("date", e.date); put("entree", defs[e.defId]?.label ?: e.defId); put("valeur", e.value)
                })
            }
        }
    }

    private suspend fun lastPoints(): JsonArray = buildJsonArray {
        // The three latest points, given so the new one can follow on from them.
        db.points().latest(3).forEach { p ->
            add(buildJsonObject { put("date", p.day); put("titre", p.title); put("resume", p.summary) })
        }
    }

    companion object {
        const val MANUAL = "MANUAL"
        const val STATUS_KEY = "points_ai_status"
        const val DETAILS_KEY = "points_workout_details"
        const val RECOVERY_KEY = "points_recovery"
    }
}
