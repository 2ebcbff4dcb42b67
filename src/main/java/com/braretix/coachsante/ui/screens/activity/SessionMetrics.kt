/*
 * Builds the detail-view data for one metric of a single workout. The data are the current value,
 * one value per day across workouts of the same category, a badge comparing the value with the
 * 90-day median of earlier workouts, and breakdowns by exercise or by heart-rate zone. `build` is
 * the entry point and gets the current value, the series and the reference from `value`, so
 * `available`, `value`, `unit`, `format` and `explanation` must cover the same SessionMetric
 * cases. Strength figures come from the WorkoutSession whose linkedWorkout equals the workout id.
 * Days are taken in the system default time zone.
 */
package com.braretix.coachsante.ui.screens.activity

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.HrZones
import com.braretix.coachsante.scoring.TrainingLoad
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.strength.SetState
import com.braretix.coachsante.strength.StrengthStats
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.theme.CoachColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.log2
import kotlin.math.roundToInt

/**
 * Construction des données d'une métrique POUR UNE SÉANCE (vue détail).
 * Séries = la même métrique sur les autres séances du même type (une valeur par jour), badge
 * « ta moyenne », et répartition (par exercice / par zone).
 */
object SessionMetrics {
    /**
     * Gives the weekday name, day number and month name in French for the date label.
     */
    private val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    /**
     * Read on every call, so a change of the device time zone applies from the next computation.
     */
    private fun zone(): ZoneId = ZoneId.systemDefault()
    /**
     * A workout is assigned to the local date of its start, even when it ends after midnight.
     */
    fun dayOf(w: WorkoutSummary): LocalDate = Instant.ofEpochMilli(w.start).atZone(zone()).toLocalDate()

    /** Effort (0–100) d'une séance : charge cardiaque (TRIMP) rapportée à ta journée habituelle, en log. */
    fun effortOf(w: WorkoutSummary, state: HealthState): Int {
        // Uses the mean daily TRIMP of that day's scores only when its baseline is ready; a
        // missing or unready baseline falls back to 60.
        val baseline = state.scores[dayOf(w)]?.baselines?.dailyTrimp?.let { if (it.ready) it.mean else 60.0 } ?: 60.0
        // The floor of 1 keeps a zero baseline from dividing by zero.
        val ratio = w.trimp / baseline.coerceAtLeast(1.0)
        // Log scale: a TRIMP equal to the baseline gives 40 × log2(2) = 40, three times the
        // baseline gives 40 × 2 = 80, and 100 is reached near 4.66 times the baseline.
        return (40.0 * log2(1.0 + ratio)).roundToInt().coerceIn(0, 100)
    }

    /** Vecteur de temps par zone (6 zones), des zéros si la répartition manque. */
    private fun zones(w: WorkoutSummary): List<Double> = if (w.zoneMinutes.size >= 6) w.zoneMinutes else List(6) { 0.0 }

    /** Métriques pertinentes pour CETTE séance (selon ses données). */
    fun available(w: WorkoutSummary, linked: WorkoutSession?): List<SessionMetric> = SessionMetric.entries.filter {
        // The else branch keeps EFFORT, DURATION, MIN_HR, TRIMP, ZONES and FOCUS always listed,
        // even when `value` later returns null for them.
        when (it) {
            SessionMetric.KCAL -> w.kcal != null
            // The 100 m threshold matches the DISTANCE filter in `value`, so a listed distance
            // always has a value.
            SessionMetric.DISTANCE -> (w.distanceM ?: 0.0) > 100
            SessionMetric.AVG_HR -> w.avgHr != null
            SessionMetric.MAX_HR -> w.maxHr != null
            SessionMetric.HRR -> w.hrRecovery1 != null
            // The four strength metrics need a linked strength session.
            SessionMetric.RPE -> linked != null
            SessionMetric.SHARE -> linked != null
            SessionMetric.MUSCLE_LOAD -> linked != null
            SessionMetric.VOLUME -> linked != null
            else -> true
        }
    }

    /**
     * Returns null when the workout lacks the data. MIN_HR only comes from the `minHr` argument,
     * so calls that omit it get null for that metric.
     */
    fun value(m: SessionMetric, w: WorkoutSummary, state: HealthState, linked: WorkoutSession?, bodyKg: Double?, minHr: Double? = null): Double? {
        // `z` always has six entries (zeros when the split is missing). `tot` decides whether
        // ZONES and FOCUS have a value.
        val z = zones(w); val tot = z.sum()
        return when (m) {
            SessionMetric.KCAL -> w.kcal
            // Converts metres to kilometres, e.g. 5200 m gives 5.2; 100 m or less gives null.
            SessionMetric.DISTANCE -> w.distanceM?.takeIf { it > 100 }?.div(1000.0)
            SessionMetric.AVG_HR -> w.avgHr
            SessionMetric.MAX_HR -> w.maxHr
            SessionMetric.HRR -> w.hrRecovery1
            SessionMetric.RPE -> linked?.rpe?.toDouble()
            SessionMetric.SHARE -> linked?.let {
                val s = StrengthStats.summary(it, bodyKg)
                // Counts 2 minutes per set: 12 sets in 40 minutes gives 24 / 40 = 0.6, so 60; the
                // result is capped at 100, and zero minutes gives null.
                if (w.minutes > 0) ((s.sets * 2.0) / w.minutes).coerceIn(0.0, 1.0) * 100.0 else null
            }
            SessionMetric.MUSCLE_LOAD -> linked?.let {
                val s = StrengthStats.summary(it, bodyKg)
                // The effort input is the session RPE, otherwise 10 minus the average RIR (an RIR
                // of 2 gives 8), otherwise null.
                TrainingLoad.strengthLoad(s.volumeKg, it.rpe?.toDouble() ?: s.avgRir?.let { r -> 10.0 - r })
            }
            SessionMetric.VOLUME -> linked?.let { StrengthStats.summary(it, bodyKg).volumeKg }
            SessionMetric.EFFORT -> effortOf(w, state).toDouble()
            // Taken from start and end timestamps rather than `minutes`: 5,400,000 ms gives 90.
            SessionMetric.DURATION -> (w.end - w.start) / 60000.0
            SessionMetric.MIN_HR -> minHr
            SessionMetric.TRIMP -> w.trimp
            // Indices 2 to 5 are zones 2 to 5; null when the workout has no zone time at all.
            SessionMetric.ZONES -> (2..5).sumOf { z[it] }.takeIf { tot > 0 }
            // Needs more than one minute in zones; e.g. 15 minutes in zones 3–5 out of 60 gives
            // 25.
            SessionMetric.FOCUS -> if (tot > 1) (z[3] + z[4] + z[5]) / tot * 100.0 else null
        }
    }

    /**
     * Duration has no unit because its formatter writes "min" or "h" itself.
     */
    fun unit(m: SessionMetric): String? = when (m) {
        SessionMetric.KCAL -> "kcal"
        SessionMetric.DISTANCE -> "km"
        SessionMetric.DURATION -> null
        SessionMetric.AVG_HR, SessionMetric.MAX_HR, SessionMetric.MIN_HR -> "bpm"
        SessionMetric.HRR -> "bpm en 1 min"
        SessionMetric.RPE -> "/ 10"
        SessionMetric.SHARE -> "% du temps"
        SessionMetric.MUSCLE_LOAD -> null
        SessionMetric.VOLUME -> "kg"
        SessionMetric.EFFORT -> "/ 100"
        SessionMetric.TRIMP -> "TRIMP"
        SessionMetric.ZONES -> "en zones 2 à 5"
        SessionMetric.FOCUS -> "% en zones 3 à 5"
    }

    /**
     * Returns a formatter so the current value, series points and reference all share one display
     * rule.
     */
    fun format(m: SessionMetric): (Double) -> String = when (m) {
        SessionMetric.DISTANCE -> { v -> F.n1(v) }
        // The recovery value is shown as a drop, with a leading minus sign.
        SessionMetric.HRR -> { v -> "−" + F.n0(v) }
        // Minutes are rounded first: 95.4 gives 95, shown as "1 h 35"; 45 gives "45 min".
        SessionMetric.DURATION, SessionMetric.ZONES -> { v ->
            val t = v.roundToInt(); if (t >= 60) "${t / 60} h ${"%02d".format(t % 60)}" else "$t min"
        }
        else -> { v -> F.n0(v) }
    }

    /** Sens d'évolution : true = plus haut mieux, false = plus bas mieux, null = neutre. */
    private fun higherBetter(m: SessionMetric): Boolean? = when (m) {
        // Only MIN_HR and HRR have a better direction; every other metric gets neutral badge
        // colours.
        SessionMetric.MIN_HR -> false
        SessionMetric.HRR -> true
        else -> null
    }

    /** Badge de comparaison + texte « ta moyenne » à partir de cette séance et de l'historique du même type. */
    fun build(
        m: SessionMetric, w: WorkoutSummary, state: HealthState, history: List<WorkoutSession>,
        bodyKg: Double?, period: Period, end: LocalDate, minHr: Double? = null,
    ): MetricData {
        // Indexes strength sessions by their linked workout id. If two sessions share an id, the
        // last one in `history` is kept.
        val linkedByWorkout = history.filter { it.linkedWorkout != null }.associateBy { it.linkedWorkout!! }
        val fmt = format(m); val unit = unit(m)
        val day = dayOf(w)
        // Only this call passes `minHr`, so for MIN_HR other workouts have no value and no
        // reference is ever found.
        val cur = value(m, w, state, linkedByWorkout[w.id], bodyKg, minHr)

        // Séries = (une valeur par jour dans la plage) : valeur de CETTE SÉANCE le jour où elle a
        // été faite, le max des séances du même type sinon.
        val sameType = state.days.flatMap { it.workouts }.filter { it.category == w.category }
        // The series covers the period window ending at `end`.
        val (from, to) = period.window(end)
        // Gives one entry per day. On the displayed workout's day its own value wins over other
        // same-day workouts; other days take the maximum of that day's same-category workouts.
        val series = ActivityMetrics.days(from, to).map { d ->
            val v = if (d == day && cur != null) cur
            else sameType.filter { dayOf(it) == d }.mapNotNull { value(m, it, state, linkedByWorkout[it.id], bodyKg) }.maxOrNull()
            // Days without a value stay null here and are dropped when the result is assembled.
            d to v
        }

        // Référence : médiane des séances du même type sur 90 jours (hors la séance affichée).
        val past = sameType.filter { it.id != w.id && it.start < w.start && w.start - it.start <= 90L * 24 * 3600 * 1000 }
            .mapNotNull { value(m, it, state, linkedByWorkout[it.id], bodyKg) }
        // Needs at least two past values and takes the upper median for even counts: [3, 5, 8, 10]
        // gives index 2, so 8. Past workouts must start strictly earlier and within 90 days.
        val ref = if (past.size >= 2) past.sorted().let { it[it.size / 2] } else null
        // No ratio when the reference is zero or negative, which leaves the badge empty.
        val ratio = if (cur != null && ref != null && ref > 0) cur / ref else null
        val better = higherBetter(m)
        // The band is ±10 % with strict bounds: 66 against a reference of 60 gives 1.10, which
        // counts as "Dans ta moyenne".
        val (badge, badgeColor) = when {
            ratio == null -> null to CoachColors.textTertiary
            // The colour depends on direction: above is good for HRR, a warning for MIN_HR, and
            // neutral otherwise.
            ratio > 1.10 -> "Au-dessus de ta moyenne" to when (better) { true -> CoachColors.normal; false -> CoachColors.warn; else -> CoachColors.effortStart }
            ratio < 0.90 -> "En dessous de ta moyenne" to when (better) { true -> CoachColors.warn; false -> CoachColors.normal; else -> CoachColors.above }
            else -> "Dans ta moyenne" to CoachColors.normal
        }

        // Répartition par exercice (musculation).
        val breakdown = linkedByWorkout[w.id]?.exercises?.map { ex ->
            ex.name to ex.sets.filter { it.state == SetState.DONE }.sumOf { (it.weight ?: 0.0) * (it.reps ?: it.targetReps) }
        }?.filter { it.second > 0 }?.sortedByDescending { it.second }?.let { list ->
            val total = list.sumOf { it.second }.coerceAtLeast(1e-6)
            // Each exercise's volume sums weight × reps over DONE sets, using target reps when
            // reps are missing. Exercises of 600 kg and 400 kg get shares 0.6 and 0.4.
            list.map { Triple(it.first, F.n0(it.second) + " kg", (it.second / total).toFloat()) }
        }?.takeIf { it.isNotEmpty() }
        // Répartition par zone — barres + rangée de répartition.
        val zArr = zones(w); val zTotR = zArr.sum().coerceAtLeast(1e-6); val zLabels = HrZones.labels(state.ref)
        // Six bars, Z0 to Z5, coloured by zone index, only for the ZONES metric.
        val zoneBars = if (m == SessionMetric.ZONES) (0..5).map { BarValue("Z$it", zArr[it], getZoneColors()[it]) } else null
        val zoneBreakdown = when (m) {
            // Lists the highest zone first, skips empty zones, and uses an empty label when the
            // zone has no name.
            SessionMetric.ZONES -> (5 downTo 0).filter { zArr[it] > 0 }
                .map { Triple("Zone $it · ${zLabels.getOrElse(it) { "" }}", fmt(zArr[it]), (zArr[it] / zTotR).toFloat()) }
            // Zone 0 counts in the total but has no row, so the three percentages can add up to
            // less than 100.
            SessionMetric.FOCUS -> listOf(
                Triple("Anaérobie (Z5)", "${(zArr[5] / zTotR * 100).roundToInt()} %", (zArr[5] / zTotR).toFloat()),
                Triple("Aérobie élevée (Z3–Z4)", "${((zArr[3] + zArr[4]) / zTotR * 100).roundToInt()} %", ((zArr[3] + zArr[4]) / zTotR).toFloat()),
                Triple("Aérobie faible (Z1–Z2)", "${((zArr[1] + zArr[2]) / zTotR * 100).roundToInt()} %", ((zArr[1] + zArr[2]) / zTotR).toFloat()),
            )
            else -> null
        }

        // A dash stands in for a missing value in the texts below.
        val curTxt = cur?.let { fmt(it) } ?: "—"
        // The badge takes priority over the raw value; this text goes to `nudge`, while the
        // headline field gets the plain value.
        val headline = when {
            cur == null -> "Pas de mesure pour cette séance"
            badge != null -> "${m.title} : $badge"
            else -> "${m.title} : $curTxt${unit?.let { " $it" } ?: ""}"
        }
        // The session count is the number of past workouts that had a value, i.e. the sample
        // behind the median.
        val meanStr = ref?.let {
            "Ta moyenne : ${fmt(it)}${unit?.let { u -> " $u" } ?: ""} (${past.size} séances)"
        }
        val vsMean = ref?.let { "Cette séance : $curTxt · ta moyenne sur 90 jours : ${fmt(it)}." }

        // The breakdown prefers the zone rows; the exercise split is shown only for muscle load
        // and volume.
        return MetricData(
            headline = curTxt,
            unit = unit,
            dateLabel = "Séance du ${dayFmt.format(day)} · ${F.time(w.start)}",
            statusLabel = badge,
            statusColor = badgeColor,
            series = series.mapNotNull { (d, v) -> v?.let { d to it } },
            breakdownTitle = when (m) { SessionMetric.ZONES -> "Temps par zone"; SessionMetric.FOCUS -> "Répartition"; else -> "Par exercice" },
            breakdown = zoneBreakdown ?: breakdown.takeIf { m == SessionMetric.MUSCLE_LOAD || m == SessionMetric.VOLUME },
            statusNote = meanStr,
            bars = zoneBars,
            explanation = explanation(m),
            footnote = "Séances du même type que celle-ci (${w.typeLabel.lowercase(Locale.ROOT)}), une valeur par jour.",
            format = fmt,
            nudge = headline,
            nudgeDetail = vsMean,
        )
    }

    /**
     * Gives the title and explanation body shown for each metric. The `when` has no else branch,
     * so any new metric must be added here too.
     */
    private fun explanation(m: SessionMetric): Pair<String, String> = when (m) {
        SessionMetric.KCAL -> "Énergie active" to "Calories dépensées au-dessus du repos pendant la séance, d'après la montre (fréquence cardiaque et mouvement). C'est une estimation : utile pour comparer tes séances entre elles."
        SessionMetric.DISTANCE -> "Distance" to "Distance mesurée par la montre pendant l'activité."
        SessionMetric.AVG_HR -> "FC moyenne" to "Fréquence cardiaque moyenne sur toute la séance, repos compris. En musculation, elle monte pendant les séries et redescend pendant les repos : des repos plus courts ou des exercices plus lourds la font monter."
        SessionMetric.MAX_HR -> "FC max" to "Pic de fréquence cardiaque de la séance. Comparé à ta FC max théorique, il dit jusqu'où tu es allé ; en musculation, il arrive souvent sur les exercices polyarticulaires lourds."
        SessionMetric.HRR -> "Récupération de la fréquence cardiaque" to "La baisse de ta fréquence cardiaque dans la minute qui suit la fin de la séance. Plus elle est grande, plus ton système cardio récupère vite : au-delà de 20 bpm, c'est un bon signe de forme."
        SessionMetric.RPE -> "Effort perçu (RPE)" to "Ta note de difficulté de 1 à 10 en fin de séance. Elle pèse dans la charge musculaire et aide Halyn à proposer les charges suivantes. Croisée avec la FC, elle montre si une séance était dure pour le corps ou surtout dans la tête."
        SessionMetric.SHARE -> "Répartition musculation" to "Part du temps de la séance passé sur les séries (environ 2 min par série, repos compris). Le reste correspond à l'échauffement, aux pauses longues ou au cardio."
        SessionMetric.VOLUME -> "Volume soulevé" to "Somme des charges × répétitions de toutes les séries faites (poids du corps compté en partie pour les exercices au poids du corps). C'est l'indicateur le plus simple de la surcharge progressive."
        SessionMetric.MUSCLE_LOAD -> "Charge musculaire" to "Volume soulevé (charge × répétitions) pondéré par l'effort perçu ou la marge avant l'échec. Elle s'ajoute à ta charge musculaire des 7 derniers jours et à la fraîcheur de chaque muscle."
        SessionMetric.EFFORT -> "Comment se calcule l'effort d'une séance ?" to "À partir du temps passé dans chaque zone de fréquence cardiaque (charge cardiaque), rapporté à ta journée habituelle : 0 à 100, sur une échelle logarithmique. Une séance de musculation au cœur calme peut donner un effort modéré même si les muscles ont beaucoup travaillé : la charge musculaire le complète."
        SessionMetric.DURATION -> "Durée" to "Du début à la fin de l'activité enregistrée par la montre, pauses et repos entre les séries compris."
        SessionMetric.MIN_HR -> "FC min" to "Fréquence cardiaque la plus basse pendant la séance, en général à la fin d'un long repos. Elle montre jusqu'où ton cœur redescend entre deux efforts."
        SessionMetric.TRIMP -> "Charge cardiaque (TRIMP)" to "Minutes passées dans chaque zone cardiaque, pondérées par la zone (1 en zone 1 jusqu'à 5 en zone 5). Elle s'ajoute à ta charge d'entraînement des 7 derniers jours."
        SessionMetric.ZONES -> "Zones de fréquence cardiaque" to "Le temps passé dans chacune de tes zones pendant la séance (Réglages › Profil › Zones cardiaques). Les zones 2 à 5 sont celles qui entraînent vraiment le cœur ; les zones 1–2 construisent l'endurance, 3–4 le tempo et le seuil, 5 l'effort maximal."
        SessionMetric.FOCUS -> "Focus cardio" to "Part de la séance en aérobie faible (zones 1–2), aérobie élevée (3–4) et anaérobie (5). Le graphique suit la part intense (zones 3 à 5) d'une séance à l'autre."
    }
}
