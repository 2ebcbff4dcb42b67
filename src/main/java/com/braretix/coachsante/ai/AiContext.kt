/*
 * AiContext turns the app's health state into JSON objects with French keys, which are then given
 * to the model as context. Small helpers format numbers to one decimal or to whole values, and
 * absent values become JSON null so that most keys stay present. Functions such as scores, sleep,
 * workout, day and baselines each build one piece, and forPoint puts them together into the full
 * context for one date. progressFacts gathers experiments, goals and the facts from every provider
 * in the shared registry, and it drops any source that fails.
 */
package com.braretix.coachsante.ai

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.TimeLabels
import com.braretix.coachsante.data.TravelState
import com.braretix.coachsante.data.db.AppDatabase
import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentData
import com.braretix.coachsante.experiments.ExperimentResult
import com.braretix.coachsante.experiments.ExperimentStats
import com.braretix.coachsante.experiments.ExperimentStore
import com.braretix.coachsante.experiments.fmtSigned
import com.braretix.coachsante.experiments.fmtValue
import com.braretix.coachsante.goals.Goal
import com.braretix.coachsante.goals.GoalCadence
import com.braretix.coachsante.goals.GoalData
import com.braretix.coachsante.goals.GoalEval
import com.braretix.coachsante.goals.GoalKind
import com.braretix.coachsante.goals.GoalStore
import com.braretix.coachsante.scoring.AppClock
import com.braretix.coachsante.scoring.Baselines
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.WatchAlerts
import com.braretix.coachsante.scoring.WorkoutSummary

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the structured JSON context sent to the model.
 *
 * Every key names its unit; values are computed and labelled by the app.
 */
object AiContext {

    /**
     * The pattern is a 24-hour clock, so an evening time is written as 21:05 and never as 9:05.
     */
    private val hourMinuteFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Day and month names come out in French because the locale is set to French rather than taken
     * from the device.
     */
    private val nowFmt = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy, HH:mm", Locale.FRENCH)

    /**
     * The value is rounded to one decimal by scaling it by ten, rounding, then dividing: 72.46 →
     * 724.6 → 725 → 72.5. A null value becomes JsonNull, so the key is still written.
     */
    private fun Double?.oneDecimalOrNull(): JsonElement =
        this?.let { JsonPrimitive((it * 10.0).roundToInt() / 10.0) } ?: JsonNull

    /**
     * toLong truncates toward zero instead of rounding, so 7.9 becomes 7. Callers that want
     * rounding call roundToInt first, as the kcal and stand-minute fields do.
     */
    private fun Number?.wholeOrNull(): JsonElement = this?.let { JsonPrimitive(it.toLong()) } ?: JsonNull

    /**
     * The epoch time is formatted with the local date-time from AppClock.clock, so the label
     * follows the app's clock.
     */
    private fun timeLabel(epochMs: Long, zone: ZoneId): JsonPrimitive =
        JsonPrimitive(hourMinuteFormatter.format(AppClock.clock.localDateTime(epochMs)))

    /** Current local date and time, in French. */
    fun nowLabel(now: ZonedDateTime): String = nowFmt.format(now)

    /**
     * The four scores are always written and are null when missing. With no scores at all,
     * provisoire is true and the rest-day and status keys are left out.
     */
    fun scores(s: DayScores?): JsonObject = buildJsonObject {
        put("effort", s?.effort.wholeOrNull())
        put("recuperation", s?.recovery.wholeOrNull())
        put("sommeil", s?.sleep.wholeOrNull())
        put("energie", s?.energy.wholeOrNull())
        // The effort target range is shown as its two bounds joined by a hyphen, for example
        // 10..14 becomes "10-14".
        put("effort_cible", s?.effortTarget?.let { JsonPrimitive("${it.first}-${it.last}") } ?: JsonNull)
        if (s?.restDay == true) put("jour_de_repos_du_programme", true)
        put("provisoire", s?.provisional ?: true)
        if (s != null && s.status != StatusKind.ACTIVE) put("statut_ce_jour", s.status.label)
        // Jet-lag flag, only present when the sleep components report a recent time-zone change.
        // Time zones can be *behind* UTC, so the offset needs an explicit sign.
        val jetLag = s?.sleepComponents?.takeIf { it.jetLag }?.let { sc ->
            val hours = sc.tzShiftMin / 60.0
            // Whole hours are shown without a decimal and half hours with one. For example,
            // tzShiftMin 120 gives "+2" and tzShiftMin -330 gives -5.5, which is shown with the
            // minus sign seen here and written as 5.5.
            val signed = (if (hours >= 0) "+" else "−") + abs(hours).let { if (it % 1.0 == 0.0) "${it.toInt()}" else "%.1f".format(it) }
            "$signed h depuis moins de 3 nuits (jet lag) : pénalité de régularité adoucie"
        }
        // The key is left out entirely when there is no jet lag, so the model only sees it when it
        // applies.
        if (jetLag != null) put("decalage_horaire", jetLag)
    }

    /**
     * The status is read at now; when no status is active, the label "Actif" is used.
     */
    fun status(state: HealthState, travel: TravelState?, now: Long = System.currentTimeMillis()): JsonObject =
        buildJsonObject {
            val activeStatus = state.statusNow(now)
            put("statut", activeStatus?.kind?.label ?: "Actif")
            activeStatus?.area?.let { put("zone_blessee", it.label) }
            // One millisecond is taken off the end before the date is found, so an end at exactly
            // midnight reports the previous day, which is the last day covered. The system default
            // zone is used here.
            activeStatus?.end?.let { put("jusqu_au", Instant.ofEpochMilli(it - 1).atZone(ZoneId.systemDefault()).toLocalDate().toString()) }
            activeStatus?.note?.let { put("note", it) }
            // Active trip: tells which clock the scores were built on (local time or home time).
            travel?.activeTrip?.let { trip ->
                put("voyage_en_cours", "${TimeLabels.utc(trip.offsetMin)} (${TimeLabels.shift(trip.offsetMin, travel.home, now)}), " +
                    if (trip.useLocal) "à l'heure locale" else "à l'heure de ${travel.homeLabel}")
            }
        }

    /**
     * A missing night returns JsonNull rather than an empty object, so day-level callers can store
     * it directly.
     */
    fun sleep(sl: SleepSummary?, zone: ZoneId): JsonElement {
        if (sl == null) return JsonNull
        return buildJsonObject {
            put("coucher", timeLabel(sl.onset, zone))
            put("reveil", timeLabel(sl.wake, zone))
            put("au_lit_min", sl.inBedMin.wholeOrNull())
            put("endormi_min", sl.asleepMin.wholeOrNull())
            put("eveil_min", sl.awakeMin.wholeOrNull())
            put("paradoxal_min", sl.remMin.wholeOrNull())
            put("profond_min", sl.deepMin.wholeOrNull())
            put("leger_min", sl.lightMin.wholeOrNull())
            put("endormissement_min", sl.latencyMin.wholeOrNull())
            // Efficiency is a fraction that is turned into a whole percent, for example 0.873 →
            // 87.3 → 87.
            put("efficacite_pct", (sl.efficiency * 100).roundToInt().wholeOrNull())
            put("fc_moyenne_nuit", sl.hrAvg.oneDecimalOrNull())
            put("fc_plus_basse", sl.hrLowest.oneDecimalOrNull())
            put("morceaux", sl.pieces.wholeOrNull())
            // Phone-estimated tail of the night, after the watch stopped recording.
            sl.phoneFromMs?.let { from ->
                put("fin_estimee_telephone", JsonPrimitive("montre coupée à ${timeLabel(from, zone).content}, ${sl.phoneMin} min estimées par les mouvements du téléphone"))
            }
            // Manually added sleep: its stages are averages, not per-minute data.
            sl.manualFromMs?.let { from ->
                val to = sl.manualToMs ?: from
                // When manualToMs is null the end falls back to the start, so the range reads from
                // the start time to the same time.
                put("sommeil_ajoute", JsonPrimitive("${timeLabel(from, zone).content} → ${timeLabel(to, zone).content}" +
                    " ajouté à la main, ${sl.manualMin} min, phases = moyennes"))
            }
        }
    }

    /**
     * Each workout becomes one object, and every numeric key is always present, possibly as null.
     */
    fun workout(w: WorkoutSummary, zone: ZoneId): JsonObject = buildJsonObject {
        put("type", JsonPrimitive(w.typeLabel))
        put("debut", timeLabel(w.start, zone))
        put("duree_min", w.minutes.wholeOrNull())
        put("kcal", w.kcal?.roundToInt().wholeOrNull())
        // Distance is stored in metres and shown in kilometres to one decimal, for example 5234 m
        // → 5.234 → 5.2.
        put("distance_km", w.distanceM?.let { it / 1000 }.oneDecimalOrNull())
        put("fc_moyenne", w.avgHr.oneDecimalOrNull())
        put("fc_max", w.maxHr.oneDecimalOrNull())
        put("trimp", w.trimp.oneDecimalOrNull())
        // Each heart-rate zone's minutes are rounded on their own, so the rounded zones may not
        // add up to duree_min.
        put("minutes_par_zone", JsonArray(w.zoneMinutes.map { JsonPrimitive(it.roundToInt()) }))
        put("recup_fc_1min", w.hrRecovery1.oneDecimalOrNull())
        put("effort_montre_1a10", w.effort.oneDecimalOrNull())
    }

    /** One day's metrics, scores and workouts, as a JSON object. */
    fun day(d: DayMetrics?, s: DayScores?, zone: ZoneId): JsonObject = buildJsonObject {
        // The date comes from the metrics, then from the scores, and is an empty string when both
        // are null.
        put("date", d?.date?.toString() ?: s?.date?.toString().orEmpty())
        put("scores", scores(s))
        put("fc_nocturne", d?.nightHr.oneDecimalOrNull())
        put("fc_repos", d?.restingHr.oneDecimalOrNull())
        put("vfc_ms", d?.hrv.oneDecimalOrNull())
        put("respiration", d?.respiratory.oneDecimalOrNull())
        put("spo2", d?.spo2.oneDecimalOrNull())
        put("temp_poignet_ecart", d?.skinTempDelta.oneDecimalOrNull())
        put("pas", d?.steps.wholeOrNull())
        put("kcal_totales", d?.totalKcal?.roundToInt().wholeOrNull())
        put("minutes_exercice", d?.exerciseMinutes.wholeOrNull())
        put("stress_moyen", d?.stressAvg.wholeOrNull())
        put("stress_max", d?.stressMax.wholeOrNull())
        put("siestes_min", d?.napMinutes.wholeOrNull())
        // Optional watch metrics, only added when present on the day.
        d?.breathingDisturbances?.let { put("troubles_respiratoires_nuit_par_h", it.oneDecimalOrNull()) }
        // These watch-only metrics are added only when the value is non-null. Unlike the fixed
        // keys above, they are missing from the JSON rather than set to null.
        d?.hrvRmssd?.let { put("vfc_rmssd_ms", it.oneDecimalOrNull()) }
        d?.walkingHr?.let { put("fc_marche", it.oneDecimalOrNull()) }
        d?.watchExerciseMin?.let { put("minutes_exercice_montre", it.roundToInt().wholeOrNull()) }
        d?.standMin?.let { put("minutes_debout", it.roundToInt().wholeOrNull()) }
        d?.walkingSpeedKmh?.let { put("vitesse_marche_kmh", it.oneDecimalOrNull()) }
        d?.walkingSteadinessPct?.let { put("stabilite_marche_pct", it.oneDecimalOrNull()) }
        d?.walkingAsymmetryPct?.let { put("asymetrie_marche_pct", it.oneDecimalOrNull()) }
        d?.noiseDb?.let { put("bruit_ambiant_db", it.oneDecimalOrNull()) }
        d?.noiseMaxDb?.let { put("bruit_max_db", it.oneDecimalOrNull()) }
        d?.afibBurdenPct?.let { put("fibrillation_pct_du_temps", it.oneDecimalOrNull()) }
        // Blood pressure is written only when both readings exist, for example 118.6 and 76.2 give
        // "119/76".
        if (d?.bpSys != null && d.bpDia != null) put("tension_mmhg", JsonPrimitive("${d.bpSys.roundToInt()}/${d.bpDia.roundToInt()}"))
        // Alert codes are turned into readable labels through WatchAlerts, and an empty list
        // leaves the key out.
        d?.heartAlerts?.takeIf { it.isNotEmpty() }?.let { codes -> put("alertes_montre", JsonArray(codes.map { JsonPrimitive(WatchAlerts.label(it)) })) }
        d?.sleepApneaSign?.let { put("apnee_du_sommeil_montre", JsonPrimitive(if (it) "signes relevés (pas un diagnostic, à voir avec un médecin)" else "pas de signe")) }
        d?.samsungEnergyScore?.let { put("score_energie_samsung", it.roundToInt().wholeOrNull()) }
        d?.samsungSleepScore?.let { put("score_sommeil_samsung", it.roundToInt().wholeOrNull()) }
        // A day without metrics still gets an empty seances array instead of null.
        put("seances", JsonArray((d?.workouts ?: emptyList()).map { workout(it, zone) }))
        // These two sleep-planning values come from the day's scores, not from its metrics.
        put("besoin_sommeil_ce_soir_min", s?.sleepNeed?.totalMin.wholeOrNull())
        put("banque_sommeil_min", s?.sleepBankMin.wholeOrNull())
    }

    /** Personal normal ranges (baselines). */
    fun baselines(b: Baselines?): JsonObject = buildJsonObject {
        put("jours_de_donnees", b?.daysWithData.wholeOrNull())
        // Each range uses the bounds of the baseline's stored range. For VFC, the ln mean ± one sd
        // is turned back into milliseconds, for example 3.9 ± 0.3 gives about 36.6–66.7, a range
        // that is not symmetric around the mean.
        put("fc_repos", rangeLabel(b?.restingHr?.range?.start, b?.restingHr?.range?.endInclusive))
        // VFC baseline is tracked in ln-space; expose it as a milliseconds range.
        put(
            "vfc_ms",
            b?.lnHrv?.let { rangeLabel(exp(it.mean - it.sd), exp(it.mean + it.sd)) } ?: JsonNull,
        )
        put("respiration", rangeLabel(b?.respiratory?.range?.start, b?.respiratory?.range?.endInclusive))
        put("spo2", rangeLabel(b?.spo2?.range?.start, b?.spo2?.range?.endInclusive))
        put("sommeil_min", rangeLabel(b?.sleepMinutes?.range?.start, b?.sleepMinutes?.range?.endInclusive))
        put("pas", rangeLabel(b?.steps?.range?.start, b?.steps?.range?.endInclusive))
    }

    /**
     * Both bounds are rounded to one decimal and joined with an en dash. If either bound is
     * missing, the result is null.
     */
    private fun rangeLabel(lo: Double?, hi: Double?): JsonElement = if (lo != null && hi != null) {
        JsonPrimitive("${(lo * 10).roundToInt() / 10.0}–${(hi * 10).roundToInt() / 10.0}")
    } else {
        JsonNull
    }

    // Open registry of extra, already-formatted fact blocks contributed by other modules.
    // Empty unless something registers.
    /** Contributor of extra context facts. */
    interface FactsProvider {
        /**
         * The facts are suspend calls that may read the database; each string is passed on as one
         * ready-formatted line.
         */
        suspend fun facts(db: AppDatabase, state: HealthState, day: LocalDate): List<String>
    }

    /**
     * Providers are kept by name in a concurrent map, so registering can happen while
     * progressFacts or extraFacts reads the registry.
     */
    private val providers = ConcurrentHashMap<String, FactsProvider>()

    /**
     * Registering under a name that is already used replaces the earlier provider, so each name
     * has at most one.
     */
    fun registerFacts(name: String, provider: FactsProvider) {
        providers[name] = provider
    }

    /** Snapshot of all registered fact providers. */
    val extraFacts: Map<String, FactsProvider>
        get() = providers.toMap()

    /**
     * The status has three cases: a running experiment gives its day index, a stopped one gives
     * its last day, and any other gives its planned end.
     */
    fun experiment(e: Experiment, r: ExperimentResult, today: LocalDate): JsonObject = buildJsonObject {
        put("titre", e.title)
        if (e.description.isNotBlank()) put("consigne", e.description)
        put("statut", if (e.isActive(today)) "en cours, jour ${e.dayIndex(today)}/${e.days}" else if (e.stoppedOn != null) "arrêtée le ${e.lastDay}" else "terminée le ${e.plannedEnd}")
        put("periode", "${e.start} → ${e.lastDay} (comparée aux ${e.days} jours d'avant)")
        // Adherence is a fraction shown as a whole percent, and it is left out when it is unknown.
        r.adherence?.let { put("adherence_pct", (it * 100).roundToInt()) }
        // The sign of direction adds a favourable or unfavourable note, and zero adds nothing.
        put("conclusion", r.verdict.label + if (r.direction > 0) " (favorable)" else if (r.direction < 0) " (défavorable)" else "")
        put("jours_mesures", "${r.daysDuring} pendant, ${r.daysBefore} avant")
        put("effets", buildJsonArray {
            for (x in r.effects) {
                // An effect is skipped when its before mean, its during mean or its difference is
                // missing, so only fully measured metrics are listed.
                val avg = x.meanBefore ?: continue; val now = x.meanDuring ?: continue; val gap = x.diff ?: continue
                // The effect size uses the French locale, so 0.84 is printed as "0,8".
                add(JsonPrimitive("${x.metric.label} : ${fmtValue(avg, x.metric)} → ${fmtValue(now, x.metric)} (${fmtSigned(gap, x.metric)}, ${x.verdict.label.lowercase()}${x.effectSize?.let { ", taille d'effet ${String.format(Locale.FRENCH, "%.1f", it)}" } ?: ""}, confiance ${x.confidence.label})"))
            }
        })
    }

    /** Recent experiments with their measured effects. */
    fun experiments(list: List<Experiment>, state: HealthState, today: LocalDate): JsonArray = buildJsonArray {
        // Only experiments whose last day is within 120 days of today are kept. The newest starts
        // come first, and at most six are included.
        list.filter { !it.lastDay.isBefore(today.minusDays(120)) }.sortedByDescending { it.start }.take(6).forEach { e ->
            add(experiment(e, ExperimentStats.analyze(e, { ExperimentData.sample(state, it) }, today), today))
        }
    }

    fun goals(list: List<Goal>, state: HealthState, today: LocalDate): JsonArray = buildJsonArray {
        for (g in list) {
            // Five weeks are evaluated and the last of them is the current week. The recent list
            // leaves that week out, along with any week whose ok is null, so it holds at most the
            // four weeks the key refers to.
            val weeks = GoalEval.weeks(g, today, { day -> GoalData.day(state, day) }, 5)
            val cur = weeks.last(); val recent = weeks.dropLast(1).filter { it.ok != null }
            add(buildJsonObject {
                put("objectif", g.title)
                put("serie_en_cours", GoalEval.streak(g, today, { day -> GoalData.day(state, day) }).label)
                // Daily goals show the days achieved out of the days counted so far.
                // Sessions-per-week goals show sessions done against the target. Any other
                // non-daily goal is shown as an average VFC, or as a not-enough-nights message.
                put("semaine_en_cours", when (g.kind.cadence) {
                    GoalCadence.DAILY -> "${cur.done}/${cur.total} jours réussis"
                    else -> if (g.kind == GoalKind.SESSIONS_PER_WEEK) "${(cur.value?.toInt() ?: 0)}/${g.target} séances"
                    else cur.value?.let { "VFC moyenne ${it.roundToInt()} ms" } ?: "pas encore assez de nuits"
                })
                // The value is null when no past week could be judged; otherwise it is the number
                // of successful weeks out of those judged, for example "3/4".
                put("semaines_reussies_sur_4", if (recent.isEmpty()) JsonNull else JsonPrimitive("${recent.count { it.ok == true }}/${recent.size}"))
            })
        }
    }

    /** Experiments, goals and every registered fact block; each source is best-effort. */
    suspend fun progressFacts(db: AppDatabase, state: HealthState, today: LocalDate): JsonObject {
        // A failure loading experiments or goals is turned into an empty list, so that key is
        // simply left out.
        val exps = runCatching { ExperimentStore(db).all() }.getOrDefault(emptyList())
        val goals = runCatching { GoalStore(db).all() }.getOrDefault(emptyList())
        // A provider that throws or returns nothing is dropped. The others keep their registry
        // name as their key under autres_signaux.
        val others = providers.mapNotNull { (k, v) -> runCatching { v.facts(db, state, today) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { k to it } }
        return buildJsonObject {
            if (exps.isNotEmpty()) put("experiences", experiments(exps, state, today))
            if (goals.isNotEmpty()) put("objectifs", AiContext.goals(goals, state, today))
            if (others.isNotEmpty()) put("autres_signaux", buildJsonObject { others.forEach { (k, facts) -> put(k, JsonArray(facts.map { JsonPrimitive(it) })) } })
        }
    }

    /**
     * The full structured context for an insight at [date], as a JSON object.
     *
     * Includes the day at [date], the seven days ending at [date], the personal baselines,
     * the focus, the recent journal and the most recent points.
     */
    fun forPoint(
        state: HealthState,
        date: LocalDate,
        focus: JsonElement,
        journal: JsonElement,
        lastPoints: JsonArray,
        zone: ZoneId,
    ): JsonObject {
        // The week runs from the oldest day to the newest, from six days before date up to date
        // itself.
        val week = (6 downTo 0).map { date.minusDays(it.toLong()) }
        return buildJsonObject {
            // Only today gets the full day object. The seven-day entries below keep just the
            // scores, sleep and exercise minutes.
            put("aujourd_hui", day(state.day(date), state.score(date), zone))
            put("7_derniers_jours", buildJsonArray {
                for (day in week) {
                    add(buildJsonObject {
                        put("date", JsonPrimitive(day.toString()))
                        put("scores", scores(state.score(day)))
                        put("sommeil_min", state.day(day)?.sleep?.asleepMin.wholeOrNull())
                        put("minutes_exercice", state.day(day)?.exerciseMinutes.wholeOrNull())
                    })
                }
            })
            // Baselines are taken from the scores for date, so a date without scores gives a
            // baselines object whose values are all null.
            put("plages_normales_perso", baselines(state.score(date)?.baselines))
            put("focus", focus)
            put("journal_recent", journal)
            put("3_derniers_points", lastPoints)
        }
    }
}
