/*
 * Builds the data behind each rubric of the Activity screen: the headline value, the daily series,
 * the thresholds or bands, and the French texts for one ActivityMetric over a period ending on a
 * given day. build is the entry point. For the day view it recurses into the week view and
 * extracts that day's value. Otherwise it takes the period's window and either computes the metric
 * here or hands it to Vitals or SleepMetrics. The helpers feed build: dayKm for steps and
 * distance, cumulate for running totals, and loadSeries with its daily and data-day providers for
 * training load. dayValues turns a built series back into per-day values, which the day view and
 * yearValues use.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.Profile
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.scoring.BioAge
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.HrZones
import com.braretix.coachsante.scoring.LoadState
import com.braretix.coachsante.scoring.LoadStatus
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.scoring.TrainingLoad
import com.braretix.coachsante.strength.StrengthStats
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Construction des métriques de l'écran Activité : valeur, série, seuils et textes de chaque rubrique.
 */
object ActivityMetrics {

    /**
     * A getter, so the system default zone is read again on each use rather than fixed once when
     * the object is initialised.
     */
    private val zone get() = ZoneId.systemDefault()

    /**
     * Short French date, used for the period range label and for single "as of" dates.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)

    /**
     * Long French weekday and month, used only for the day view's date label, which gets a capital
     * first letter there.
     */
    private val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

    // Bandes de récupération cardiaque (1 min).
    private val hrrBands get() = listOf(
        Band(12.0, "Faible", CoachColors.alert),
        Band(20.0, "Moyen", CoachColors.warn),
        Band(30.0, "Bon", CoachColors.normal),
        Band(40.0, "Très bon", CoachColors.normal),
        Band(Double.MAX_VALUE, "Excellent", CoachColors.above)
    )

    /** km d'un jour ET s'il est ESTIMÉ depuis les pas (sinon mesuré au capteur), pour
     *  étiqueter correctement la ligne et son info. */
    fun dayKm(d: DayMetrics?, heightCm: Double?): Pair<Double, Boolean>? {
        // A missing day gives null rather than zero, so callers can show no value instead of a
        // false "0 km".
        d ?: return null
        // Zero or negative sensor distance and step counts count as absent, so a day with 0 m
        // measured can still be estimated from its steps.
        val measured = d.distanceM?.takeIf { it > 0 }
        val steps = d.steps?.takeIf { it > 0 }
        if (steps != null) {
            // Measured distance is kept only if it is at least 0.4 m per step. For example, 8 000
            // steps with 2 500 m measured fails the 3 200 m floor, so the day falls through to the
            // estimate.
            if (measured != null && measured >= steps * 0.4) return measured / 1000.0 to false
            // Stride is 0.415 × height in metres. A height of 180 cm gives 0.747 m. An unknown
            // height, or one outside 120–230 cm, uses 0.75 m.
            val stride = if (heightCm != null && heightCm in 120.0..230.0) 0.415 * heightCm / 100.0 else 0.75
            // The estimate never goes below what the sensor measured. With 8 000 steps × 0.747 m =
            // 5 976 m against 2 500 m, the result is 5.976 km, flagged as estimated.
            return max(steps * stride, measured ?: 0.0) / 1000.0 to true
        }
        // With no usable steps, only the measured distance can be returned, marked as measured. If
        // there is none, the result is null.
        return measured?.let { it / 1000.0 to false }
    }

    /** Valeur par jour d'une série : telle quelle si elle est instantanée, sinon l'écart
     *  d'un jour sur l'autre de son cumul. */
    fun dayValues(d: MetricData): Map<LocalDate, Double?> =
        if (!d.cumulative) d.series.toMap()
        else d.series.mapIndexed { i, (day, v) -> day to v?.let { it - (d.series.getOrNull(i - 1)?.second ?: 0.0) } }.toMap()

    /** Valeurs quotidiennes de la métrique sur la période [Period.Y] terminée à [end] ;
     *  vide si la construction échoue. */
    fun yearValues(
        m: ActivityMetric, state: HealthState, history: List<WorkoutSession>,
        bodyKg: Double?, profile: Profile, end: LocalDate
    ): Map<LocalDate, Double?> = runCatching {
        // Any exception from build gives an empty map instead of propagating. For cumulative
        // metrics, dayValues subtracts the previous running total, with 0 before the first day.
        // Totals 30, 30, 75 become 30, 0, 45.
        dayValues(build(m, state, history, bodyKg, profile, Period.Y, end))
    }.getOrDefault(emptyMap())

    /** Dates du réservoir, du [from] au [to] inclus. */
    fun days(from: LocalDate, to: LocalDate): List<LocalDate> =
        generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()

    /** Durée en minutes fractionnaires → "H:MM". */
    private fun formatDuration(minutes: Double): String = (minutes.roundToInt()).let { "%d:%02d".format(it / 60, it % 60) }

    /**
     * État de charge jour par jour sur [from, to], calculé par [TrainingLoad] sur les 56 jours
     * qui finissent à chaque date, à partir de la charge quotidienne [daily]. Les jours couverts
     * par une période en pause sont signalés.
     */
    fun loadSeries(
        daily: (List<LocalDate>) -> List<Double>,
        dataDays: (LocalDate) -> Int,
        state: HealthState, from: LocalDate, to: LocalDate
    ): List<Pair<LocalDate, LoadState>> {
        // Starts 55 days before from, so each day in from..to has a full 56-day window ending on
        // it inside dates.
        val span = from.minusDays(55)
        // Day i of from..to sits at dates[i + 55], so dates[i until i + 56] is exactly its window.
        val dates = days(span, to)
        // The provider must return one value per date, in the same order. A shorter list would
        // make the subList calls below throw.
        val vals = daily(dates)
        // A day counts as paused only when StatusTimeline returns a period of kind PAUSED. No
        // period at all gives false.
        val pausedFlags = dates.map {
            StatusTimeline.forDay(state.statusPeriods, it, state.clock)?.kind == StatusKind.PAUSED
        }
        // For i = 0 the window is dates[0..55], whose last date is from. Each later day shifts the
        // window by one. The data-day count is taken separately for each day.
        return days(from, to).mapIndexed { i, d ->
            d to TrainingLoad.compute(vals.subList(i, i + 56), dataDays(d), pausedFlags.subList(i, i + 56))
        }
    }

    // TRIMP des séances et de la FC de journée s'il y en a, sinon le TRIMP du jour.
    fun cardioDaily(state: HealthState): (List<LocalDate>) -> List<Double> = { dates ->
        dates.map {
            // A day with no metrics adds zero load rather than being skipped, which keeps the list
            // aligned with dates.
            val m = state.day(it)
            when {
                m == null -> 0.0
                // Session TRIMP plus all-day heart-rate TRIMP replaces the day's trimp whenever
                // either is positive. For example, workoutTrimp 40 with dailyHrTrimp 0 gives 40
                // whatever trimp holds.
                m.workoutTrimp > 0.0 || m.dailyHrTrimp > 0.0 -> m.workoutTrimp + m.dailyHrTrimp
                else -> m.trimp
            }
        }
    }

    /**
     * Counts every recorded day up to and including d with more than 20 heart-rate samples, across
     * all history and not only the 56-day window.
     */
    fun cardioDataDays(state: HealthState): (LocalDate) -> Int = { d ->
        state.days.count { it.localDate <= d && it.hrSamples > 20 }
    }

    /**
     * Sessions are bucketed into days in the system zone. The result must match dates one to one,
     * as loadSeries slices it by index.
     */
    fun muscleDaily(history: List<WorkoutSession>, bodyKg: Double?): (List<LocalDate>) -> List<Double> = { dates ->
        StrengthStats.dailyLoads(history, dates, zone, bodyKg)
    }

    // Jours écoulés depuis la première séance, [d] inclus.
    fun muscleDataDays(history: List<WorkoutSession>): (LocalDate) -> Int = { d ->
        val first = history.minOfOrNull { it.startedAt }
        if (first == null) 0
        else (d.toEpochDay() - Instant.ofEpochMilli(first).atZone(zone).toLocalDate().toEpochDay() + 1)
            .toInt().coerceAtLeast(0)
    }

    /**
     * An exhaustive when expression, so any new LoadStatus needs a label here. These labels also
     * name the rows of the load breakdown.
     */
    fun loadStatusLabel(s: LoadStatus) = when (s) {
        LoadStatus.CALIBRATING -> "Étalonnage"
        LoadStatus.RECOVERY -> "Récupération"
        LoadStatus.OPTIMAL -> "Productif"
        LoadStatus.HIGH -> "Charge élevée"
        LoadStatus.OVERREACHING -> "Surcharge"
        LoadStatus.PAUSED -> "En pause"
    }

    /**
     * CALIBRATING and PAUSED both fall into the neutral secondary colour.
     */
    fun loadStatusColor(s: LoadStatus) = when (s) {
        LoadStatus.RECOVERY -> CoachColors.above
        LoadStatus.OPTIMAL -> CoachColors.normal
        LoadStatus.HIGH -> CoachColors.warn
        LoadStatus.OVERREACHING -> CoachColors.alert
        else -> CoachColors.textSecondary
    }

    // Bandes de VO₂ max selon l'âge et le sexe, autour de la norme BioAge.vo2Norm.
    private fun vo2Bands(age: Int, female: Boolean): List<Band> {
        // Each threshold is a multiple of the age and sex norm. A norm of 40 gives bounds of 32,
        // 36.8, 41.2 and 46, and "Excellent" above that. A value of 38 lands in "Moyen".
        val norm = BioAge.vo2Norm(age, female)
        return listOf(
            Band(norm * 0.80, "Faible", CoachColors.alert),
            Band(norm * 0.92, "À améliorer", CoachColors.warn),
            Band(norm * 1.03, "Moyen", CoachColors.textSecondary),
            Band(norm * 1.15, "Bon", CoachColors.normal),
            Band(Double.MAX_VALUE, "Excellent", CoachColors.above)
        )
    }

    /** Première bande dont le seuil haut dépasse [v] — la dernière couvre tout le reste. */
    fun band(bands: List<Band>, v: Double): Band =
        bands.first { v < it.upTo || it.upTo == Double.MAX_VALUE }

    /** Cumul quotidien : accumule les jours présents, propage le dernier cumul sur les jours vides. */
    private fun cumulate(ds: List<LocalDate>, f: (LocalDate) -> Double?): List<Pair<LocalDate, Double>> {
        // The mutable total lives inside this call, so each call starts again from zero.
        var acc = 0.0
        // A null day keeps the previous total. Inputs 30, null, 45 give 30, 30, 75, so the list
        // has one non-null point per date.
        return ds.map { d -> f(d)?.let { acc += it }; d to acc }
    }

    /**
     * Construit la mesure à afficher pour la métrique [m] sur la période [period], terminée à [end].
     *
     * Pour [Period.D], la semaine qui finit à [end] est construite et la valeur du jour en est tirée,
     * comparée aux six jours d'avant.
     */
    fun build(
        m: ActivityMetric, state: HealthState, history: List<WorkoutSession>,
        bodyKg: Double?, profile: Profile, period: Period, end: LocalDate
    ): MetricData {
        // The day view reuses the week build. Its chart, bands and texts stay those of the week,
        // and only the fields copied below change.
        if (period == Period.D) {
            val wk = build(m, state, history, bodyKg, profile, Period.W, end)
            // dayValues, so a cumulative metric shows that day's own amount rather than the week's
            // running total.
            val todayValue = dayValues(wk)[end]
            // Only the other days of the week that have a value count. If none do, avg stays null
            // and the status falls back to the week's own label.
            val others = dayValues(wk).filterKeys { it != end }.values.filterNotNull()
            val avg = others.takeIf { it.isNotEmpty() }?.average()
            // Removing " / jour" turns "pas / jour" into "pas", because a single day is not a
            // per-day average.
            return wk.copy(
                headline = todayValue?.let { wk.format(it) } ?: "—",
                unit = wk.unit?.removeSuffix(" / jour"),
                dateLabel = dayFmt.format(end).replaceFirstChar { it.uppercase() },
                statusLabel = when {
                    // The order matters: a missing value on the day wins over the comparison with
                    // the previous days.
                    todayValue == null -> "Pas de mesure ce jour-là"
                    avg != null -> "Moyenne des 6 jours d'avant : ${wk.format(avg)}"
                    else -> wk.statusLabel
                },
                // La série secondaire garde sa courbe ; sa valeur devient celle du jour.
                second = wk.second?.let { s ->
                    s.copy(headline = s.series.toMap()[end]?.let { s.format(it) } ?: "—")
                }
            )
        }
        // Every branch below uses this window. The previous-period comparisons take the window
        // that period gives for the day before from.
        val (from, to) = period.window(end)
        val ds = days(from, to)
        // Période en toutes lettres, avec l'année.
        val range = "${dateFmt.format(from)} – ${dateFmt.format(to)}"
        // Age 30 is assumed when the profile has none. It drives the VO₂ max bands and the decade
        // label.
        val age = profile.age ?: 30
        val female = profile.sex == Sex.FEMALE
        val sex = if (female) "femmes" else "hommes"
        // Rounds the age down to its decade. Age 47 gives "40 – 49 ans".
        val decade = "${(age / 10) * 10} – ${(age / 10) * 10 + 9} ans"

        // An exhaustive when over ActivityMetric, so each new metric must be routed here.
        return when (m) {
            ActivityMetric.STEPS -> {
                // One pair per date, with null on days without steps. known() later drops those
                // days from the chart.
                val components = ds.map { it to state.day(it)?.steps?.toDouble() }
                val vals = components.mapNotNull { it.second }
                // The average covers only days that have steps, so days without data do not pull
                // it down. It is 0 when the period has no steps at all.
                val avg = if (vals.isNotEmpty()) vals.average() else 0.0
                // The comparison period is the window the same period gives for the day before
                // from.
                val pf = period.window(from.minusDays(1)).let { (a, b) -> days(a, b) }
                val prevVals = pf.mapNotNull { state.day(it)?.steps?.toDouble() }
                // null when the previous period has no steps. The status label then shows the
                // steps of the last day, or nothing.
                val prev = if (prevVals.isNotEmpty()) prevVals.average() else null
                // Steps of the window's last day, shown only when there is no previous period to
                // compare with.
                val todaySteps = state.day(to)?.steps
                // Taille du profil, sinon la dernière mesurée (en mètres si < 3).
                val heightCm = profile.heightCm?.toDouble()
                    ?: state.longTerm.lastHeight?.let { if (it.value < 3.0) 100.0 * it.value else it.value }
                // Each date gets its km, or null. The distance series and its average therefore
                // skip days with neither steps nor distance.
                val distComps = ds.map { it to dayKm(state.day(it), heightCm)?.first }
                val kmVals = distComps.mapNotNull { it.second }
                val distAvg = if (kmVals.isNotEmpty()) kmVals.average() else null
                // A single estimated day is enough to label the whole distance series as
                // estimated.
                val anyEstimated = ds.any { dayKm(state.day(it), heightCm)?.second == true }
                val distLabel = if (anyEstimated) "Distance estimée" else "Distance"
                // The secondary distance series shows the average km over days that have data in
                // its headline, and its daily values in the chart.
                MetricData(
                    // Moyenne par jour sur la période (jours avec des pas).
                    headline = F.n0(avg), unit = "pas / jour",
                    dateLabel = range,
                    statusLabel = when {
                        // The sign comes first, using "−" (U+2212) for a drop, then the absolute
                        // difference. For example, 8 200 against 7 900 gives "+300 pas / jour".
                        prev != null -> "${if (avg >= prev) "+" else "−"}${F.n0(abs(avg - prev))} pas / jour"
                        todaySteps != null -> "Aujourd'hui : ${F.n0(todaySteps.toDouble())} pas"
                        else -> null
                    },
                    statusColor = if (prev != null && avg < prev) CoachColors.warn else CoachColors.normal,
                    series = components.known(), cumulative = false,
                    explanation = "Les pas" to "Comptés par ta montre ou ton téléphone, toute la journée. Autour de 7 000 à 10 000 pas par jour, la marche suffit déjà à protéger le cœur ; chaque millier de pas en plus compte quand on part de bas.",
                    footnote = "Moyenne par jour sur la période (jours avec des pas). Écart avec la période précédente.",
                    format = { F.n0(it) },
                    nudge = if (avg >= (prev ?: avg)) "Tu marches plus que la période précédente"
                        else "Tu marches moins que la période précédente",
                    nudgeDetail = "En moyenne ${F.n0(avg)} pas par jour" +
                        (if (prev != null) ", contre ${F.n0(prev)} avant." else ".") +
                        (if (avg < 7000) " Une marche de 20 minutes ajoute environ 2 000 pas." else " Beau volume de marche."),
                    second = SecondSeries(
                        distLabel,
                        "km",
                        Color(0xFF5AA9FF),
                        distComps.known(),
                        distAvg?.let { F.n1(it) } ?: "—",
                        { F.n1(it) }
                    )
                )
            }

            ActivityMetric.ACTIVE_TIME -> {
                // Running total of exercise minutes. Days without data keep the previous total.
                val cum = cumulate(ds) { state.day(it)?.exerciseMinutes?.toDouble() }
                // The last running total is the period's sum. cum.last() needs at least one date
                // in the window.
                val total = cum.last().second
                // The previous window's minutes are summed directly, with missing days counted as
                // 0.
                val pf = period.window(from.minusDays(1)).let { (a, b) -> days(a, b) }
                val prev = pf.sumOf { state.day(it)?.exerciseMinutes?.toDouble() ?: 0.0 }
                // formatDuration rounds to whole minutes and writes H:MM. A total of 310 against
                // 250 gives "5:10" and a status of "+1:00".
                MetricData(
                    headline = formatDuration(total), unit = null, dateLabel = range,
                    statusLabel = "${if (total >= prev) "+" else "−"}${formatDuration(abs(total - prev))}",
                    statusColor = if (total >= prev) CoachColors.normal else CoachColors.warn,
                    series = cum, cumulative = true,
                    explanation = "Toutes les activités" to "Somme des séances enregistrées par la montre (et des séances de musculation de l'app) sur la période.",
                    footnote = "Total cumulé sur la période sélectionnée, par jour. Écart avec la période précédente.",
                    format = { formatDuration(it) },
                    nudge = if (total >= prev) "Plus actif que la période précédente" else "Moins actif que la période précédente",
                    nudgeDetail = "Sur la période : ${formatDuration(total)} au total, contre ${formatDuration(prev)} sur la période précédente. " +
                        (if (total >= prev) "Ton volume d'activité augmente : pense à garder des journées faciles." else "Ton volume baisse : une ou deux séances de plus te remettraient au niveau.")
                )
            }

            // Same scheme as active time, summing active kilocalories.
            ActivityMetric.ACTIVE_KCAL -> {
                val cum = cumulate(ds) { state.day(it)?.activeKcal }
                // Period total. It is 0 when no day in the window has active kilocalories.
                val total = cum.last().second
                val pf = period.window(from.minusDays(1)).let { (a, b) -> days(a, b) }
                // Previous period's kilocalories, with missing days counted as 0.
                val prev = pf.sumOf { state.day(it)?.activeKcal ?: 0.0 }
                MetricData(
                    headline = F.n0(total), unit = "kcal", dateLabel = range,
                    statusLabel = "${if (total >= prev) "+" else "−"}${F.n0(abs(total - prev))} kcal",
                    statusColor = if (total >= prev) CoachColors.normal else CoachColors.warn,
                    series = cum, cumulative = true,
                    explanation = "Toutes les activités" to "Somme des séances enregistrées par la montre (et des séances de musculation de l'app) sur la période.",
                    footnote = "Total cumulé sur la période sélectionnée, par jour. Écart avec la période précédente.",
                    format = { F.n0(it) },
                    nudge = if (total >= prev) "Plus actif que la période précédente" else "Moins actif que la période précédente",
                    nudgeDetail = "Sur la période : ${F.n0(total)} kcal au total, contre ${F.n0(prev)} kcal sur la période précédente. " +
                        (if (total >= prev) "Ton volume d'activité augmente : pense à garder des journées faciles." else "Ton volume baisse : une ou deux séances de plus te remettraient au niveau.")
                )
            }

            // Distance uses the same per-day km as the steps rubric, summed instead of averaged.
            ActivityMetric.DISTANCE -> {
                // Taille du profil, sinon la dernière mesurée (en mètres si < 3).
                val h = profile.heightCm?.toDouble()
                    ?: state.longTerm.lastHeight?.let { if (it.value < 3.0) 100.0 * it.value else it.value }
                // Each day uses dayKm's value, which may be estimated from steps. Days without
                // either steps or distance keep the running total.
                val cum = cumulate(ds) { dayKm(state.day(it), h)?.first }
                // Period total in km, taken from the last running total.
                val total = cum.last().second
                val pf = period.window(from.minusDays(1)).let { (a, b) -> days(a, b) }
                // The previous period is measured with the same height, so both totals rest on the
                // same stride.
                val prev = pf.sumOf { dayKm(state.day(it), h)?.first ?: 0.0 }
                // When any day in the window is estimated, an extra sentence is added to the
                // footnote.
                val anyEstimated = ds.any { dayKm(state.day(it), h)?.second == true }
                // The distance row reports a running total and the signed gap with the previous
                // period, with one decimal.
                MetricData(
                    headline = F.n1(total), unit = "km", dateLabel = range,
                    statusLabel = "${if (total >= prev) "+" else "−"}${F.n1(abs(total - prev))} km",
                    statusColor = if (total >= prev) CoachColors.normal else CoachColors.warn,
                    series = cum, cumulative = true,
                    explanation = "Toutes les activités" to "Somme des séances enregistrées par la montre (et des séances de musculation de l'app) sur la période.",
                    footnote = "Total cumulé sur la période sélectionnée, par jour. Écart avec la période précédente." +
                        (if (anyEstimated) " Certains jours, la distance est estimée d'après tes pas (ta montre ne la compte que pendant les séances)." else ""),
                    format = { F.n1(it) },
                    nudge = if (total >= prev) "Plus actif que la période précédente" else "Moins actif que la période précédente",
                    nudgeDetail = "Sur la période : ${F.n1(total)} km au total, contre ${F.n1(prev)} km sur la période précédente. " +
                        (if (total >= prev) "Ton volume d'activité augmente : pense à garder des journées faciles." else "Ton volume baisse : une ou deux séances de plus te remettraient au niveau.")
                )
            }

            // These vitals are built by Vitals from the window's dates, its last day and that day
            // already formatted.
            ActivityMetric.RESP, ActivityMetric.RHR, ActivityMetric.HRV,
            ActivityMetric.SPO2, ActivityMetric.TEMP, ActivityMetric.NIGHT_HR, ActivityMetric.SLEEP_DUR ->
                Vitals.build(m, state, ds, to, dateFmt.format(to))

            // The sleep rubrics are built by SleepMetrics with the same inputs.
            ActivityMetric.SLEEP_BANK, ActivityMetric.SLEEP_REG, ActivityMetric.SLEEP_DEEP,
            ActivityMetric.SLEEP_REM, ActivityMetric.RECOVERY_PARTS ->
                SleepMetrics.build(m, state, ds, to, dateFmt.format(to))

            // Both load rubrics share one builder. They differ only in the daily load and data-day
            // providers.
            ActivityMetric.LOAD_CARDIO, ActivityMetric.LOAD_MUSCLE -> {
                // Anything other than LOAD_CARDIO here is LOAD_MUSCLE.
                val cardio = m == ActivityMetric.LOAD_CARDIO
                // One LoadState per day of the window, each computed from its own 56-day history.
                val loads = if (cardio) loadSeries(cardioDaily(state), cardioDataDays(state), state, from, to)
                    else loadSeries(muscleDaily(history, bodyKg), muscleDataDays(history), state, from, to)
                // The state on the window's last day drives the headline, status, optimal range
                // and texts.
                val last = loads.last().second
                // Number of days of the window in each status, for the breakdown.
                val counts = loads.groupingBy { it.second.status }.eachCount()
                // Only muscle load can report no data. An empty heart-rate history still goes
                // through the normal statuses.
                val noData = !cardio && history.isEmpty()
                // La pause n'apparaît dans la répartition que si elle a eu lieu.
                val statuses = LoadStatus.entries.filter { it != LoadStatus.PAUSED || counts.containsKey(it) }
                // The chart plots acute load each day, with that day's optimal range as a band
                // behind it.
                MetricData(
                    headline = F.n0(last.acute), unit = null, dateLabel = dateFmt.format(to),
                    statusLabel = if (noData) "Aucune séance de force" else loadStatusLabel(last.status),
                    statusColor = loadStatusColor(last.status),
                    series = loads.map { it.first to it.second.acute }, cumulative = false,
                    band = loads.map { it.second.optimal },
                    optimalLabel = "Optimal : ${F.n0(last.optimal.start)} – ${F.n0(last.optimal.endInclusive)}",
                    breakdown = statuses.map { s ->
                        val n = counts[s] ?: 0
                        // Each row's share is its days over the window's days. For example, 20
                        // "Productif" days out of 30 gives 0.667 and "20 j".
                        Triple(loadStatusLabel(s), "$n j", n.toFloat() / ds.size)
                    },
                    breakdownTitle = "Répartition de la " + (if (cardio) "charge cardiaque" else "charge musculaire"),
                    explanation = (if (cardio) "Qu'est-ce que la charge cardiaque ?" else "Qu'est-ce que la charge musculaire ?") to
                        ((if (cardio) "La charge cardiaque résume l'effort cardio des 7 derniers jours (TRIMP par zones de fréquence cardiaque), comparé à ta charge habituelle des 28 derniers jours. Entre 0,8 et 1,3 fois l'habitude, tu progresses sans t'épuiser."
                        else "La charge musculaire suit le volume de tes séances de force (répétitions × charge, pondéré par l'effort perçu) sur 7 jours, comparé à ta charge des 28 derniers jours.") +
                            " Une charge sous la plage signale une phase plus calme ; au-dessus, un risque de fatigue accumulée."),
                    format = { F.n0(it) },
                    nudge = when {
                        // Checked first, so an empty strength history shows this text whatever the
                        // computed status is.
                        noData -> "Aucune séance de force enregistrée"
                        last.status == LoadStatus.OPTIMAL -> "Charge bien placée"
                        last.status == LoadStatus.CALIBRATING -> "Charge en étalonnage"
                        last.status == LoadStatus.RECOVERY -> "Phase plus calme"
                        else -> "Charge à surveiller"
                    },
                    nudgeDetail = if (noData)
                        "Ajoute les exercices de tes séances (ou lance une séance dans l'app) : Halyn suivra ta charge musculaire et la fraîcheur de chaque muscle."
                    else "Ta charge ${if (cardio) "cardiaque" else "musculaire"} sur 7 jours est de ${F.n0(last.acute)}, pour une plage optimale de ${F.n0(last.optimal.start)} à ${F.n0(last.optimal.endInclusive)}. " +
                        when (last.status) {
                            // The detail sentence follows the status of the last day. HIGH and
                            // OVERREACHING share the final text.
                            LoadStatus.CALIBRATING -> "Halyn a encore besoin de quelques semaines de données pour fixer ta plage."
                            LoadStatus.RECOVERY -> "Une semaine plus calme que d'habitude : idéal pour récupérer, à relancer ensuite."
                            LoadStatus.OPTIMAL -> "Tu progresses sans accumuler de fatigue : garde ce rythme."
                            else -> "C'est au-dessus de ton habitude : surveille ta récupération ces prochains jours."
                        }
                )
            }

            // The headline comes from the latest known value, while the chart keeps only days
            // inside the window.
            ActivityMetric.VO2MAX -> {
                // Série longue terme, repli sur les valeurs quotidiennes si elle est vide.
                val lt = state.longTerm.vo2max.ifEmpty {
                    // The fallback rebuilds the same (epoch millis, value) pairs from daily
                    // values, dated at local midnight.
                    state.days.mapNotNull { it.vo2max?.let { v -> it.localDate.atStartOfDay(zone).toInstant().toEpochMilli() to v } }
                }
                // If several entries fall on the same local day, associate keeps the last one.
                val byDay = lt.associate { Instant.ofEpochMilli(it.first).atZone(zone).toLocalDate() to it.second }
                // Takes the last entry of the whole list, which may fall outside the selected
                // window.
                val current = lt.lastOrNull()?.second
                val bands = vo2Bands(age, female)
                // band always finds a match here, because the last band's bound is
                // Double.MAX_VALUE.
                val b = current?.let { band(bands, it) }
                // The interval scale places the current value within the age and sex bands.
                MetricData(
                    headline = current?.let { F.n1(it) } ?: "—", unit = null, dateLabel = dateFmt.format(to),
                    statusLabel = b?.label, statusColor = b?.color ?: CoachColors.textSecondary,
                    series = ds.map { it to byDay[it] }.known(), cumulative = false,
                    interval = current?.let { IntervalSpec(bands, it, "Standardisé pour $decade, $sex") },
                    explanation = "Qu'est-ce que la VO₂ max ?" to "La quantité maximale d'oxygène que ton corps utilise à l'effort, en ml par kg et par minute. C'est l'un des meilleurs indicateurs de condition cardio et de longévité ; elle progresse avec l'endurance et les intervalles.",
                    nudge = b?.let { "VO₂ max ${it.label.lowercase()}" } ?: "Pas encore de VO₂ max",
                    nudgeDetail = if (current != null)
                        "Ta VO₂ max est de ${F.n1(current)} ml/kg/min, classée « ${b?.label?.lowercase()} » pour les $decade. Elle progresse avec l'endurance en zone 2 et les intervalles courts."
                    else "Ta montre estime la VO₂ max après des marches ou courses en extérieur avec GPS."
                )
            }

            ActivityMetric.HR_RECOVERY -> {
                // Récupération à 1 min de chaque séance ; valeur du jour = moyenne des séances.
                fun hrrOf(d: LocalDate): Double? =
                    state.day(d)?.workouts?.mapNotNull { it.hrRecovery1 }?.takeIf { it.isNotEmpty() }?.average()
                // Each day holds the average one-minute recovery of its sessions, or null.
                val list = ds.map { it to hrrOf(it) }
                // The headline is the most recent day in the window that has a measurement, not
                // necessarily the last day.
                val current = list.lastOrNull { it.second != null }?.second
                // A mean of day averages, so each day weighs the same. Sessions of 20 and 30 on
                // one day and 40 on another give (25 + 40) / 2 = 32.5.
                val avg = list.mapNotNull { it.second }.takeIf { it.isNotEmpty() }?.average()
                // The bands split at 12, 20, 30 and 40 bpm. A value of 25 is under 30, so it falls
                // in "Bon".
                val b = current?.let { band(hrrBands, it) }
                // With no measurement in the window, the headline shows a dash and the texts
                // invite a measurement.
                MetricData(
                    headline = current?.let { F.n0(it) } ?: "—", unit = "bpm", dateLabel = dateFmt.format(to),
                    statusLabel = b?.label, statusColor = b?.color ?: CoachColors.textSecondary,
                    series = list.known(), cumulative = false,
                    interval = current?.let { IntervalSpec(hrrBands, it, "Baisse de la FC 1 min après la fin d'une séance") },
                    explanation = "Qu'est-ce que la récupération de la fréquence cardiaque ?" to
                        "La baisse de ta fréquence cardiaque dans la minute qui suit la fin d'une séance. Plus elle est grande, plus ton système cardio récupère vite : c'est un bon reflet de ta forme.",
                    footnote = avg?.let { "Moyenne sur la période : ${F.n0(it)} bpm" },
                    format = { F.n0(it) },
                    nudge = b?.let { "Récupération ${it.label.lowercase()}" } ?: "Pas encore de mesure",
                    nudgeDetail = if (current != null)
                        "Ta fréquence cardiaque baisse de ${F.n0(current)} bpm dans la minute qui suit la fin de tes séances (${b?.label?.lowercase()})${if (avg != null) ", ${F.n0(avg)} bpm en moyenne sur la période." else "."}"
                    else "Garde ta montre quelques minutes après la fin d'une séance pour mesurer ta récupération."
                )
            }

            ActivityMetric.CARDIO_FOCUS -> {
                // Minutes per zone 0–5 summed over the window. Missing days, and zone lists too
                // short to reach an index, add 0.
                val z = (0..5).map { zi -> ds.sumOf { state.day(it)?.workoutZoneMinutes?.getOrElse(zi) { 0.0 } ?: 0.0 } }
                val z1 = z[1] + z[2]   // aérobie faible
                val z3 = z[3] + z[4]   // aérobie élevé
                val z5 = z[5]          // anaérobie
                // Zone 0 is left out. The floor of 1 avoids a division by zero, so a window with
                // no minutes gives 0 %.
                val total = (z1 + z3 + z5).coerceAtLeast(1.0)
                // Example: 120 low aerobic, 40 high aerobic and 10 anaerobic minutes give 120 /
                // 170 = 70.6 %, shown as 71 %, which reaches the 70 % "solid base" threshold.
                val pct = ((z1 / total) * 100.0).roundToInt()
                // The daily series plots the minutes in zones 1–5 (drop(1) removes zone 0), while
                // the status label stays fixed on low aerobic.
                MetricData(
                    headline = pct.toString(), unit = "%", dateLabel = range,
                    statusLabel = "Aérobie faible", statusColor = CoachColors.above,
                    series = ds.map { it to state.day(it)?.workoutZoneMinutes?.drop(1)?.sum() }.known(), cumulative = false,
                    bars = listOf(
                        BarValue("Aérobie faible", z1, CoachColors.above),
                        BarValue("Aérobie élevé", z3, CoachColors.effortEnd),
                        BarValue("Anaérobie", z5, CoachColors.alert)
                    ),
                    breakdown = listOf(
                        Triple("Aérobie faible", F.n0(z1), (z1 / total).toFloat()),
                        Triple("Aérobie élevé", F.n0(z3), (z3 / total).toFloat()),
                        Triple("Anaérobie", F.n0(z5), (z5 / total).toFloat())
                    ),
                    breakdownTitle = "Répartition du focus cardio",
                    explanation = "Qu'est-ce que le focus cardio ?" to
                        "La part du temps de tes activités enregistrées passée en aérobie faible (zones 1–2, endurance de base), aérobie élevé (zones 3–4) et anaérobie (zone 5). Un bon équilibre garde la majorité du temps en aérobie faible.",
                    format = { F.n0(it) },
                    nudge = if (pct >= 70) "Base d'endurance solide" else "Beaucoup d'intensité",
                    nudgeDetail = "Sur la période, $pct % de ton effort en aérobie faible, ${((z3 / total) * 100.0).roundToInt()} % en aérobie élevé et ${((z5 / total) * 100.0).roundToInt()} % en anaérobie. " +
                        if (pct >= 70) "C'est l'équilibre qui construit l'endurance." else "Ajoute des séances faciles en zone 2 pour équilibrer."
                )
            }

            ActivityMetric.HR_ZONES -> {
                // The same per-zone totals as the cardio focus, zone 0 included.
                val z = (0..5).map { zi -> ds.sumOf { state.day(it)?.workoutZoneMinutes?.getOrElse(zi) { 0.0 } ?: 0.0 } }
                // Zone 0 can never be dominant. On a tie, the lower zone wins.
                val dominant = (1..5).maxByOrNull { z[it] } ?: 2
                // The palette is indexed by zone number, 0 to 5, and is shared by the bars and the
                // dominant colour.
                val pal = listOf(
                    O.gray(0xFF9AA3C7),
                    O.accent(0xFF6E86FF),
                    O.accent(0xFF52C27A),
                    O.accent(0xFFF2A33A),
                    O.accent(0xFFE5484D),
                    O.accent(0xFFB07CFF)
                )
                // The colour of the dominant zone also tints the status.
                val dominantColor = pal[dominant]
                // Every text checks that some zone has minutes. A formatted 95 minutes, "1:35",
                // becomes "1 h 35 min".
                MetricData(
                    headline = if (z.sum() > 0) "Zone $dominant" else "—", unit = null, dateLabel = range,
                    statusLabel = if (z.sum() > 0) formatDuration(z[dominant]).replace(":", " h ") + " min" else "Aucune activité enregistrée",
                    statusColor = dominantColor, series = ds.map { it to state.day(it)?.workoutZoneMinutes?.getOrElse(dominant) { 0.0 } }.known(),
                    cumulative = false,
                    bars = (0..5).map { zi -> BarValue("Z$zi", z[zi], pal[zi]) },
                    footnote = HrZones.labels(state.ref).getOrNull(dominant)?.let { "Zone $dominant : $it" },
                    explanation = "Que sont les zones de fréquence cardiaque ?" to
                        "Le temps passé dans chaque plage de fréquence cardiaque pendant tes activités enregistrées (séances, sport, marches suivies), hors vie quotidienne. Les plages sont tes zones personnalisées (Réglages › Profil) ou, à défaut, calculées sur ta FC de réserve (Karvonen) : zone 0 sous l'effort, zones 1–2 en endurance facile, 3–4 en tempo et seuil, 5 à l'effort maximal. Chaque zone entraîne une qualité différente.",
                    format = { formatDuration(it) },
                    nudge = if (z.sum() > 0) "Surtout en zone $dominant" else "Pas d'activité sur la période",
                    nudgeDetail = "Pendant tes activités, tu as passé ${formatDuration(z[dominant]).replace(":", " h ")} min en zone $dominant sur la période. " +
                        when (dominant) {
                            // dominant is 1 to 5, so the else branch covers only zone 5.
                            1, 2 -> "Des zones d'endurance facile : elles développent ta base aérobie."
                            3, 4 -> "Des zones de tempo et de seuil : efficaces, mais à doser."
                            else -> "La zone maximale : à réserver aux intervalles courts."
                        }
                )
            }

            ActivityMetric.STRENGTH_SETS, ActivityMetric.STRENGTH_VOLUME -> {
                // Sessions are grouped by the local date of their start, in the system zone.
                val sessions = history.groupBy { Instant.ofEpochMilli(it.startedAt).atZone(zone).toLocalDate() }
                // Sets and volume share this branch. Only the summed quantity, unit and texts
                // differ.
                val isSets = m == ActivityMetric.STRENGTH_SETS
                // Cumul quotidien des séries ou du volume, via [StrengthStats.summary].
                val cum = cumulate(ds) { d ->
                    sessions[d].orEmpty().sumOf {
                        // Sets are counted per session from StrengthStats.summary. Volume uses the
                        // body mass so that body-weight exercises count.
                        if (isSets) StrengthStats.summary(it).sets.toDouble()
                        else StrengthStats.summary(it, bodyKg).volumeKg
                    }
                }
                // Period total. It is 0 when no session starts in the window.
                val total = cum.last().second
                // The status stays empty when there is history, so only the headline and the
                // cumulative curve carry the value.
                MetricData(
                    headline = F.n0(total), unit = if (isSets) null else "kg", dateLabel = range,
                    statusLabel = if (history.isEmpty()) "Aucune séance de force enregistrée" else null,
                    statusColor = CoachColors.textSecondary, series = cum, cumulative = true,
                    explanation = (if (isSets) "Nombre total de séries" else "Volume total") to
                        (if (isSets) "Toutes les séries effectives (hors échauffement) enregistrées pendant tes séances de musculation."
                        else "La somme répétitions × charge de toutes tes séries, poids du corps compris pour les exercices au poids du corps."),
                    footnote = "Total cumulé sur la période sélectionnée, par jour.",
                    format = { F.n0(it) },
                    nudge = if (history.isEmpty()) "Aucune séance de force enregistrée" else (if (isSets) "Séries en hausse" else "Volume cumulé"),
                    nudgeDetail = if (history.isEmpty())
                        "Ajoute les exercices de tes séances depuis l'Activité : Halyn comptera tes séries et ton volume."
                    else "${F.n0(total)} ${if (isSets) "séries" else "kg soulevés"} sur la période sélectionnée. Pour progresser, vise une hausse douce d'une semaine à l'autre."
                )
            }
        }
    }
}

/** Les jours sans valeur sont laissés hors de la série. */
internal fun List<Pair<LocalDate, Double?>>.known(): List<Pair<LocalDate, Double>> = mapNotNull { (d, v) -> v?.let { d to it } }

/** Moyennes glissantes sans leurs trous. */
internal fun List<Triple<Int, Double, List<Double?>>>.knownTrends(): List<Triple<Int, Double, List<Double>>> =
    map { (w, v, l) -> Triple(w, v, l.filterNotNull()) }
