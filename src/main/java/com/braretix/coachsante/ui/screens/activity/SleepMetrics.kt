/*
 * Builds the detail data for the sleep and recovery metric screens from a HealthState: deep and
 * REM sleep, sleep bank, bedtime regularity, and recovery, which also serves as the fallback
 * branch for any other metric. build dispatches on the metric, and each branch defines a local
 * per-day value function v. That one function feeds the headline (at `to`), the series (over `ds`)
 * and rollingTrends, so all three always agree. regularity derives a value from seven nights of
 * sleep-onset times, and hmSigned formats the signed minute values used by the sleep bank branch.
 * The object holds no state of its own.
 */
package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.util.Fmt
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.roundToInt

/** Sleep and recovery metric details: trends, regularity and recovery composition. Pure logic. */
internal object SleepMetrics {
    /**
     * Values within ±0.5 get no sign because they round to zero minutes. A negative value uses the
     * Unicode minus sign, not a hyphen; for example, -90.4 gives "−" followed by F.hm(90).
     */
    fun hmSigned(v: Double): String {
        val sign = when {
            v < -0.5 -> "\u2212"
            v > 0.5 -> "+"
            else -> ""
        }
        return sign + F.hm(kotlin.math.abs(v).roundToInt())
    }

    /** Regularity: mean deviation of sleep onset from the weekly circular median (minutes) */
    fun regularity(state: HealthState, d: LocalDate): Double? {
        // Each onset is a minute of the day from the 7-day history ending at d; days without a
        // sleep record are dropped.
        val onsets = state.history(d, 7).mapNotNull { it.sleep }.map { s ->
            F.minuteOfDay(s.onset)
        }
        // With fewer than 3 nights the result is null, so the headline, series points and trends
        // for regularity stay empty until enough nights exist.
        if (onsets.size < 3) return null
        val med = TonightPlan.circularMedian(onsets) ?: return null
        // This is the circular distance on a 1440-minute clock. Adding 720 and 2×1440 keeps the
        // dividend non-negative before %, and subtracting 720 maps the result to -720..719, so abs
        // gives 0..720. For example, onset 1430 (23:50) against median 10 (00:10):
        // 1430−10+720+2880 = 5020, 5020 % 1440 = 700, and 700−720 = −20, a deviation of 20 min.
        return onsets.map { t ->
            kotlin.math.abs(((t - med + 720 + 1440 * 2) % 1440) - 720).toDouble()
        }.average()
    }

    /**
     * Takes a trailing mean of up to 7 days at each of 121 days, then reports, for each span, the
     * latest mean minus the mean span days earlier, plus the last span+1 means for a sparkline.
     * With 121 entries, index 120−span stays in range for every span up to 90.
     */
    private fun rollingTrends(
        values: (LocalDate) -> Double?,
        to: LocalDate,
    ): List<Triple<Int, Double, List<Double?>>> {
        // The window runs from 120 days back to `to` inclusive, which gives 121 days.
        val start = to.minusDays(120)
        val all = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }
            .toList()
        val raw = all.map(values)
        // The window covers days i−6..i and ignores nulls, so a window with only 2 known days
        // averages those 2; it is null only when all of its days are unknown.
        val rolling: List<Double?> = raw.indices.map { i ->
            val window = raw.subList(max(0, i - 6), i + 1).filterNotNull()
            if (window.isEmpty()) null else window.average()
        }
        // A span is dropped when today's mean or the mean span days earlier is null. For example,
        // span 7 compares index 120 with index 113.
        return listOf(3, 7, 14, 30, 90).mapNotNull { span ->
            val now = rolling.lastOrNull() ?: return@mapNotNull null
            val before = rolling.getOrNull(rolling.size - 1 - span) ?: return@mapNotNull null
            Triple(span, now - before, rolling.takeLast(span + 1))
        }
    }

    /**
     * `to` drives the headline, status, note and breakdown, while `ds` only drives the series. Any
     * metric not matched explicitly falls through to the recovery branch.
     */
    fun build(
        m: ActivityMetric,
        state: HealthState,
        ds: List<LocalDate>,
        to: LocalDate,
        dateLabel: String,
    ): MetricData {
        return when (m) {
            ActivityMetric.SLEEP_DEEP, ActivityMetric.SLEEP_REM -> {
                // The same branch serves both stages; this flag picks deepMin or remMin and also
                // selects the reference band and explanation text.
                val deep = m == ActivityMetric.SLEEP_DEEP
                fun v(d: LocalDate): Double? {
                    val sleep = state.day(d)?.sleep
                    return (if (deep) sleep?.deepMin else sleep?.remMin)?.toDouble()
                }
                // Reference share of the night: deep 13-23 %, REM 20-25 %
                val cur = v(to)
                val sleepSum = state.day(to)?.sleep
                // share is the stage as a percentage of asleep minutes, and it is null when a
                // value is missing or asleepMin is 0, which avoids a division by zero. For
                // example, 90 min deep out of 450 asleep gives 20 %.
                val share = if (cur != null && sleepSum != null && sleepSum.asleepMin > 0) cur / sleepSum.asleepMin * 100.0 else null
                val (lo, hi) = if (deep) 13.0 to 23.0 else 20.0 to 25.0
                MetricData(
                    headline = cur?.let { F.hm(it.roundToInt()) } ?: "\u2014",
                    unit = null,
                    dateLabel = dateLabel,
                    statusLabel = share?.let {
                        // A share above hi but within 5 points still counts as normal; for deep,
                        // 23–28 % is "Dans la norme". Only shares below lo get the warn color;
                        // above hi+5 stays normal.
                        when {
                            it < lo -> "Un peu court"
                            it > hi + 5 -> "Au-dessus de l'habituel"
                            else -> "Dans la norme"
                        }
                    },
                    statusColor = share?.let { if (it < lo) CoachColors.warn else CoachColors.normal }
                        ?: CoachColors.textSecondary,
                    statusNote = share?.let { "${it.roundToInt()} % de la nuit \u00b7 rep\u00e8re ${lo.toInt()}\u2013${hi.toInt()} %" },
                    series = ds.map { it to v(it) }.known(),
                    trends = rollingTrends(::v, to).knownTrends(),
                    breakdown = sleepSum?.takeIf { it.hasStages }?.let { s ->
                        val total = (s.asleepMin + s.awakeMin).coerceAtLeast(1).toFloat()
                        // Fractions divide by asleep plus awake minutes, floored at 1, and a
                        // missing stage counts as 0. For example, REM 90, deep 60, light 250,
                        // awake 30 with 400 asleep gives a total of 430, and REM is 0.209.
                        listOf(
                            "Paradoxal" to (s.remMin ?: 0), "Profond" to (s.deepMin ?: 0),
                            "L\u00e9ger" to (s.lightMin ?: 0), "\u00c9veill\u00e9" to s.awakeMin,
                        ).map { (n, min) -> Triple(n, F.hm(min), min / total) }
                    },
                    breakdownTitle = "Phases de la nuit",
                    explanation = if (deep)
                        "Qu'est-ce que le sommeil profond ?" to
                            "Le sommeil lent profond, surtout en d\u00e9but de nuit : r\u00e9paration des muscles, hormone de croissance, syst\u00e8me immunitaire. En g\u00e9n\u00e9ral 13 \u00e0 23 % de la nuit. Alcool, repas tardif, chaleur et coucher irr\u00e9gulier le r\u00e9duisent ; l'activit\u00e9 physique l'augmente."
                    else
                        "Qu'est-ce que le sommeil paradoxal ?" to
                            "Le sommeil des r\u00eaves, surtout en fin de nuit : m\u00e9moire, apprentissage, humeur. En g\u00e9n\u00e9ral 20 \u00e0 25 % de la nuit. Raccourcir la fin de nuit (r\u00e9veil t\u00f4t) le coupe en premier ; l'alcool le r\u00e9duit aussi.",
                    nudge = cur?.let { "${m.title} : ${F.hm(it.roundToInt())}" } ?: "${m.title} non mesur\u00e9",
                    nudgeDetail = share?.let { "${it.roundToInt()} % de ta nuit." },
                    format = { F.hm(it.roundToInt()) },
                )
            }

            ActivityMetric.SLEEP_BANK -> {
                // This is the signed bank from the day's score; negative values are debt.
                fun v(d: LocalDate): Double? = state.score(d)?.sleepBankMin?.toDouble()
                val cur = v(to)                           // signed minutes
                val need = state.score(to)?.sleepNeed
                fun label(minSigned: Double) = hmSigned(minSigned)
                // The thresholds are ±60 minutes. Below −60 is debt and takes the warn color;
                // balanced and ahead both take the normal color.
                MetricData(
                    headline = cur?.let { label(it) } ?: "\u2014",
                    unit = null,
                    dateLabel = dateLabel,
                    statusLabel = cur?.let { if (it < -60) "Dette de sommeil" else if (it > 60) "En avance" else "\u00c0 l'\u00e9quilibre" },
                    statusColor = if (cur == null) CoachColors.textSecondary
                    else if (cur < -60) CoachColors.warn else CoachColors.normal,
                    statusNote = need?.let { "Face \u00e0 ton objectif de ${F.hm(it.bankGoalMin)}" },
                    series = ds.map { d -> d to v(d) }.known(),
                    breakdown = state.history(to, 7).filter { it.sleep != null }.reversed().map { day ->
                        val goal = need?.bankGoalMin ?: 450
                        // The `!!` relies on the filter above, which keeps only days that have a
                        // sleep record.
                        val slept = day.sleep!!.asleepMin
                        val night = slept + day.napMinutes - goal // per-night signed vs objective, naps included
                        // The bar is nap-free slept minutes over the goal, clamped to 0..1, and
                        // the goal falls back to 450 when no need exists. For example, slept 400,
                        // nap 20 and goal 450 give the label label(−30) and a bar of 0.89.
                        Triple(Fmt.dayHeader(day.localDate),
                            "${F.hm(slept)} (${label(night.toDouble())})",
                            (slept.toFloat() / goal).coerceIn(0f, 1f))
                    },
                    breakdownTitle = "Les 7 derni\u00e8res nuits",
                    trends = rollingTrends(::v, to).knownTrends(),
                    explanation = "Qu'est-ce que la banque de sommeil ?" to
                        "L'\u00e9cart entre tes nuits (siestes comprises) et ton besoin, sur les 14 derniers jours. Chaque nuit compte moins avec le temps : moiti\u00e9 moins tous les 4 jours. Une nuit plus longue rembourse (1 h compt\u00e9e au plus). Ton besoin : la m\u00e9diane de tes nuits normales des 60 derniers jours (6 h et plus, hors nuits compl\u00e9t\u00e9es \u00e0 la main). N\u00e9gative, c'est une dette : chaque soir, ton besoin augmente d'un quart de cette dette (1 h au plus), et elle p\u00e8se sur ta r\u00e9cup\u00e9ration",
                    nudge = cur?.let {
                        // Debt is shown as a positive duration because the wording already says
                        // "Dette".
                        if (it < -60) "Dette de ${F.hm(kotlin.math.abs(it).roundToInt())}"
                        else if (it > 60) "Avance de ${F.hm(it.roundToInt())}" else "Banque de sommeil \u00e0 l'\u00e9quilibre"
                    } ?: "Banque de sommeil en attente",
                    nudgeDetail = need?.let { "Ce soir, +${F.hm(it.debtAdjMin)} pour rembourser." },
                    format = { s -> label(s) },
                )
            }

            ActivityMetric.SLEEP_REG -> {
                // Each day's value is recomputed over its own 7-day window, so the series is
                // itself a rolling measure.
                fun v(d: LocalDate): Double? = regularity(state, d)
                val cur = v(to)
                val nights = state.history(to, 7).mapNotNull { it.sleep }
                MetricData(
                    headline = cur?.let { "\u00b1 ${it.roundToInt()}" } ?: "\u2014",
                    unit = "min",
                    dateLabel = dateLabel,
                    statusLabel = cur?.let {
                        // The bands are up to 30 min, up to 60 min, and above, with the colors
                        // normal, warn and alert in that order.
                        when {
                            it <= 30 -> "Tr\u00e8s r\u00e9gulier"
                            it <= 60 -> "Assez r\u00e9gulier"
                            else -> "Irr\u00e9gulier"
                        }
                    },
                    statusColor = cur?.let { if (it <= 30) CoachColors.normal else if (it <= 60) CoachColors.warn else CoachColors.alert }
                        ?: CoachColors.textSecondary,
                    statusNote = "Objectif : moins de \u00b1 30 min",
                    series = ds.map { d -> d to v(d) }.known(),
                    breakdown = nights.reversed().map { s ->
                        val date = Instant.ofEpochMilli(s.wake).atZone(ZoneId.systemDefault()).toLocalDate()
                        // The row date comes from the wake instant in the system time zone, so a
                        // night that starts before midnight is labeled by its wake day. The bar is
                        // the onset's position in the day, minute/1440.
                        Triple(Fmt.dayHeader(date), F.clock(F.minuteOfDay(s.onset)),
                            (F.minuteOfDay(s.onset) / 1440f))
                    },
                    breakdownTitle = "Heures d'endormissement (7 nuits)",
                    trends = rollingTrends(::v, to).knownTrends(),
                    explanation = "Pourquoi la r\u00e9gularit\u00e9 compte ?" to
                        "S'endormir chaque soir \u00e0 la m\u00eame heure (\u00e0 \u00b1 30 min) cale ton horloge interne : le sommeil vient plus vite, il est plus profond, et la r\u00e9cup\u00e9ration suit. La r\u00e9gularit\u00e9 p\u00e8se autant que la dur\u00e9e dans plusieurs \u00e9tudes ; elle compte aussi dans ton \u00e2ge biologique.",
                    nudge = cur?.let {
                        if (it <= 30) "Coucher tr\u00e8s r\u00e9gulier" else if (it <= 60) "Coucher assez r\u00e9gulier" else "Coucher irr\u00e9gulier : \u00b1 ${it.roundToInt()} min"
                    } ?: "Pas encore assez de nuits",
                    nudgeDetail = cur?.let { "\u00c9cart moyen de \u00b1 ${it.roundToInt()} min autour de ton heure habituelle sur 7 nuits." },
                    format = { "\u00b1 ${it.roundToInt()}" },
                )
            }

            else -> {
                // This branch shows the recovery score as a percentage, and thresholds 67 and 34
                // split it into three bands.
                fun v(d: LocalDate): Double? = state.score(d)?.recovery?.toDouble()
                val cur = v(to)
                val components = state.score(to)?.recoveryComponents
                // Maps z from −2..+2 onto 0..1, with a floor of 0.02 so the bar stays visible. For
                // example, z=1 gives 0.75, z=−3 gives 0.02, and z=3 clamps to 1.
                fun clampBand(z: Double): Float = ((z + 2.0) / 4.0).toFloat().coerceIn(0.02f, 1f)
                // Components pair with the weights by position through zip, so this order must
                // match the order of c.weights, and zip stops at the shorter list. Heart rate is
                // negated, while breathing and temperature use −|z| so that a deviation either way
                // lowers them. Entries with a missing z or a weight that is not positive, NaN
                // included, are dropped.
                val bars = components?.let { c ->
                    listOf(
                        "VFC vs ta base" to c.zHrv,
                        (if (c.hrNocturnal) "FC nocturne (invers\u00e9e)" else "FC au repos (invers\u00e9e)") to c.zRhr?.let { -it },
                        "Sommeil" to c.zSleep,
                        "Respiration (\u00e9cart)" to c.zResp?.let { -kotlin.math.abs(it) },
                        "Temp\u00e9rature (\u00e9cart)" to c.zTemp?.let { -kotlin.math.abs(it) },
                        "Effort de la veille (invers\u00e9)" to c.zPrevEffort,
                        "Dette de sommeil" to c.zDebt,
                    ).zip(c.weights) { (name, z), w ->
                        if (!(w > 0.0) || z == null) null else {
                            // A z of exactly 0 is shown with "+".
                            val sign = if (z >= 0) "+" else "\u2212"
                            // The weight is shown as a percentage; for example, 0.25 gives "poids
                            // 25 %".
                            Triple(name, "$sign${F.n1(kotlin.math.abs(z))} \u03c3 \u00b7 poids ${(w * 100).roundToInt()} %", clampBand(z))
                        }
                    }.filterNotNull()
                }
                // nudgeDetail names the bar farthest from the 0.5 midpoint, that is the largest
                // clamped |z|. Because of clamping, any z beyond ±2 ties at the extremes, and
                // maxByOrNull keeps the first of tied bars.
                MetricData(
                    headline = cur?.let { it.roundToInt().toString() } ?: "\u2014",
                    unit = "%",
                    dateLabel = dateLabel,
                    statusLabel = cur?.let {
                        when {
                            it >= 67 -> "Bien r\u00e9cup\u00e9r\u00e9"
                            it >= 34 -> "R\u00e9cup\u00e9ration moyenne"
                            else -> "R\u00e9cup\u00e9ration basse"
                        }
                    },
                    statusColor = cur?.let { if (it >= 67) CoachColors.normal else if (it >= 34) CoachColors.warn else CoachColors.alert }
                        ?: CoachColors.textSecondary,
                    series = ds.map { d -> d to v(d) }.known(),
                    breakdown = bars,
                    breakdownTitle = "Ce qui compose ton score",
                    trends = rollingTrends(::v, to).knownTrends(),
                    explanation = "Comment se calcule la r\u00e9cup\u00e9ration ?" to
                        "Chaque mesure de la nuit est compar\u00e9e \u00e0 ta base des 60 derniers jours, en \u00e9carts-types (\u03c3) : +1 \u03c3, c'est nettement mieux que d'habitude ; \u22121 \u03c3, nettement moins bien. Les \u00e9carts sont pond\u00e9r\u00e9s (VFC et FC nocturne p\u00e8sent le plus), additionn\u00e9s puis ramen\u00e9s sur 0\u2013100. Une mesure absente ne compte pas : son poids est r\u00e9parti sur les autres.",
                    nudge = cur?.let { "R\u00e9cup\u00e9ration \u00e0 ${it.roundToInt()} %" } ?: "R\u00e9cup\u00e9ration en attente",
                    nudgeDetail = bars?.maxByOrNull { kotlin.math.abs(it.third - 0.5f) }
                        ?.let { "Ce qui p\u00e8se le plus : ${it.first.lowercase()} (${it.second})." },
                    format = { it.roundToInt().toString() },
                )
            }
        }
    }

}
