package com.braretix.coachsante.notify

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.points.PointsConfig
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.IllnessAssessment
import com.braretix.coachsante.scoring.IllnessLevel
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.strength.PlannedEffortEstimator
import com.braretix.coachsante.strength.Routine
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.strength.plannedOn
import com.braretix.coachsante.ui.screens.TodayCoach
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Key notifications: pure builders + timing gates.
 * No Android dependencies — all testable on the JVM.
 *
 *  - [WAKE] : recovery known, sleep session finished.
 *  - [ACTIVITY] : a qualifying session finished and has just been saved.
 */
object KeyNotify {

    const val WAKE = "after_wake"
    const val ACTIVITY = "after_activity"

    /**
     * Both durations are in milliseconds, to match epoch-millisecond timestamps.
     */
    const val MIN = 60_000L
    const val HOUR = 3_600_000L

    // ---------------------------------------------------------------------
    //  Morning gate
    // ---------------------------------------------------------------------

    /**
     * True if a sleep session ended within the last 6 h, is
     * not in the middle of a watch rewrite (stability), recovery is
     * known and the user looks awake.
     */
    fun morningDue(now: Long, zone: ZoneId, sleep: SleepSummary?,
                   hrHourly: List<Double?>, recovery: Int?,
                   appOpened: Boolean): Boolean {
        if (sleep == null) return false
        if (recovery == null) return false
        val sinceEndMs = now - sleep.end
        // Elapsed milliseconds since the session ended. A session ending after now, or more than 6
        // h ago, never triggers.
        if (sinceEndMs < 0 || sinceEndMs > 6 * HOUR) return false
        // A session modified within the last 30 min is treated as still being rewritten by the
        // watch.
        if (now - sleep.lastModified < 30 * MIN) return false
        // HR for the hour following the wake-up (end of session) means awake.
        // Without it, notify anyway once 1 h has passed since the end of the session.
        val wakeHour = Instant.ofEpochMilli(sleep.end).atZone(zone).hour
        // getOrNull turns an index past the list end into "no HR" instead of throwing. For
        // example, a wake hour of 23 looks up index 24.
        val hrAfter = hrHourly.getOrNull(wakeHour + 1)
        // Opening the app is enough on its own to count as awake.
        val awake = appOpened || hrAfter != null || sinceEndMs >= HOUR
        return awake
    }

    // ---------------------------------------------------------------------
    //  Builder: morning
    // ---------------------------------------------------------------------

    fun morning(
        state: HealthState,
        date: LocalDate,
        readiness: Readiness,
        planned: PlannedEffort?,
        status: StatusKind?,
        persona: com.braretix.coachsante.ai.Persona = com.braretix.coachsante.ai.Persona.FRIEND,
    ): Message? = morning(state, date, readiness, planned, status, PersonaVoice.of(persona))

    fun morning(
        state: HealthState, date: LocalDate,
        readiness: Readiness, planned: PlannedEffort?,
        status: StatusKind?, voice: Voice,
    ): Message? {
        // No score or recovery for the date means no morning message.
        val facts = morningFacts(state, date, readiness, planned, status) ?: return null
        return voice.morning(facts)
    }

    /**
     * Language-free morning decomposition, rendered by the Voice; the
     * copy lines (status, load logic, postpone list, sleep) stay French.
     * Null when there is no score or no recovery for the day yet.
     */
    fun morningFacts(
        state: HealthState,
        date: LocalDate,
        readiness: Readiness,
        planned: PlannedEffort?,
        status: StatusKind?,
    ): MorningFacts? {
        val scores = state.score(date) ?: return null
        val recovery = scores.recovery ?: return null
        val effortTarget = scores.effortTarget

        val line1Parts = mutableListOf("Récupération $recovery %")
        // Order matters: status beats readiness, INAPT beats a planned session, and the bare
        // effort target appears only when nothing is planned.
        when {
            status == StatusKind.SICK -> line1Parts += "statut malade : repos"
            status == StatusKind.PAUSED -> line1Parts += "en pause : pas d'objectif d'effort"
            readiness.level == ReadinessLevel.INAPT -> {
                line1Parts += "pause conseillée"
                if (planned != null) line1Parts += "si séance, charges à ${readiness.loadPct} %"
            }
            planned != null -> {
                line1Parts += "effort visé ≈ ${planned.effort} %"
                val names = planned.routines.joinToString(" + ") { it.name }
                // A plural "s" is added when more than one routine is advised.
                line1Parts += "$names conseillée" + if (planned.routines.size > 1) "s" else ""
                if (planned.loadPct < 100) line1Parts += "charges à ${planned.loadPct} %"
            }
            effortTarget != null -> {
                line1Parts += "effort visé ${effortTarget.first}–${effortTarget.last} %"
            }
        }

        // PAUSED has no mood of its own, so the tone follows readiness.
        val tone = when {
            status == StatusKind.SICK -> MorningMood.SICK
            readiness.level == ReadinessLevel.INAPT -> MorningMood.REST
            readiness.level == ReadinessLevel.ONE_ONLY -> MorningMood.ONE_ONLY
            readiness.level == ReadinessLevel.CAREFUL -> MorningMood.CAREFUL
            else -> MorningMood.GO
        }

        val lines = mutableListOf<String>()
        val sleep = state.day(date)?.sleep
        if (sleep != null) {
            val dur = hm(sleep.asleepMin)
            val sq = scores.sleep?.let { " (score $it)" } ?: ""
            lines += "Nuit : $dur de sommeil$sq"
        }
        // The postpone list is shown only at the ONE_ONLY level.
        if (readiness.level == ReadinessLevel.ONE_ONLY && readiness.postpone.isNotEmpty())
            lines += "À reporter : " + readiness.postpone.joinToString { it.name }
        // Empty when there is no sleep and nothing to postpone.
        val body = lines.joinToString(". ")

        return MorningFacts(
            mood = tone,
            recovery = recovery,
            line = line1Parts.joinToString(" · "),
            extra = body,
        )
    }

    /**
     * Planned effort of the advised session(s) for [date];
     * null when sick, paused or nothing is planned.
     */
    fun plannedEffort(
        state: HealthState,
        date: LocalDate,
        routines: List<Routine>,
        history: List<WorkoutSession>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): PlannedEffort? {
        // A SICK or PAUSED status for the day overrides any plan.
        val tl = StatusTimeline.forDay(state.statusPeriods, date, state.clock)?.kind
        if (tl == StatusKind.SICK || tl == StatusKind.PAUSED) return null
        val scheduled = TodayCoach.planned(routines, history, date)
        val readiness = TodayCoach.readiness(state, date, scheduled)
        val keptNames = readiness.keep.map { it.name }.toSet()
        // Only the advised sessions count: a routine planned today but not
        // kept by the readiness is left out of the objective.
        val effective = if (readiness.level == ReadinessLevel.ONE_ONLY)
            // Only today's routines that readiness did not keep are dropped. Routines not planned
            // on this date pass through unchanged.
            routines.filter { it.name in keptNames || !it.plannedOn(date) }
        else routines
        val pe = PlannedEffortEstimator.forDate(date, effective, history,
            { state.score(it)?.effort }, { state.day(it) }, zone)
            ?: return null
        // Le coupon (≈ X visé) se cale sur l'objectif du jour : charge
        // du jour appliquée au volume du plan, puis bornée à la cible d'effort.
        val loadPct = if (readiness.level == ReadinessLevel.GO) 100 else readiness.loadPct
        val scores = state.score(date)
        val target = scores?.effortTarget
        // Example: an estimate of 80 at 70 % load gives 56, and a target of 60–75 lifts it to 60.
        // The clamp can raise the effort as well as lower it.
        val effort = (pe.effort * loadPct / 100.0).roundToInt().let {
            if (target != null) it.coerceIn(target.first, target.last) else it
        }
        return pe.copy(effort = effort, loadPct = loadPct)
    }

    // ---------------------------------------------------------------------
    //  Evening builder
    // ---------------------------------------------------------------------

    private fun norm(m: Int): Int = ((m % 1440) + 1440) % 1440

    /** Minutes remaining until the optimal bedtime, normalised to 0..1439. */
    fun minutesUntilBed(nowMin: Int, plan: TonightPlan.Plan): Int =
        norm(plan.bedtime - nowMin)

    const val EVENING_LEAD_MIN = 45   // notif lands ~45 min before bedtime
    val EVENING_WINDOW = 25..60       // minutes before bedtime when the push may fire

    /**
     * Anchor ~45 min before the planned bedtime. Skip if it's too late tonight
     * ([TonightPlan.Plan.lateMin] > 0) or the bedtime is outside the evening/night range.
     */
    fun eveningDue(nowMin: Int, plan: TonightPlan.Plan): Boolean {
        // A positive lateMin means tonight's plan is already late, so no evening push.
        if (plan.lateMin > 0) return false
        // Bedtime is in minutes of the day. Only 1140..1439 (19:00–23:59) and 0..180 (00:00–03:00)
        // count as evening or night.
        if (plan.bedtime in 181..1139) return false // bedtime not in the evening/night range
        // Wraps across midnight. Now 23:30 (1410) and bedtime 00:30 (30) gives norm(−1380) = 60.
        val until = minutesUntilBed(nowMin, plan)
        // The window is wider than the 45 min lead, so a check that lands near the anchor rather
        // than on it still fires.
        return until in EVENING_WINDOW
    }

    /**
     * Minutes to wait so that the push lands [EVENING_LEAD_MIN] minutes
     * before bedtime. null = no delay (bedtime outside the evening/night
     * range, bedtime [EVENING_LEAD_MIN] minutes away or less, or more than 12 h away).
     */
    fun eveningDelayMin(nowMin: Int, plan: TonightPlan.Plan): Int? {
        if (plan.bedtime in 181..1139) return null // bedtime not in the evening/night range
        val until = minutesUntilBed(nowMin, plan)
        val delay = until - EVENING_LEAD_MIN
        // Example: now 21:00 (1260) and bedtime 23:30 (1410) gives until = 150, so the wait is 105
        // min. A bedtime more than 12 h away gives null.
        return delay.takeIf { until > EVENING_LEAD_MIN && until <= 12 * 60 }
    }

    fun evening(plan: TonightPlan.Plan, shiftMin: Int = 0,
                persona: com.braretix.coachsante.ai.Persona =
                    com.braretix.coachsante.ai.Persona.FRIEND): Message =
        evening(plan, shiftMin, PersonaVoice.of(persona))

    fun evening(plan: TonightPlan.Plan, shiftMin: Int, voice: Voice): Message =
        voice.evening(eveningFacts(plan, shiftMin))

    /** Language-free decomposition of the evening push (raw clock minutes). */
    fun eveningFacts(plan: TonightPlan.Plan, shiftMin: Int = 0): EveningFacts =
        EveningFacts(
            bed = clock(plan.bedtime + shiftMin),
            sleepFor = hm(plan.expectedSleepMin),
            windDown = clock(plan.windDown + shiftMin),
            wake = clock(plan.wake + shiftMin),
            debt = plan.need.debt.takeIf { it > 0 }?.let(::hm),
            cappedEarly = plan.cappedEarly,
        )

    // ---------------------------------------------------------------------
    //  Builder: activity
    // ---------------------------------------------------------------------

    fun workoutDue(now: Long, w: WorkoutSummary, minMinutes: Int): Boolean {
        // Sessions shorter than minMinutes never notify.
        if (w.minutes < minMinutes) return false
        val ago = now - w.end
        // The workout must have ended between 10 min and 3 h ago, and must not have been modified
        // in the last 10 min.
        if (ago < 10 * MIN || ago > 3 * HOUR) return false
        if (now - w.lastModified < 10 * MIN) return false
        return true
    }

    /**
     * Estimated recovery (hours) from session TRIMP (Banister): ratio of
     * the session TRIMP to the user's mean daily TRIMP (default 60, at least 20),
     * saturating towards +30 h over a 6 h base, +8 h if strength training,
     * widened (× up to 1.35) or narrowed (× down to 0.8) according to
     * today's recovery vs 55 neutral. Rounded to 2 h, clamp [6;72].
     */
    fun recoveryHours(trimp: Double, meanDailyTrimp: Double?,
                      recovery: Int?, strength: Boolean): Int {
        // The floor of 20 keeps a zero or tiny baseline from blowing up the ratio.
        val mean = (meanDailyTrimp ?: 60.0).coerceAtLeast(20.0)
        // Worked example: TRIMP 60 against a mean of 60 gives a ratio of 1, so 6 + 30 × (1 −
        // e^(−1/1.2)) ≈ 22.96 h. Strength adds 8 to make 30.96, and recovery 25 gives a factor of
        // 1.2, so ≈ 37.15 h, which rounds to 38.
        var h = 6.0 + 30.0 * (1 - exp(-(trimp / mean) / 1.2))
        if (strength) h += 8.0
        if (recovery != null)
            // Recovery 55 leaves the factor at 1, and every point below it lengthens the estimate.
            // The 0.8 floor is reached at recovery 85 and the 1.35 cap at about 2.
            h *= (1 + (55 - recovery) / 150.0).coerceIn(0.8, 1.35)
        // Rounds to an even number of hours. For example 23 h becomes 11.5, which rounds up to 12,
        // giving 24.
        return ((h / 2.0).roundToInt() * 2).coerceIn(6, 72)
    }

    fun workout(
        w: WorkoutSummary,
        s: DayScores?,
        planned: PlannedEffort?,
        zone: ZoneId,
        persona: com.braretix.coachsante.ai.Persona = com.braretix.coachsante.ai.Persona.FRIEND,
    ): Message = workout(w, s, planned, zone, PersonaVoice.of(persona))

    fun workout(w: WorkoutSummary, s: DayScores?, planned: PlannedEffort?,
                zone: ZoneId, voice: Voice): Message =
        voice.workout(workoutFacts(w, s, planned, zone))

    /**
     * Language-free decomposition. The line-2 copy (charge / effort /
     * target annotation / estimated recovery) stays French.
     */
    fun workoutFacts(
        w: WorkoutSummary,
        s: DayScores?,
        planned: PlannedEffort?,
        zone: ZoneId,
    ): WorkoutFacts {
        val strength = w.category == WorkoutCategory.STRENGTH
        // The baseline mean is used only once it is ready. Otherwise recoveryHours falls back to
        // 60.
        val mean = s?.baselines?.dailyTrimp?.takeIf { it.ready }?.mean
        val recH = recoveryHours(w.trimp, mean, s?.recovery, strength)

        val l2 = mutableListOf<String>()
        l2 += "Charge ${w.trimp.roundToInt()}"
        val eff = s?.effort
        if (eff != null) {
            val target = s?.effortTarget
            val objLbl = if (planned != null) " pour ≈ ${planned.effort} visé" else ""
            l2 += when {
                target == null -> "effort du jour $eff$objLbl"
                // The shortfall is measured to the low end of the target.
                eff < target.first -> "effort du jour $eff$objLbl (cible ${target.first}–${target.last} : encore ${target.first - eff} à faire)"
                eff > target.last -> "effort du jour $eff$objLbl (cible ${target.first}–${target.last} : dépassée)"
                else -> "effort du jour $eff$objLbl (dans la cible ${target.first}–${target.last})"
            }
        }
        // The estimated end of recovery is counted from the workout end. The day label is relative
        // to the workout's local date, not to now.
        val zdt = Instant.ofEpochMilli(w.end + recH * HOUR).atZone(zone)
        val today = Instant.ofEpochMilli(w.end).atZone(zone).toLocalDate()
        // Beyond two days, which is possible since the clamp allows up to 72 h, the French weekday
        // name is used.
        val day = when (zdt.toLocalDate()) {
            today -> "aujourd'hui"
            today.plusDays(1) -> "demain"
            today.plusDays(2) -> "après-demain"
            else -> zdt.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.FRENCH)
        }
        val time = "%02d:%02d".format(zdt.hour, zdt.minute)
        l2 += "récupération estimée ≈ $recH h (vers $day $time)"

        return WorkoutFacts(
            type = w.typeLabel,
            minutes = w.minutes,
            trimp = w.trimp.roundToInt(),
            line = l2.joinToString(" · ").replaceFirstChar { it.uppercase() },
        )
    }

    // ---------------------------------------------------------------------
    //  Builder: actionable illness
    // ---------------------------------------------------------------------

    fun illnessDue(a: IllnessAssessment, status: StatusKind?): Boolean =
        a.level == IllnessLevel.PROBABLE && status != StatusKind.SICK

    fun illness(a: IllnessAssessment, persona: com.braretix.coachsante.ai.Persona =
        com.braretix.coachsante.ai.Persona.FRIEND): Message = illness(a, PersonaVoice.of(persona))

    /**
     * The markers line is passed only when there are markers; otherwise the voice gets null.
     */
    fun illness(a: IllnessAssessment, voice: Voice): Message =
        voice.illness(a.markersLine.takeIf { a.markers.isNotEmpty() })

    // ---------------------------------------------------------------------
    //  Follow-ups
    // ---------------------------------------------------------------------

    /**
     * True if an enabled follow-up of this moment ([trigger]) is scheduled
     * TODAY (day filter + weekly cadence via dueWeek, end date not passed).
     */
    fun followUpToday(cfg: PointsConfig, trigger: String,
                      today: LocalDate, zone: ZoneId): Boolean {
        return cfg.followUps.any { u ->
            u.enabled && u.trigger == trigger
                && today.dayOfWeek.value in u.days
                && u.dueWeek(today, zone)
                // Fenêtre bornée : au-delà de endDate, plus aucun tir sur ce
                // trigger ; une date illisible ne bloque pas.
                && (u.endDate == null
                    || runCatching {
                        // The end date is inclusive, so a follow-up still fires on that day.
                        !today.isAfter(LocalDate.parse(u.endDate))
                    }.getOrDefault(true))
        }
    }

    // ---------------------------------------------------------------------
    //  Shared
    // ---------------------------------------------------------------------

    fun hm(minutes: Int): String =
        if (minutes >= 60) "${minutes / 60} h ${"%02d".format(minutes % 60)}"
        else "$minutes min"

    fun clock(minutes: Int): String {
        // Wraps into one day, so −30 gives 23:30 and 1500 gives 01:00. This lets shiftMin push
        // past midnight.
        val n = ((minutes % 1440) + 1440) % 1440
        return "%02d:%02d".format(n / 60, n % 60)
    }

    data class Message(val title: String, val body: String)
}
