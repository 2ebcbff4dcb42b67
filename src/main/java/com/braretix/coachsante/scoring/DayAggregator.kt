package com.braretix.coachsante.scoring

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Agrège un RawData complet en DayMetrics pour une date (bornes en heure locale
 * via l'horloge du jour). Inclut la timeline de stress.
 */
object DayAggregator {

    // Durée de récupération ajoutée après une séance : durée de la séance bornée à [10 min ; 2 h].
    const val RECOVERY_MIN_MS = 600_000L
    const val RECOVERY_MAX_MS = 7_200_000L

    fun aggregate(date: LocalDate, fullRaw: RawData, zone: ZoneId, ref: PhysioRef, mergeGapMin: Int = 90, bedtimeOverride: Long? = null, presorted: Boolean = false, clock: DayClock = DayClock.fixed(zone)): DayMetrics {
        // Bornes du jour calculées par l'horloge (fuseau actif) ; la fenêtre brute
        // est élargie de 20 h avant et 2 h après.
        val dayStart = clock.dayStart(date)
        // The day ends at the next day's start as given by the clock, not at dayStart + 24 h.
        val dayEnd = clock.dayStart(date.plusDays(1))
        // The raw window runs 20 h before dayStart and 2 h after dayEnd. This lets sleeps ending
        // up to 18 h before the day, workouts ending up to 2 h before it (for recovery windows),
        // and post-workout HR or markers just after midnight all be found.
        val raw = fullRaw.window(dayStart - 20 * 3_600_000L, dayEnd + 2 * 3_600_000L, presorted)

        val cutoffMorning = clock.at(date, LocalTime.of(18, 0))
        val merged = NightMerger.merge(raw.sleeps.filter { it.end > dayStart - 18 * 3_600_000L && it.end <= dayEnd }, mergeGapMin)
        // The main sleep is the longest merged block ending between midnight and 18:00 of this
        // date.
        val main = merged.filter { it.end >= dayStart && it.end <= cutoffMorning }.maxByOrNull { it.end - it.start }
        val naps = merged.filter {
            // Identity comparison: the main block is excluded by reference, not by equal content.
            // Naps must start and end within the day and last at most 3 h.
            it !== main && inDay(dayStart, dayEnd, it.end) && (it.end - it.start) <= 3 * 3_600_000L && it.start >= dayStart
        }.map { Nap(it.start, it.end, ((it.end - it.start) / 60_000L).toInt()) }

        val sleep = main?.let { summarizeSleep(it, raw.hr, bedtimeOverride, clock) }

        val dayHr = raw.hr.filter { inDay(dayStart, dayEnd, it.time) }.sortedBy { it.time }
        val workouts = raw.workouts.filter { inDay(dayStart, dayEnd, it.start) }.sortedBy { it.start }
            .map { summarizeWorkout(it, raw.hr, ref, raw.stepsFine.ifEmpty { raw.steps }) }

        val zm = HrZones.minutesInZones(dayHr, ref)
        val light = HrZones.lightMinutes(dayHr, ref)
        // TRIMP : les BPM pendant une séance (jusqu'à 10 min après la fin) comptent
        // via la séance ; les autres BPM comptent en charge quotidienne.
        val inWorkout = { t: Long -> workouts.any { t <= it.end + 10 * 60_000L && it.start <= t } }
        val hrOut = dayHr.filter { !inWorkout(it.time) }
        val dailyHrTrimp = HrZones.trimp(HrZones.minutesInZones(hrOut, ref), HrZones.lightMinutes(hrOut, ref))
        // Workout load is total load minus the load outside workouts, clamped so it never turns
        // negative.
        val wTrimp = (HrZones.trimp(zm, light) - dailyHrTrimp).coerceAtLeast(0.0)
        // Charge estimée par les pas hors séance ; on garde le maximum entre la
        // charge FC quotidienne et celle des pas.
        val totalSteps = sumIn(raw.steps, dayStart, dayEnd) ?: 0.0
        // Steps are prorated to each workout's overlap, so a partly covered interval counts only
        // in part.
        val stepsInWorkout = workouts.sumOf { sumIn(raw.steps, it.start, it.end) ?: 0.0 }
        val stepsOutside = (totalSteps - stepsInWorkout).coerceAtLeast(0.0)
        // Example: 8,000 steps outside workouts give 80 × 0.5 = 40.
        val stepsLoad = (stepsOutside / 100.0) * 0.5
        // Example: wTrimp 60, dailyHrTrimp 25, stepsLoad 40 give 60 + 40 = 100.
        val trimp = wTrimp + maxOf(dailyHrTrimp, stepsLoad)

        val sleepWindows = buildList {
            if (main != null) add(main.start to main.end)
            naps.forEach { add(it.start to it.end) }
        }
        val workoutWindows = raw.workouts
            .filter { it.end > dayStart - 2 * 3_600_000L && it.start < dayEnd }
            .map { it.start to it.end + (it.end - it.start).coerceIn(RECOVERY_MIN_MS, RECOVERY_MAX_MS) }

        // Timeline de stress par créneaux de 15 min (éveil, hors sommeil et séances)
        val awakeSamples = dayHr.filter { t -> !excluded(sleepWindows, workoutWindows, t.time) }
        val slotSum = DoubleArray(96); val slotN = IntArray(96)
        for (s in awakeSamples) {
            // Example: a sample 37 min after dayStart falls in slot 2. If the day spans more than
            // 24 h, samples past the 96th slot are dropped.
            val i = ((s.time - dayStart) / (15 * 60_000L)).toInt()
            if (i in 0..95) { slotSum[i] += s.bpm; slotN[i]++ }
        }
        // Le score de stress n'est émis que si le créneau a des BPM et n'est pas en mouvement.
        val moving = Stress.movingSlots(raw.stepsFine, dayStart)
        val stressSlots = (0..95).map { i ->
            if (slotN[i] == 0 || moving[i]) null else Stress.slotScore(slotSum[i] / slotN[i], ref)
        }

        // Moyenne des BPM par heure (24 créneaux depuis le début du jour), tous BPM de la journée.
        val hourSum = DoubleArray(24); val hourN = IntArray(24)
        for (s in dayHr) {
            // Same rule as the stress slots: only the first 24 hours after dayStart get an hourly
            // average.
            val i = ((s.time - dayStart) / 3_600_000L).toInt()
            if (i in 0..23) { hourSum[i] += s.bpm; hourN[i]++ }
        }
        val hourlyHr = (0..23).map { h -> if (hourN[h] == 0) null else hourSum[h] / hourN[h] }

        // Bornes de la nuit : sommeil principal, sinon [début du jour − 4 h ; début du jour + 8 h].
        val nightStart = main?.start ?: (dayStart - 4 * 3_600_000L)
        val nightEnd = main?.end ?: (dayStart + 8 * 3_600_000L)

        // HRV mesurées pendant le sommeil : entre l'endormissement et le réveil,
        // hors segments d'éveil.
        val hrvNight = sleep?.let { sl ->
            val sleepSeg = sl.segments.filter { it.l == 0 }
                .map { (sl.start + it.s * 60_000L)..(sl.start + it.e * 60_000L) }
            // Segment bounds are whole minutes from sl.start, so the awake exclusion is only
            // accurate to the minute. Bounds are inclusive.
            raw.hrv.filter { h ->
                h.time >= sl.onset && h.time <= sl.wake && sleepSeg.none { h.time in it }
            }
        } ?: emptyList()
        // Repli : HRV de la nuit [nightStart ; nightEnd + 1 h], sinon celles du jour.
        val hrvEff = hrvNight.ifEmpty {
            // nightValues takes the end before the start. Keep that argument order at call sites.
            nightValues(nightEnd, nightStart, raw.hrv).ifEmpty { dayValues(dayStart, dayEnd, raw.hrv) }
        }

        // Séances enrichies des marqueurs de la montre : récupération FC et effort.
        val workoutsW = workouts.map { w ->
            // Marqueur de récupération FC le plus récent, de 5 min avant à 15 min après la fin.
            val hrrMarker = ex(raw, "hr_recovery")
                .filter { it.start >= w.end - 5 * 60_000L && it.start <= w.end + 15 * 60_000L }
                .maxByOrNull { it.start }?.value
            // Effort de la montre (sinon estimé), marqueur le plus récent chevauchant la séance.
            val watchEffort = (ex(raw, "effort").filter { it.start < w.end + 15 * 60_000L && it.end > w.start - 5 * 60_000L }.ifEmpty { ex(raw, "effort_est") })
                .filter { it.start < w.end + 15 * 60_000L && it.end > w.start - 5 * 60_000L }
                .maxByOrNull { it.start }?.value
            // A recovery already computed from HR wins over the watch marker. Effort is null when
            // no marker overlaps the workout.
            w.copy(
                hrRecovery1 = w.hrRecovery1 ?: hrrMarker,
                effort = watchEffort
            )
        }

        // Signe d'apnée : vrai si un marqueur du jour vaut au moins 0,5.
        val apneaN = ex(raw, "sleep_apnea_sign").filter { inDay(dayStart, dayEnd, it.end) }
        // Tri-state: null when the day has no marker, false when markers exist but all are below
        // 0.5.
        val apneaSign = if (apneaN.isEmpty()) null else apneaN.any { it.value >= 0.5 }

        // Dépense active mesurée, sinon estimée par les pas.
        val movStepsD = sumIn(raw.steps, dayStart, dayEnd)
        val restActD = sumIn(raw.activeKcal, dayStart, dayEnd)
        // The estimate is used only when no active-calorie interval overlaps the day.
        val activeEstimated = if (restActD == null) Energy.fromSteps(movStepsD, ref.weightKg) else null

        // Geometric mean of positive HRV values: 20 and 80 ms give 40 ms. hrvOrigin is the origin
        // with the most HRV values. totalStepsCount holds steps outside workouts only.
        return DayMetrics(
            date = date.toString(),
            restingHr = dayValues(dayStart, dayEnd, raw.restingHr).map { it.value }.takeIf { it.isNotEmpty() }?.average(),
            // Moyenne géométrique des HRV positives
            hrv = hrvEff.map { it.value }.filter { it > 0.0 }.takeIf { it.isNotEmpty() }?.let { v ->
                Math.exp(v.map { ln(it) }.average())
            },
            hrvOrigin = hrvEff.groupBy { it.origin }.maxByOrNull { it.value.size }?.key,
            respiratory = nightValues(nightEnd, nightStart, raw.respiratory).ifEmpty { dayValues(dayStart, dayEnd, raw.respiratory) }.map { it.value }.takeIf { it.isNotEmpty() }?.average(),
            spo2 = nightValues(nightEnd, nightStart, raw.spo2).ifEmpty { dayValues(dayStart, dayEnd, raw.spo2) }.map { it.value }.takeIf { it.isNotEmpty() }?.average(),
            // Écart de température cutanée du jour, et température corrigée
            // (ligne de base + écart) quand la ligne de base existe.
            skinTempDelta = raw.skinTempDelta.filter { inDay(dayStart, dayEnd, it.end) }.map { it.value }.takeIf { it.isNotEmpty() }?.average(),
            skinTempC = raw.skinTempDelta.filter { inDay(dayStart, dayEnd, it.end) && it.baseline != null }.map { it.baseline!! + it.value }.takeIf { it.isNotEmpty() }?.average(),
            vo2max = dayValues(dayStart, dayEnd, raw.vo2max).lastOrNull()?.value,
            weightKg = dayValues(dayStart, dayEnd, raw.weight).lastOrNull()?.value,
            bodyFatPct = dayValues(dayStart, dayEnd, raw.bodyFat).lastOrNull()?.value,
            leanMassKg = dayValues(dayStart, dayEnd, raw.leanMass).lastOrNull()?.value,
            steps = sumIn(raw.steps, dayStart, dayEnd)?.toLong(),
            activeKcal = restActD ?: activeEstimated,
            activeKcalEstimated = restActD == null && activeEstimated != null,
            totalKcal = sumIn(raw.totalKcal, dayStart, dayEnd),
            distanceM = sumIn(raw.distance, dayStart, dayEnd),
            floors = sumIn(raw.floors, dayStart, dayEnd),

            sleep = sleep, naps = naps, workouts = workoutsW,
            trimp = trimp, workoutTrimp = wTrimp, dailyHrTrimp = dailyHrTrimp, stepsTrimp = stepsLoad,
            stepsOutside = stepsOutside.toLong(), zoneMinutes = zm, lightMinutes = light,
            // FC moyenne : éveil uniquement (hors sommeil et séances) ; min/max sur toute la journée.
            hrDayAvg = awakeSamples.map { it.bpm }.takeIf { it.isNotEmpty() }?.average(),
            hrDayMin = dayHr.minOfOrNull { it.bpm }, hrDayMax = dayHr.maxOfOrNull { it.bpm },
            hrSamples = dayHr.size,
            lastSampleAt = listOfNotNull(dayHr.lastOrNull()?.time, sleep?.wake).maxOrNull(),
            stress = stressSlots,
            hrHourly = hourlyHr,

            breathingDisturbances = mean(exNight(raw, nightEnd, nightStart, "breathing")),
            hrvRmssd = mean(exNight(raw, nightEnd, nightStart, "hrv_rmssd")).takeIf { it != null }
                ?: mean(exDay(raw, dayStart, dayEnd, "hrv_rmssd")),
            walkingHr = mean(exDay(raw, dayStart, dayEnd, "walking_hr")),
            daylightMin = total(raw, dayStart, dayEnd, "daylight_min"),

            // === MOUVEMENT ===
            watchExerciseMin = total(raw, dayStart, dayEnd, "exercise_min"),
            standMin = total(raw, dayStart, dayEnd, "stand_min"),
            walkingSpeedKmh = mean(exDay(raw, dayStart, dayEnd, "walking_speed")),
            // Stabilité de marche : marqueur le plus récent du jour.
            walkingSteadinessPct = exDay(raw, dayStart, dayEnd, "walking_steadiness").maxByOrNull { it.start }?.value,
            walkingAsymmetryPct = mean(exDay(raw, dayStart, dayEnd, "walking_asymmetry")),

            // === ENVIRONNEMENT ===
            noiseDb = mean(exDay(raw, dayStart, dayEnd, "noise_db")),
            noiseMaxDb = mean(exDay(raw, dayStart, dayEnd, "noise_db"))?.let {
                // The mean only acts as a presence check. The peak is the largest noise_db value
                // of the day, and null when there is none.
                exDay(raw, dayStart, dayEnd, "noise_db").maxOfOrNull { x -> x.value }
            },

            afibBurdenPct = ex(raw, "afib_burden").filter { inDay(dayStart, dayEnd, it.start) }
                .maxByOrNull { it.start }?.value,
            bpSys = mean(exDay(raw, dayStart, dayEnd, "bp_sys")),
            bpDia = mean(exDay(raw, dayStart, dayEnd, "bp_dia")),
            heartAlerts = (raw.extras.filter { it.kind in ExtraKinds.events && inDay(dayStart, dayEnd, it.start) }
                .map { it.kind }.distinct()) +
                if (apneaSign == true) listOf("sleep_apnea_sign") else emptyList(),
            sleepApneaSign = apneaSign,
            samsungEnergyScore = exDay(raw, dayStart, dayEnd, "samsung_energy_score").maxByOrNull { it.start }?.value,
            samsungSleepScore = ex(raw, "samsung_sleep_score")
                .filter { inDay(dayStart, dayEnd, it.end) }.maxByOrNull { it.end - it.start }?.value,
        )
    }

    // Filtres de fenêtres jour / nuit
    private fun inDay(dayStart: Long, dayEnd: Long, t: Long) = t in dayStart until dayEnd
    private fun excluded(sw: List<Pair<Long, Long>>, ww: List<Pair<Long, Long>>, t: Long):
        Boolean = sw.any { t in it.first..it.second } || ww.any { t in it.first..it.second }

    /** Valeurs de la nuit : [nightStart ; nightEnd + 1 h]. */
    private fun nightValues(nightEnd: Long, nightStart: Long, l: List<TimedValue>): List<TimedValue> {
        // Both ends are inclusive, and the range extends 1 h past nightEnd.
        return l.filter { it.time in nightStart..nightEnd + 3_600_000L }
    }
    /** Valeurs du jour : [dayStart ; dayEnd). */
    private fun dayValues(dayStart: Long, dayEnd: Long, l: List<TimedValue>) =
        l.filter { it.time in dayStart until dayEnd }
    private fun ex(raw: RawData, k: String) = raw.extras.filter { it.kind == k }
    /** Marqueurs journaliers (début dans le jour [dayStart ; dayEnd)). */
    private fun exDay(raw: RawData, dayStart: Long, dayEnd: Long, k: String) =
        raw.extras.filter { it.kind == k && inDay(dayStart, dayEnd, it.start) }
    /** Marqueurs de nuit (début ou fin dans [nightStart ; nightEnd + 1 h]). */
    private fun exNight(raw: RawData, nightEnd: Long, nightStart: Long, k: String) =
        raw.extras.filter { (it.kind == k) && ((it.start in nightStart..nightEnd + 3_600_000L) || (it.end in nightStart..nightEnd + 3_600_000L)) }
    private fun mean(l: List<ExtraValue>): Double? = l.map { it.value }.takeIf { it.isNotEmpty() }?.average()
    /** Somme des valeurs des marqueurs qui chevauchent le jour. */
    private fun total(raw: RawData, dayStart: Long, dayEnd: Long, k: String): Double? =
        ex(raw, k).filter { it.end > dayStart && it.start < dayEnd }.takeIf { it.isNotEmpty() }?.sumOf { it.value }

    // Somme des intervalles au prorata de leur recouvrement avec [from ; to)
    private fun sumIn(l: List<IntervalValue>, from: Long, to: Long): Double? {
        val hits = l.filter { it.end > from && it.start < to }
        if (hits.isEmpty()) return null
        return hits.sumOf { s ->
            val dur = (s.end - s.start).coerceAtLeast(1L)
            val ov = (min(s.end, to) - max(s.start, from)).coerceAtLeast(0L)
            // intervalle instantané (fin == début) : imputé en entier
            if (s.end == s.start) s.value else s.value * ov.toDouble() / dur
        }
    }

    fun summarizeSleep(s: RawSleep, hr: List<HrSample>, bedtimeOverride: Long? = null, clock: DayClock? = null): SleepSummary {
        // Liste plate des stades
        val stages = SleepStages.flatten(s.stages)
        // ASLEEP alone does not count as detailed stages, so REM/deep/light stay null.
        val hasStages = stages.any { it.type in setOf(StageType.REM, StageType.LIGHT, StageType.DEEP) }
        // ASLEEP (sommeil non détaillé) compte comme sommeil.
        val sleepStages = stages.filter {
            it.type in setOf(StageType.REM, StageType.LIGHT, StageType.DEEP, StageType.ASLEEP)
        }
        val onset = sleepStages.minOfOrNull { it.start } ?: s.start
        val wake = sleepStages.maxOfOrNull { it.end } ?: s.end
        // Temps au lit borné à 1 h 30 avant l'endormissement et 1 h après le réveil.
        val inBedStart = kotlin.math.max(s.start, onset - 90 * 60_000L)
        val inBedEnd = min(s.end, wake + 60 * 60_000L)
        val inBed = ((inBedEnd - inBedStart) / 60_000L).toInt()
        // Sommeil compté dans la plage bornée [inBedStart ; inBedEnd].
        val inAsleep = if (sleepStages.isEmpty()) inBed
        else sleepStages.sumOf {
            (min(it.end, inBedEnd) - max(it.start, inBedStart)).coerceAtLeast(0L) / 60_000.0
        }.toInt()

        // Coucher : override s'il tombe dans [début − 3 h ; endormissement], sinon début
        // des éveils initiaux (ou début du bloc), borné au début de la plage du lit.
        val bedtime = bedtimeOverride?.takeIf { it in (s.start - 3 * 3_600_000L)..onset }
            ?: max(stages.takeWhile { it.type == StageType.AWAKE || it.type == StageType.OUT_OF_BED }.minOfOrNull { it.start } ?: s.start, inBedStart)

        // Segments d'hypnogramme en minutes depuis le début : 0 éveil, 1 REM, 2 léger, 3 profond
        val segments = stages.map {
            val code = when (it.type) {
                StageType.AWAKE, StageType.OUT_OF_BED -> 0; StageType.REM -> 1
                StageType.LIGHT, StageType.ASLEEP -> 2; StageType.DEEP -> 3
            }
            // Minutes are counted from s.start and truncated.
            StageSeg(((it.start - s.start) / 60_000L).toInt(), ((it.end - s.start) / 60_000L).toInt(), code)
        }

        val night = hr.filter { it.time >= onset && it.time <= wake }.sortedBy { it.time }
        // FC nocturne la plus basse lissée par moyenne glissante (5 min), et moyenne
        // glissante la plus basse sur 30 min (au moins 3 échantillons).
        val restingHrNight = rollingMin(night, 5 * 60_000L)
        val hrLow30Avg = rollingMin(night, 30 * 60_000L, minN = 3)
        val awake = stages.filter { it.type == StageType.AWAKE || it.type == StageType.OUT_OF_BED }.map { it.start..it.end }
        // Samples falling inside an awake stage, bounds included, are left out.
        val asleepHr = night.filter { b -> awake.none { b.time in it } }.map { it.bpm }
        // FC moyenne pendant le sommeil, hors éveils, seulement avec au moins 10 échantillons.
        val hrMhr = asleepHr.takeIf { it.size >= 10 }?.average()

        return SleepSummary(
            start = s.start, end = s.end, onset = onset, wake = wake,
            inBedMin = inBed, asleepMin = inAsleep.coerceAtMost(inBed),
            awakeMin = (inBed - inAsleep).coerceAtLeast(0),
            // Phases null sans stades détaillés.
            remMin = if (hasStages) minutes(stages, StageType.REM) else null,
            deepMin = if (hasStages) minutes(stages, StageType.DEEP) else null,
            // Léger = LIGHT + ASLEEP.
            lightMin = if (hasStages) minutes(stages, StageType.LIGHT) + minutes(stages, StageType.ASLEEP) else null,
            latencyMin = ((onset - bedtime) / 60_000L).toInt().coerceAtLeast(0),
            hasStages = hasStages, segments = segments,
            hrAvg = night.map { it.bpm }.takeIf { it.isNotEmpty() }?.average(),
            hrLowest = restingHrNight, hrLow30 = hrLow30Avg,
            hrAsleep = hrMhr,
            sourceIds = s.id.split('+'), lastModified = s.lastModified, origin = s.origin,
            pieces = NightMerger.pieces(s),
            onsetLocalMin = clock?.minuteOfDay(onset) ?: -1,
            wakeLocalMin = clock?.minuteOfDay(wake) ?: -1,
            offsetMin = clock?.offsetMinutes(wake),
        )
    }
    // Somme de la durée (min) d'une phase.
    private fun minutes(stages: List<Stage>, type: StageType): Int =
        stages.filter { it.type == type }.sumOf { (it.end - it.start) / 60_000.0 }.toInt()

    // Minimum des moyennes glissantes sur une fenêtre temporelle `windowMs` ; une fenêtre
    // compte si elle a au moins minN échantillons (ou si la série entière est plus courte).
    // Repli sur le BPM minimal si aucune fenêtre ne compte.
    private fun rollingMin(samples: List<HrSample>, windowMs: Long, minN: Int = 2): Double? {
        if (samples.isEmpty()) return null
        var best = Double.MAX_VALUE
        var j = 0; var sum = 0.0
        for (i in samples.indices) {
            sum += samples[i].bpm
            // retire les échantillons sortis de la fenêtre [t_i − windowMs ; t_i]
            while (samples[i].time - samples[j].time > windowMs) { sum -= samples[j].bpm; j++ }
            val n = i - j + 1
            // With fewer samples than minN in the whole series, every window counts. With minN = 3
            // and 2 samples, the averages are still used.
            if (n >= minN || samples.size < minN) best = min(best, sum / n)
        }
        // Falls back to the lowest single BPM when no window qualified.
        return if (best != Double.MAX_VALUE) best else samples.minOf { it.bpm }
    }

    fun summarizeWorkout(w: RawWorkout, hr: List<HrSample>, ref: PhysioRef, steps: List<IntervalValue> = emptyList()): WorkoutSummary {
        val inside = hr.filter { it.time >= w.start && it.time <= w.end }.sortedBy { it.time }
        // Minutes par zone de FC pendant la séance
        val zm = HrZones.minutesInZones(inside, ref, 2 * 60_000L)
        // FC de fin : moyenne des BPM des 30 dernières secondes.
        val hrEnd = inside.filter { it.time >= w.end - 30_000L }.map { it.bpm }
            .takeIf { it.isNotEmpty() }?.average()
        // FC après l'arrêt : moyenne des BPM entre +40 s et +80 s après la fin.
        val hrPost = hr.filter { it.time >= w.end + 40_000L && it.time <= w.end + 80_000L }
            .map { it.bpm }.takeIf { it.isNotEmpty() }?.average()

        return WorkoutSummary(
            id = w.id, origin = w.origin, typeLabel = w.typeLabel, category = w.category, start = w.start, end = w.end,
            minutes = ((w.end - w.start) / 60_000L).toInt(), kcal = w.kcal, distanceM = w.distanceM,
            avgHr = inside.map { it.bpm }.takeIf { it.isNotEmpty() }?.average(),
            maxHr = inside.maxOfOrNull { it.bpm },
            trimp = HrZones.trimp(zm), zoneMinutes = zm,
            hrRecovery1 = if (hrEnd != null && hrPost != null) hrEnd - hrPost else null,
            lastModified = w.lastModified,
            // Pas dans la séance, null si aucun
            steps = sumIn(steps, w.start, w.end)?.roundToLong()?.takeIf { it > 0L },
        )
    }
    /**
     * Example: 23:45 in the zone gives 1425.
     */
    fun minuteOfDay(t: Long, zone: ZoneId): Int = Instant.ofEpochMilli(t).atZone(zone).toLocalTime().let { it.hour * 60 + it.minute }
}
