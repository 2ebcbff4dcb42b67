package com.braretix.coachsante.alarm

import android.content.Context
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.db.KvDao
import com.braretix.coachsante.data.db.KvEntity
import com.braretix.coachsante.scoring.TonightPlan
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * La partie IO et la décision des « objectifs de réveil ».
 *
 * L'objectif n'alimente que l'[AlarmConfig] existant (heure + jours) : on ne réécrit
 * que le « quand », le reste de la configuration d'alarme est conservé.
 *
 * Cycle :
 *   1. [start]          → crée l'objectif depuis l'heure de réveil habituelle.
 *   2. [morning]        → charge l'objectif, l'évalue et avance si tu tiens.
 *   3. [commit]         → persiste et reprogramme l'alarme sur le pas courant.
 *
 * Pas de réveil connu (`wakeOf` null) ⇒ rien d'avancé.
 */
object WakeGoals {
    const val KEY = "wake.goal"

    /** Tolérance de tenue : le réveil réel ne dépasse pas l'horaire programmé de plus
     *  de N min → le créneau « est tenu ». */
    const val TOLERANCE_MIN = 30

    /**
     * Extra stored fields are ignored, and defaults are always written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Objectif courant, mis à jour à chaque chargement et enregistrement. */
    val state = MutableStateFlow(WakeGoal())

    /**
     * A missing or unparseable value yields a default WakeGoal instead of throwing.
     */
    fun decode(s: String?): WakeGoal =
        s?.let { runCatching { json.decodeFromString(WakeGoal.serializer(), it) }.getOrNull() } ?: WakeGoal()

    suspend fun load(kv: KvDao): WakeGoal = decode(kv.get(KEY)).also { state.value = it }

    suspend fun save(kv: KvDao, g: WakeGoal) {
        kv.put(KvEntity(KEY, json.encodeToString(WakeGoal.serializer(), g)))
        // state changes only after put returns.
        state.value = g
    }

    // ---------- Arithmétique pure des minutes ----------

    /** Différence circulaire `a − b` en [−720, +720[ (heures du jour, enroulées). */
    fun diff(a: Int, b: Int): Int = (a - b + 720 + 2880) % 1440 - 720

    /**
     * mod stays non-negative where % would not: -10 becomes 1430.
     */
    private fun norm(m: Int): Int = m.mod(1440)

    /**
     * roundToInt rounds halves up: 7 becomes 5, 8 becomes 10.
     */
    fun round5(m: Int): Int = (m / 5.0).roundToInt() * 5

    /** Avancée vers la cible en ne dépassant jamais la cible (snap si à portée). */
    fun toward(current: Int, target: Int, delta: Int): Int {
        // The sign of d picks the shorter way round midnight. With current 1430 (23:50) and target
        // 360 (6:00), d is +370, so the step moves forward across midnight.
        val d = diff(target, current)
        // Snaps once within reach, so it never overshoots. With current 420, target 390 and delta
        // 15, the result is 405; the next call lands exactly on 390.
        return if (abs(d) <= delta) norm(target) else norm(current + if (d < 0) -delta else delta)
    }

    /** Avance selon la TENUE sur la fenêtre : ≥3/3 → pas plein ; =2/3 → pas réduit
     *  (≥5 min) ; sinon maintien. Jamais de recul. */
    fun advance(held: Int, of: Int, stepMin: Int): Int = when {
        of < 3 -> 0
        held >= 3 -> stepMin
        // A reduced step of two thirds, rounded to 5 and at least 5. A step of 20 gives 13,
        // rounded to 15; a step of 10 gives 7, rounded to 5.
        held == 2 -> max(5, round5((stepMin * 2 / 3.0).roundToInt()))
        else      -> 0
    }

    // ---------- Transitions pures (clock injectée) ----------

    fun start(
        usualWake: Int, target: Int, pace: WakePace, weekends: Boolean,
        today: LocalDate, now: Long = System.currentTimeMillis(),
    ): WakeGoal {
        // round5 can return 1440: 1438 rounds to 1440, and norm wraps it to 0.
        val r0 = norm(round5(usualWake))
        val r1 = toward(r0, target, pace.stepMin)
        // lastStepDay is start day, so the first evaluate waits at least everyDays.
        val day = today.toEpochDay()
        return WakeGoal(
            active = true, targetMin = norm(target), startMin = r0, currentMin = r1,
            pace = pace, weekends = weekends, startedDay = day, lastStepDay = day,
            steps = listOf(WakeGoal.Step(day, r1, 0, 0, abs(diff(r0, r1)))),
            reachedDay = if (r1 == norm(target)) day else null,
            startedAt = now,
        )
    }

    /**
     * Réveil d'un [d] postérieur au départ de l'objectif ? Compare l'horodatage réel du
     * départ s'il est connu, sinon le jour-calendaire : les réveils d'avant le départ
     * ne comptent jamais.
     */
    private fun afterStart(g: WakeGoal, zone: ZoneId, d: LocalDate, w: Int): Boolean =
        if (g.startedAt > 0L) d.atStartOfDay(zone).plusMinutes(w.toLong()).toInstant().toEpochMilli() > g.startedAt
        else d.toEpochDay() > g.startedDay

    /**
     * Le réveil d'un jour (minutes du jour), ou `null` si pas de sommeil connu ou si le
     * réveil ne tombe pas ce jour-là.
     */
    fun wakeOf(state: HealthState, zone: ZoneId): (LocalDate) -> Int? = { d ->
        state.day(d)?.sleep?.let { s ->
            val wall = Instant.ofEpochMilli(s.wake).atZone(zone)
            // A wake on another calendar day is dropped, not assigned to d.
            if (wall.toLocalDate() == d) wall.hour * 60 + wall.minute else null
        }
    }

    /**
     * Réveil habituel = MÉDIANE circulaire des heures de réveil sur 7 jours.
     * `null` si aucun réveil connu.
     */
    fun usualWake(state: HealthState, today: LocalDate, zone: ZoneId): Int? {
        val wakeOf = wakeOf(state, zone)
        return TonightPlan.circularMedian(
            (0L..6L).mapNotNull { wakeOf(today.minusDays(it)) }
        )
    }

    // ---------- Avancée quotidienne ----------

    /**
     * L'avancée quotidienne de l'objectif.
     *  - objectif inactif ou déjà atteint → null ;
     *  - dernier pas < `everyDays` → null ;
     *  - le réveil d'aujourd'hui n'est pas encore connu ([wakeOf] null) alors qu'il
     *    compterait → `null` (on réessaiera plus tard) ;
     *  - sinon : fenêtre des 3 matins récents comptés, postérieurs au départ
     *    ([afterStart]), évalués contre le réveil programmé de chaque jour
     *    ([g.minuteOn]) ; [advance] → [toward] ; ajoute un pas + `reachedDay` si
     *    atteint. `null` aussi s'il n'y a pas 3 réveils exploitables.
     */
    fun evaluate(
        g: WakeGoal, today: LocalDate, zone: ZoneId = ZoneId.systemDefault(),
        wakeOf: (LocalDate) -> Int?,
    ): WakeGoal? {
        if (!g.active || g.reached) return null
        if (today.toEpochDay() - g.lastStepDay < g.pace.everyDays) return null
        // If today counts but its wake is not yet known, wait instead of judging on older mornings
        // only.
        if (g.counts(today) && wakeOf(today) == null) return null
        // Days go newest first, so take(3) keeps the three most recent usable mornings within the
        // last 10 days.
        val window = (0L..9L).map { today.minusDays(it) }
            .filter { it.toEpochDay() >= g.startedDay && g.counts(it) }
            .mapNotNull { d -> wakeOf(d)?.takeIf { afterStart(g, zone, d, it) }?.let { d to it } }
            .take(3)
        if (window.size < 3) return null
        // Waking up to 30 minutes later than the scheduled minute still holds. Waking earlier
        // always holds.
        val held = window.count { (d, w) -> diff(w, g.minuteOn(d.toEpochDay())) <= TOLERANCE_MIN }
        val adv = advance(held, window.size, g.pace.stepMin)
        // The next minute comes from currentMin, never from the actual wake times.
        val next = if (adv > 0) toward(g.currentMin, g.targetMin, adv) else g.currentMin
        // Shadows the LocalDate parameter with its epoch day from here on.
        val today = today.toEpochDay()
        // Only the last 60 steps are kept.
        return g.copy(
            currentMin = next, lastStepDay = today,
            steps = (g.steps + WakeGoal.Step(today, next, held, window.size, abs(diff(g.currentMin, next)))).takeLast(60),
            reachedDay = if (next == g.targetMin) today else null,
        )
    }

    // ---------- AlarmConfig : on ne change que « quand » ----------

    /**
     * Substitue seulement l'heure et les jours, en conservant le reste de la
     * configuration. NONE → NORMAL ; SLEEP_NEED le pilote via deadlineMinute ;
     * les autres types prennent une heure fixe ([AlarmConfig.minute]).
     */
    fun applyTo(cfg: AlarmConfig, g: WakeGoal): AlarmConfig = when (cfg.type) {
        AlarmType.SLEEP_NEED ->
            cfg.copy(deadlineMinute = g.currentMin, days = g.days)
        AlarmType.NONE ->
            cfg.copy(type = AlarmType.NORMAL, minute = g.currentMin, days = g.days)
        else -> cfg.copy(minute = g.currentMin, days = g.days)
    }

    /** Persiste l'objectif + l'[AlarmConfig] dérivé s'il change, puis reprogramme. */
    suspend fun commit(context: Context, c: AppContainer, g: WakeGoal) {
        // The goal is saved even when inactive, but the alarm is then left untouched.
        save(c.db.kv(), g)
        if (!g.active) return
        val cfg = c.space.alarms.get()
        val next = applyTo(cfg, g)
        // Writes only on change, but always reschedules.
        if (next != cfg) c.space.alarms.save(next)
        AlarmScheduler.reschedule(context)
    }

    /** Orchestration du matin — charge, évalue, puis [commit].
     *  Renvoie l'objectif (avant → après) quand une évaluation a eu lieu, null sinon. */
    suspend fun morning(
        context: Context, c: AppContainer, today: LocalDate, zone: ZoneId,
    ): Pair<WakeGoal, WakeGoal>? {
        val g = load(c.db.kv())
        val advanced = evaluate(g, today, zone, wakeOf(c.health.state.value, zone)) ?: return null
        commit(context, c, advanced)
        return g to advanced
    }

    /** Libellé d'heure « H:MM » (mod 24). */
    fun clock(m: Int): String { val x = norm(m); return "%d:%02d".format(x / 60, x % 60) }
}
