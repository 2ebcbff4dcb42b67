/*
 * Builds the display data for one activity metric's detail screen from the health history. A
 * private per-metric Spec says how to read a day's value, how to derive a personal normal range
 * from the baselines, how to format numbers, and which French explainer to show. build uses it to
 * find the latest value, choose a range, and grade the status through statusOf. It then assembles
 * the chart series, the moving-average trends, an optional sleep week summary and the text lines.
 * better and statusOf are also public, outside build.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.Baseline
import com.braretix.coachsante.scoring.Baselines
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.normStatus
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.util.Fmt
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.exp

object Vitals {

    /**
     * value yields null when a day lacks the metric, and base yields null until the matching
     * baseline is ready; either null makes statusOf report calibration.
     */
    private class Spec(
        val unit: String?,
        val value: (DayMetrics) -> Double?,
        val base: (Baselines) -> ClosedFloatingPointRange<Double>?,
        val fmt: (Double) -> String,
        val about: Pair<String, String>,
    )

    /**
     * The else branch covers SLEEP_DUR and any metric not listed. It reads asleep minutes and has
     * no unit, because hm formats the minutes itself.
     */
    private fun spec(m: ActivityMetric, state: HealthState): Spec = when (m) {
        ActivityMetric.RHR -> Spec("bpm", { it.restingHr }, { it.restingHr.r() },
            { F.n1(it) },
            "Qu'est-ce que la FC au repos ?" to
                "Ta fréquence cardiaque la plus basse au calme. Plus elle est basse (dans ta plage habituelle), mieux ton cœur récupère ; une hausse de plusieurs battements signale fatigue, stress, alcool ou maladie.")
        ActivityMetric.NIGHT_HR -> Spec("bpm", { it.nightHr }, { it.nightHr.r() },
            { F.n1(it) },
            "Qu'est-ce que la FC nocturne ?" to
                "Ta fréquence cardiaque la plus basse pendant 30 minutes de sommeil. C'est le premier signal de récupération, disponible dès le réveil.")
        /**
         * The HRV baseline is kept on log values, so the range is exp(mean − sd)..exp(mean + sd).
         * For example, a mean of 4.0 and an sd of 0.2 give about 44.7..66.7 ms, which is wider
         * above the centre than below.
         */
        ActivityMetric.HRV -> Spec("ms", { it.hrv }, { it.lnHrv?.takeIf(Baseline::ready)?.let { b -> exp(b.mean - b.sd)..exp(b.mean + b.sd) } },
            { F.n1(it) },
            "Qu'est-ce que la VFC ?" to
                "La variabilité de ta fréquence cardiaque, mesurée la nuit. Une VFC haute pour toi traduit un système nerveux reposé ; une baisse durable, une récupération incomplète.")
        ActivityMetric.RESP -> Spec("rpm", { it.respiratory }, { it.respiratory.r() },
            { F.n1(it) },
            "Qu'est-ce que la fréquence respiratoire ?" to
                "Le nombre de respirations par minute pendant ton sommeil. Elle est très stable d'une nuit à l'autre : une hausse nette accompagne souvent une infection, une fatigue ou une nuit agitée.")
        ActivityMetric.SPO2 -> Spec("%", { it.spo2 }, { it.spo2.r() },
            { F.n1(it) },
            "Qu'est-ce que la saturation en oxygène ?" to
                "La part d'hémoglobine chargée en oxygène dans ton sang, mesurée la nuit. Entre 95 et 100 % c'est normal ; des baisses répétées peuvent signaler des troubles respiratoires du sommeil.")
        ActivityMetric.TEMP -> {
            // Valeurs absolues dès qu'une température est connue, sinon écarts ;
            // la référence (dernière valeur moins son écart) ramène la plage en absolu.
            val anchored = state.days.any { it.skinTempC != null }
            // ref is the absolute temperature that a zero delta stands for, taken from the newest
            // day with both fields. For example, 34.6 °C with a delta of +0.3 gives 34.3, so a
            // delta range of −0.4..0.5 becomes 33.9..34.8 °C.
            val latest = state.days.lastOrNull { it.skinTempC != null && it.skinTempDelta != null }
            val ref = latest?.let { it.skinTempC!! - it.skinTempDelta!! }
            Spec("°C", { if (anchored) it.skinTempC else it.skinTempDelta },
                { b -> b.skinTemp.r()?.let { r -> if (anchored && ref != null) (ref + r.start)..(ref + r.endInclusive) else r } },
                { if (anchored) F.n1(it) else F.signed1(it) },
                "Qu'est-ce que la température au poignet ?" to
                    "La température de ta peau au poignet pendant le sommeil. On regarde surtout son écart à ta normale : une hausse peut annoncer une maladie, un cycle menstruel ou un coup de fatigue.")
        }
        else -> Spec(null, { it.sleep?.asleepMin?.toDouble() }, { it.sleepMinutes.r() },
            { F.hm(it.toInt()) },
            "Qu'est-ce que la durée du sommeil ?" to
                "Le temps réellement endormi pendant ta nuit principale, sans les éveils. Ton besoin est appris sur tes nuits et ajusté selon l'effort de la veille.")
    }

    /**
     * Tells normStatus which side of the range counts as good; respiration and temperature are
     * judged on staying inside it.
     */
    fun better(m: ActivityMetric) = when (m) {
        ActivityMetric.RHR, ActivityMetric.NIGHT_HR -> Better.LOWER
        ActivityMetric.HRV, ActivityMetric.SLEEP_DUR, ActivityMetric.SPO2 -> Better.HIGHER
        else -> Better.MIDDLE
    }

    /**
     * Without both a value and a range, this returns the calibration label in the secondary colour
     * with no note. Otherwise the colour follows only the good flag from normStatus.
     */
    fun statusOf(
        v: Double?,
        r: ClosedFloatingPointRange<Double>?,
        better: Better = Better.MIDDLE,
    ): Triple<String, Color, String?> =
        if (v != null && r != null) {
            val st = normStatus(v, r, better)
            Triple(st.label, if (st.good) CoachColors.normal else CoachColors.warn, st.note)
        } else Triple("Étalonnage", CoachColors.textSecondary, null)

    /**
     * A baseline that exists but is not ready is treated the same as a missing one.
     */
    private fun Baseline?.r(): ClosedFloatingPointRange<Double>? =
        this?.takeIf(Baseline::ready)?.range

    fun build(
        m: ActivityMetric,
        state: HealthState,
        ds: List<LocalDate>,
        to: LocalDate,
        dateLabel: String,
    ): MetricData {
        val sp = spec(m, state)
        // Walking the window backwards gives the newest day that has a value, paired with its
        // date, or null when the window holds no values.
        val last = ds.asReversed().firstNotNullOfOrNull { d -> state.day(d)?.let { sp.value(it)?.let { v -> d to v } } }
        // Normale prise au jour de la dernière valeur, à défaut au dernier jour de la fenêtre.
        val range = state.score(last?.first ?: to)?.baselines?.let { sp.base(it) }
            ?: state.score(to)?.baselines?.let { sp.base(it) }
        val (status, tone, note) = statusOf(last?.second, range, better(m))
        val series = ds.map { d -> d to state.day(d)?.let { sp.value(it) } }
        val vals = series.mapNotNull { it.second }

        // Contexte long terme : moyenne mobile 7 nuits sur 120 jours → tendances de 3 à 90 j.
        val lookback = (0..120).map { to.minusDays(it.toLong()) }.reversed()
        val lv = lookback.map { d -> state.day(d)?.let { sp.value(it) } }
        val rm = lv.indices.map { i -> lv.subList((i - 6).coerceAtLeast(0), i + 1).filterNotNull().takeIf { s -> s.isNotEmpty() }?.average() }
        // Each trend compares the latest average with the one wk days earlier; for wk = 7 that is
        // rm[120] − rm[113], with the last 8 averages kept for the curve. A horizon is dropped if
        // either end is null.
        val trends = listOf(3, 7, 14, 30, 90).mapNotNull { wk ->
            val a = rm.lastOrNull(); val b = rm.getOrNull(rm.size - 1 - wk)
            if (a == null || b == null) null else Triple(wk, a - b, rm.takeLast(wk + 1))
        }

        // Bilan de la semaine (sommeil) : une nuit validée = temps endormi atteignant
        // le besoin (480 min à défaut).
        val weekBars = if (m == ActivityMetric.SLEEP_DUR) {
            // with(MONDAY) gives the Monday of the ISO week containing to, so the bars cover
            // Monday to Sunday even past to. A night with no sleep data is never counted as met
            // and is shown as 0.
            val start = to.with(DayOfWeek.MONDAY)
            (0..6).map { i ->
                val d = start.plusDays(i.toLong())
                val min = state.day(d)?.sleep?.asleepMin?.toDouble()
                val need = state.score(d)?.sleepNeed?.totalMin?.toDouble() ?: 480.0
                Triple(d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.FRENCH), min, min != null && min >= need)
            }
        } else null

        // Averages only the known values in the window; null when there are none, which removes
        // the footnote.
        val avg = vals.takeIf { it.isNotEmpty() }?.average()
        // The headline falls back to "—" and the date to dateLabel when no value exists. band
        // repeats the one range for each date. nudge matches status against literal labels, so a
        // change of wording in statusOf or normStatus affects which text appears.
        return MetricData(
            headline = last?.let { sp.fmt(it.second) } ?: "—",
            unit = sp.unit,
            dateLabel = last?.first?.let(Fmt::dayHeader) ?: dateLabel,
            statusLabel = status,
            statusColor = tone,
            statusNote = note,
            better = better(m),
            series = series.known(),
            band = range?.let { r -> ds.map { r } },
            optimalLabel = range?.let { "Plage : ${sp.fmt(it.start)} – ${sp.fmt(it.endInclusive)}${sp.unit?.let { u -> " $u" }.orEmpty()}" },
            trends = trends.knownTrends(),
            week = weekBars?.map { (d, v, ok) -> Triple(d, v ?: 0.0, ok) },
            nudge = when (status) { "Dans ta normale" -> "${m.title} dans ta normale"; "Étalonnage" -> "${m.title} en étalonnage"; else -> "${m.title} : ${status.lowercase()}" },
            nudgeDetail = last?.let { "${m.title} : ${sp.fmt(it.second)}${sp.unit?.let { u -> " $u" }.orEmpty()}${range?.let { r -> ", ta plage habituelle va de ${sp.fmt(r.start)} à ${sp.fmt(r.endInclusive)}." } ?: "."}" },
            explanation = sp.about,
            footnote = avg?.let { "Moyenne sur la période : ${sp.fmt(it)}${sp.unit?.let { u -> " $u" }.orEmpty()}" },
            format = sp.fmt,
        )
    }
}
