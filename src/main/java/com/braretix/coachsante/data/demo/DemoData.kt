/*
 * Builds a synthetic athlete's health data for a date range, deterministic for given dates, zone
 * and now. plan maps each date to an optional session using a generator seeded only by that date.
 * generate walks day by day and calls plan twice per day: yesterday's session sets the night's
 * load, and today's shapes daytime heart rate, the workout record and steps. Every draw comes from
 * generators seeded by the epoch day. Each series is gated on now, so the current day only shows
 * what has already happened.
 */
package com.braretix.coachsante.data.demo

import com.braretix.coachsante.scoring.HrSample
import com.braretix.coachsante.scoring.IntervalValue
import com.braretix.coachsante.scoring.RawData
import com.braretix.coachsante.scoring.RawSleep
import com.braretix.coachsante.scoring.RawWorkout
import com.braretix.coachsante.scoring.Stage
import com.braretix.coachsante.scoring.StageType
import com.braretix.coachsante.scoring.TimedValue
import com.braretix.coachsante.scoring.WorkoutCategory
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.random.Random

/**
 * Semaine fictive d'un sportif de plein air — générée localement, déterministe
 * (graine = date). Toutes les mesures portent l'origine dédiée [ORIGIN].
 */
object DemoData {
    /**
     * Every sample, sleep and workout that generate emits carries this string as its origin.
     */
    const val ORIGIN = "demo.coachsante"

    /** Prévu le jour [date], ou null si journée de repos. */
    fun plan(date: LocalDate): DemoPlan? {
        // Seeded from the date alone and separate from generate's per-day generator, so calling
        // plan never shifts generate's draws, and a date always yields the same plan.
        val r = Random(date.toEpochDay() * 31 + 7)
        // About 8 % of days, whatever the weekday, become rest days before the weekday mapping;
        // this draw comes first, so the later minute and coin draws keep their place.
        if (r.nextDouble() < 0.08) return null
        return when (date.dayOfWeek) {
            DayOfWeek.MONDAY -> DemoPlan("Musculation", WorkoutCategory.STRENGTH, 18.5, 55, 0.62)
            DayOfWeek.WEDNESDAY -> null
            DayOfWeek.FRIDAY -> DemoPlan("Vélo", WorkoutCategory.CARDIO, 12.5, 55, 0.66)
            DayOfWeek.THURSDAY -> DemoPlan("Musculation", WorkoutCategory.STRENGTH, 18.5, 60, 0.64)
            // Saturday and Tuesday have variable length: 62–76 and 38–47 minutes.
            DayOfWeek.SATURDAY -> DemoPlan("Course à pied", WorkoutCategory.CARDIO, 9.5, 62 + r.nextInt(15), 0.74)
            // Half of the Sundays that survive the rest-day draw get a walk; the rest are rest
            // days.
            DayOfWeek.SUNDAY -> if (r.nextBoolean()) DemoPlan("Marche", WorkoutCategory.OTHER, 15.0, 50, 0.45) else null
            DayOfWeek.TUESDAY -> DemoPlan("Course à pied", WorkoutCategory.CARDIO, 7.0, 38 + r.nextInt(10), 0.78)
        }
    }

    /**
     * now defaults to the clock; passing a fixed value makes the output fully reproducible.
     */
    fun generate(from: LocalDate, to: LocalDate, zone: ZoneId, now: Long = System.currentTimeMillis()): RawData {
        val hr = ArrayList<HrSample>()
        val rhr = ArrayList<TimedValue>()
        val hrv = ArrayList<TimedValue>()
        val spo2 = ArrayList<TimedValue>()
        val resp = ArrayList<TimedValue>()
        val temp = ArrayList<IntervalValue>()
        val vo2 = ArrayList<TimedValue>()
        val weight = ArrayList<TimedValue>()
        val fat = ArrayList<TimedValue>()
        val lean = ArrayList<TimedValue>()
        val sleeps = ArrayList<RawSleep>()
        val workouts = ArrayList<RawWorkout>()
        val steps = ArrayList<IntervalValue>()
        val active = ArrayList<IntervalValue>()
        val total = ArrayList<IntervalValue>()
        val dist = ArrayList<IntervalValue>()
        val floors = ArrayList<IntervalValue>()

        // Starts one day early, so the night and day before from are generated too.
        var d = from.minusDays(1)
        while (!d.isAfter(to)) {
            // Every value for day d comes from this generator, or one seeded from it, in a fixed
            // order; adding, removing or moving a draw shifts all later values for that day.
            val r = Random(d.toEpochDay())
            // Local midnight of d in zone; at turns an hour offset into epoch ms, and negative
            // hours land on the previous evening, e.g. at(-0.75) is 23:15 the day before.
            val day0 = d.atStartOfDay(zone).toInstant().toEpochMilli()
            fun at(h: Double) = day0 + (h * 3_600_000).roundToLong()
            // Progression lente, cyclique sur 3650 jours
            val trend = (d.toEpochDay() % 3650).toDouble() / 3650.0

            // Séance de la veille : sa charge pèse sur la nuit
            val y = d.minusDays(1)
            val prevPlan = plan(y)
            val weekend = d.dayOfWeek == DayOfWeek.SATURDAY || d.dayOfWeek == DayOfWeek.SUNDAY
            // Yesterday's load is intensity times hours, or zero after a rest day; e.g. Monday's
            // 55 min at 0.62 gives about 0.57, adding about 0.9 bpm to Tuesday's resting rate.
            val load = (prevPlan?.intensity ?: 0.3) * ((prevPlan?.minutes ?: 0) / 60.0)

            // ── Métriques du matin (issues de la nuit précédente) ──
            val rhrVal = 53.5 - trend * 2.0 + load * 1.6 + r.nextDouble(-1.4, 1.4) +
                if (r.nextDouble() < 0.06) 4.0 else 0.0
            // Bedtime is 23:15 the previous evening, 0.7 h later on weekends, ±0.6 h; stages,
            // night heart rate and the temperature interval all start here.
            val cursor = at(-0.75 + (if (weekend) 0.7 else 0.0) + r.nextDouble(-0.6, 0.6))
            val asleep = (7.1 + if (weekend) 0.6 else 0.0) + r.nextDouble(-0.9, 0.8)
            val latencyMs = (6 + r.nextInt(20)) * 60_000L
            // The 6–25 minute latency becomes the first AWAKE stage.
            val sleepStart = cursor + latencyMs
            val sleepEnd = sleepStart + (asleep * 3_600_000).roundToLong()
            val stages = ArrayList<Stage>()
            stages += Stage(cursor, sleepStart, StageType.AWAKE)
            var st = sleepStart
            var progress = 0
            // Each pass emits one cycle of light, deep, light and REM plus an optional wake; deep
            // runs longer and REM shorter while the cycle starts within the first 40 % of time in
            // bed. Every stage lasts at least two minutes, so st always advances and the loop
            // ends.
            while (st < sleepEnd) {
                val frac = (st - cursor).toDouble() / (sleepEnd - cursor)
                val seq = listOf(
                    StageType.LIGHT to (18 + r.nextInt(12)),
                    StageType.DEEP to ((if (frac < 0.4) 32 else 10) + r.nextInt(10)),
                    StageType.LIGHT to (14 + r.nextInt(10)),
                    StageType.REM to ((if (frac < 0.4) 12 else 26) + r.nextInt(10)),
                )
                val tail = if (r.nextDouble() < 0.35) listOf(StageType.AWAKE to (2 + r.nextInt(6))) else emptyList()
                for ((type, minutes) in seq + tail) {
                    // Clips the stage at sleepEnd; the break below then drops the rest of the
                    // cycle.
                    val e = minOf(sleepEnd, st + minutes * 60_000L)
                    if (e > st) stages += Stage(st, e, type)
                    st = e
                    if (st >= sleepEnd) break
                }
                progress++
            }
            // A final 3–14 minute wake extends time in bed past sleepEnd.
            val sleepEndReal = sleepEnd + (3 + r.nextInt(12)) * 60_000L
            stages += Stage(sleepEnd, sleepEndReal, StageType.AWAKE)

            // Drawn before the now check, so whether the night is recorded does not move this draw
            // in the sequence.
            val split = r.nextDouble() < 0.08   // ~8 % des nuits coupées en deux
            if (sleepEndReal < now) {  // on n'ajoute jamais un sommeil non terminé
                if (split) {
                    // The halves meet at the midpoint of time in bed and resume 40 minutes later;
                    // a stage straddling midStart or resume falls in neither half.
                    val midStart = cursor + (sleepEndReal - cursor) / 2
                    val resume = midStart + 40 * 60_000L
                    sleeps += RawSleep("demo-s-$d-a", ORIGIN, cursor, midStart,
                        stages.filter { it.end <= midStart }, midStart)
                    sleeps += RawSleep("demo-s-$d-b", ORIGIN, resume, sleepEndReal,
                        stages.filter { it.start >= resume }, sleepEndReal + 10 * 60_000L)
                } else {
                    sleeps += RawSleep("demo-s-$d", ORIGIN, cursor, sleepEndReal,
                        stages, sleepEndReal + 5 * 60_000L)
                }
            }

            // ── FC intra-nuit (échantillonnée 5 min, sur toute la période au lit) ──
            val rh = Random(r.nextLong())
            // rh and ra are seeded from r because their sample counts depend on now; drawing those
            // samples from r itself would shift every later value of the day as time passes.
            val ra = Random(r.nextLong())
            var t = cursor
            while (t < sleepEndReal && t < now) {
                // Linear lookup of the stage covering t: awake adds 7 bpm, REM 3, deep subtracts
                // 2.
                val stage = stages.firstOrNull { t >= it.start && t < it.end }?.type
                val drift = when (stage) { StageType.DEEP -> -2.0; StageType.REM -> 3.0; StageType.AWAKE -> 7.0; else -> 0.0 }
                hr += HrSample(t, rhrVal + 3.0 + drift + rh.nextDouble(-1.5, 1.5), ORIGIN)
                t += 5 * 60_000L
            }

            // ── Journée ──
            val todayPlan = plan(d)
            // Session start is the plan's hour ±0.3 h; on rest days ws and we stay null, keeping
            // inWorkout false all day.
            val ws = todayPlan?.let { at(it.startHour + r.nextDouble(-0.3, 0.3)) }
            val we = todayPlan?.let { ws!! + it.minutes * 60_000L }
            var dt = sleepEndReal

            // Cadence : 15 s pendant une séance, 4 à 7 min au repos.
            while (dt < at(22.7) && dt < now) {
                // The range is inclusive, so a sample at exactly we still counts as in the
                // session.
                val inWorkout = ws != null && dt in ws..we!!
                val bpm = if (inWorkout) {
                    val u = (dt - ws!!).toDouble() / (we!! - ws)
                    // Peak scales with intensity, e.g. 100 + 75 × 0.78 ≈ 158.5 bpm for Tuesday's
                    // run; strength swings quickly between 50 % and 100 % of peak, cardio rises to
                    // peak at mid-session, and both are floored at 20 above resting.
                    val peak = 100 + 75 * todayPlan!!.intensity
                    val wave = if (todayPlan.category == WorkoutCategory.STRENGTH)
                        0.75 + 0.25 * sin(u * 40) else 0.8 + 0.2 * sin(Math.PI * u)
                    (peak * wave + rh.nextDouble(-4.0, 4.0)).coerceAtLeast(rhrVal + 20)
                } else {
                    // Hours since local midnight; this hr shadows the sample list only inside this
                    // branch. Monday to Friday, 9:30–11:30 adds up to 14 bpm of stress.
                    val hr = (dt - day0).toDouble() / 3_600_000.0
                    val stress = if (hr in 9.5..11.5 && d.dayOfWeek.value <= 5) 14.0 * rh.nextDouble() else 0.0
                    rhrVal + 16 + 6 * sin(hr / 24 * 2 * Math.PI) + stress + rh.nextDouble(-4.0, 6.0)
                }
                hr += HrSample(dt, bpm, ORIGIN)
                // 4–7 minutes between resting samples.
                dt += if (inWorkout) 15_000L else (4 + rh.nextInt(4)) * 60_000L
            }
            // Mesures matinales seulement si le réveil est déjà passé :
            // jamais de données « dans le futur ».
            if (sleepEnd < now) {
                // Resting rate is stamped an hour after waking and needs that hour to have passed;
                // the other morning values only need sleepEnd.
                if (sleepEnd + 60 * 60_000L < now) rhr += TimedValue(sleepEnd + 60 * 60_000L, rhrVal, ORIGIN)
                hrv += TimedValue(sleepEnd - 30 * 60_000L,
                    (62 + 10 * trend - 9 * load + r.nextDouble(-9.0, 9.0)).coerceAtLeast(22.0), ORIGIN)
                spo2 += TimedValue(sleepEnd - 2 * 3_600_000L, 96.6 + r.nextDouble(-1.0, 1.0), ORIGIN)
                resp += TimedValue(sleepEnd - 90 * 60_000L,
                    14.4 + r.nextDouble(-0.6, 0.6) + if (rhrVal > 57) 0.8 else 0.0, ORIGIN)
                // Like respiration, the delta rises when rhrVal exceeds 57, e.g. on a night with
                // the 4 bpm spike.
                temp += IntervalValue(cursor, sleepEnd,
                    r.nextDouble(-0.25, 0.25) + if (rhrVal > 57) 0.35 else 0.0, ORIGIN, 36.3)
            }

            // VO2max + poids (en fréquence réaliste : espacés, pas chaque jour)
            if (d.dayOfWeek == DayOfWeek.SUNDAY && sleepEnd < now) {
                // Sundays only, stamped at 10:00; 43 + 30 × trend rises across the 3650-day cycle.
                val vo2Val = 43 + 3 * trend * 10 + r.nextDouble(-0.6, 0.6)
                if (at(10.0) < now) vo2 += TimedValue(at(10.0), vo2Val, ORIGIN)
            }
            // About 40 % of days get a weigh-in 20 minutes after waking; lean mass is 79 % of
            // weight.
            if (r.nextDouble() < 0.4 && sleepEnd < now) {
                val kg = 76.8 - trend * 1.2 * 10 + r.nextDouble(-0.4, 0.4)
                val fatPct = 17.5 - trend * 0.8 * 10 + r.nextDouble(-0.4, 0.4)
                if (sleepEnd + 20 * 60_000L < now) {
                    weight += TimedValue(sleepEnd + 20 * 60_000L, kg, ORIGIN)
                    fat += TimedValue(sleepEnd + 20 * 60_000L, fatPct, ORIGIN)
                    lean += TimedValue(sleepEnd + 20 * 60_000L, kg * 0.79, ORIGIN)
                }
            }

            // Séance enregistrée une fois terminée
            if (todayPlan != null && we!! < now) {
                // kcal is minutes × (5 + 8 × intensity), e.g. 40 min at 0.78 gives 449.6; distance
                // uses a per-minute factor chosen by exact label match, null for strength.
                val kcal = todayPlan.minutes * (5.0 + 8 * todayPlan.intensity)
                workouts += RawWorkout(
                    "demo-w-$d",
                    ORIGIN,
                    ws!!, we,
                    todayPlan.label, todayPlan.category,
                    we + 2 * 60_000L, kcal,
                    when (todayPlan.label) {
                        "Course à pied" -> todayPlan.minutes * 175.0
                        "Vélo" -> todayPlan.minutes * 420.0
                        "Marche" -> todayPlan.minutes * 85.0
                        else -> null
                    },
                )
            }

            // Activité du jour → tranches horaires (pics à midi et en fin de journée)
            val daySteps = 6500 + ra.nextInt(5500) + (if (todayPlan?.label == "Course à pied") todayPlan!!.minutes * 160 else 0)
            val dayFloors = (4 + ra.nextInt(12)).toDouble()
            // The 16 slots from 7 to 22 weigh 1.6 at 12, 13, 18 and 19 and 1.0 elsewhere,
            // totalling 4 × 1.6 + 12 = 18.4, so all slots' steps sum to daySteps, which adds 160
            // per running minute.
            for (h in 7..22) {
                val s = at(h.toDouble())
                // Stops at the first hour not yet completed, so the current day fills slot by
                // slot.
                if (s + 3_600_000L > now) break
                val w = if (h in 12..13 || h in 18..19) 1.6 else 1.0
                steps += IntervalValue(s, s + 3_600_000L, daySteps * w / 18.4, ORIGIN)
                active += IntervalValue(s, s + 3_600_000L, 28 + ra.nextDouble(0.0, 18.0), ORIGIN)
                total += IntervalValue(s, s + 3_600_000L, 98 + ra.nextDouble(0.0, 18.0), ORIGIN)
                // Distance is 0.74 per step of the slot.
                dist += IntervalValue(s, s + 3_600_000L, daySteps * w / 18.4 * 0.74, ORIGIN)
            }
            if (at(13.0) <= now) {
                // Floors come as one noon interval, once 13:00 is reached.
                floors += IntervalValue(at(12.0), at(13.0), dayFloors, ORIGIN)
            }

            d = d.plusDays(1)
        }

        return RawData(
            hr = hr, restingHr = rhr, hrv = hrv, spo2 = spo2, respiratory = resp, skinTempDelta = temp, vo2max = vo2, weight = weight,
            bodyFat = fat, leanMass = lean, sleeps = sleeps, workouts = workouts, steps = steps,
            activeKcal = active, totalKcal = total, distance = dist, floors = floors,
        )
    }

    /** Une séance prévue pour un jour. */
    data class DemoPlan(val label: String, val category: WorkoutCategory, val startHour: Double, val minutes: Int, val intensity: Double)
}
