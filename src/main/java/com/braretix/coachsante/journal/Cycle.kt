package com.braretix.coachsante.journal

import com.braretix.coachsante.scoring.DayMetrics
import java.time.LocalDate
import java.util.HashMap
import kotlin.math.roundToInt

/**
 * Cycle menstruel calculé sur les jours de règles déclarés dans le journal
 * (cycle personnel s'il y a au moins deux durées de cycle notées, sinon durée
 * de référence). Ce n'est pas un outil contraceptif.
 */
object Cycle {

    const val PERIOD_ID = "lib_period"
    const val DEFAULT_LENGTH = 28
    private const val DEFAULT_PERIOD = 5

    /** Premiers jours d'un épisode : un jour de règles précédé d'un creux d'au moins 3 jours. */
    fun starts(periodDays: Set<LocalDate>): List<LocalDate> =
        periodDays.sorted().filter { day ->
            (1..3).none { periodDays.contains(day.minusDays(it.toLong())) }
        }

    fun info(periodDays: Set<LocalDate>, today: LocalDate): CycleInfo? {
        val past = periodDays.filter { !it.isAfter(today) }.toSet()
        val starts = starts(past)
        val last = starts.lastOrNull() ?: return null

        // Gaps between consecutive starts in days (Jan 1 to Jan 29 gives 28). Implausible gaps are
        // dropped and only the 12 most recent are kept.
        val lengths = starts.zipWithNext { a, b -> (b.toEpochDay() - a.toEpochDay()).toInt() }
            .filter { plausible(it) }
            .takeLast(12)
        // The personal average needs at least two plausible gaps. Otherwise the length falls back
        // to 28, and the personal flag stays false.
        val avg = if (lengths.size >= 2) lengths.average().roundToInt() else DEFAULT_LENGTH

        val lengthsPreviousStarts = starts
            .map { start ->
                var d = start
                var n = 0
                while (periodDays.contains(d)) {
                    n++
                    d = d.plusDays(1)
                }
                n
            }
            .filter { it in 1..10 }
        val period = if (lengthsPreviousStarts.size >= 2) {
            lengthsPreviousStarts.average().roundToInt()
        } else {
            (lengthsPreviousStarts.lastOrNull() ?: DEFAULT_PERIOD).coerceAtLeast(3)
        }

        // The start day counts as day 1: start Mar 1 and today Mar 5 gives day 5.
        val day = (today.toEpochDay() - last.toEpochDay()).toInt() + 1
        // Après le 2e jour, un jour sans règles dans la durée attendue des
        // règles signifie qu'elles sont finies : on passe à la phase suivante.
        val phaseDay = if (day in 3..period && !periodDays.contains(today)) {
            period + 1
        } else {
            day
        }
        val phase = phaseOf(phaseDay, avg, period)
        val predictedNext = last.plusDays(avg.toLong())
        // An overdue prediction is moved to today, so nextStart is never before today.
        val nextStart = if (predictedNext.isBefore(today)) today else predictedNext
        return CycleInfo(last, day, avg, period, phase, nextStart, lengths, lengths.size >= 2)
    }

    /** Durée de cycle plausible physiologiquement (évite les paires cassées). */
    fun plausible(length: Int) = length in 18..45

    fun phaseOf(day: Int, length: Int, period: Int): CyclePhase {
        // Ovulation is placed 14 days before the next start. For a 28-day cycle that is day 14,
        // and OVULATION covers days 13 to 15.
        val ovulation = length - 14
        return when {
            day <= period -> CyclePhase.MENSTRUAL
            day < ovulation - 1 -> CyclePhase.FOLLICULAR
            day <= ovulation + 1 -> CyclePhase.OVULATION
            else -> CyclePhase.LUTEAL
        }
    }

    /**
     * Subtracts one because lastStart is day 1. A 28-day average puts ovulation at lastStart plus
     * 13.
     */
    fun ovulation(info: CycleInfo): LocalDate = info.lastStart.plusDays((info.avgLength - 14 - 1).toLong())

    // ---------------------------------------------------------------- historique

    data class PastCycle(val start: LocalDate, val length: Int?, val periodDays: Int)

    /** Chaque épisode, du plus récent au plus ancien, pour l'historique. */
    fun history(periodDays: Set<LocalDate>, today: LocalDate): List<PastCycle> {
        val past = periodDays.filter { !it.isAfter(today) }.toSet()
        val starts = starts(past)
        return starts.mapIndexed { i, start ->
            val length = starts.getOrNull(i + 1)?.let { (it.toEpochDay() - start.toEpochDay()).toInt() }
            val count = generateSequence(start) { it.plusDays(1) }.takeWhile { past.contains(it) }.count()
            PastCycle(start, length, count)
        }.reversed()
    }

    // ---------------------------------------------------------------- prédictions

    /** Jours de règles prévus pour les [cycles] prochains cycles. */
    fun predictedPeriods(info: CycleInfo, cycles: Int = 3): Set<LocalDate> {
        val out = mutableSetOf<LocalDate>()
        for (c in 0 until cycles) {
            var start = info.lastStart.plusDays((info.avgLength.toLong() * (c + 1)))
            // The first predicted period follows nextStart, so an overdue one begins today. Later
            // ones stay on multiples of avgLength from lastStart.
            if (c == 0) start = info.nextStart
            for (i in 0 until info.periodLength) out.add(start.plusDays(i.toLong()))
        }
        return out
    }

    /** Jours d'ovulation prévus, du cycle en cours aux [cycles] suivants. */
    fun predictedOvulations(info: CycleInfo, cycles: Int = 3): Set<LocalDate> {
        // The inclusive range gives cycles + 1 dates, the first being the current cycle's
        // ovulation.
        return (0..cycles)
            .map { ovulation(info).plusDays(info.avgLength.toLong() * it) }
            .toSet()
    }

    // ---------------------------------------------------------------- comparaison

    /** Mesure comparée entre la phase folliculaire et la phase lutéale. */
    data class PhaseMeasure(
        val label: String,
        val unit: String,
        val follicular: Double,
        val luteal: Double,
        val nFollicular: Int,
        val nLuteal: Int,
    ) {
        /** Différence lutéale - folliculaire, dans l'unité de la mesure. */
        val delta: Double get() = luteal - follicular
    }

    /**
     * FC au repos moyenne, VFC moyenne et température de poignet (écart à la
     * référence) entre phase folliculaire et phase lutéale, sur les cycles
     * notés. N'est produit qu'avec au moins [minDays] jours de chaque côté.
     */
    fun measuresByPhase(
        periodDays: Set<LocalDate>,
        days: List<DayMetrics>,
        today: LocalDate,
        minDays: Int = 4,
    ): List<PhaseMeasure> {
        val info = info(periodDays, today) ?: return emptyList()
        val past = periodDays.filter { !it.isAfter(today) }.toSet()
        val starts = starts(past)
        // Phase du cycle pour chaque jour passé, calée sur les débuts de règles.
        val phases = HashMap<LocalDate, CyclePhase>()
        starts.forEachIndexed { i, start ->
            val next = starts.getOrNull(i + 1)?.let { (it.toEpochDay() - start.toEpochDay()).toInt() }
                ?.takeIf { plausible(it) }
            // Cycle de durée non plausible ignoré ; le cycle en cours prend la durée moyenne.
            if (next == null && i != starts.lastIndex) return@forEachIndexed
            val length = next ?: info.avgLength
            // The current cycle is mapped up to and including today.
            val end = next?.let { start.plusDays(it.toLong()) } ?: today.plusDays(1)
            var d = start
            var day = 1
            while (d.isBefore(end)) {
                phases[d] = phaseOf(day, length, info.periodLength)
                d = d.plusDays(1)
                day++
            }
        }
        fun measure(label: String, unit: String, value: (DayMetrics) -> Double?): PhaseMeasure? {
            val f = days.filter { phases[it.localDate] == CyclePhase.FOLLICULAR }.mapNotNull(value)
            val l = days.filter { phases[it.localDate] == CyclePhase.LUTEAL }.mapNotNull(value)
            // Days outside any mapped cycle and null values are not counted. A measure is returned
            // only if both phases have at least minDays values.
            if (f.size < minDays || l.size < minDays) return null
            return PhaseMeasure(label, unit, f.average(), l.average(), f.size, l.size)
        }
        return listOfNotNull(
            measure("Pouls au repos", "bpm") { d -> d.restingHr },
            measure("VFC", "ms") { d -> d.hrv },
            measure("Température du poignet", "°C") { d -> d.skinTempDelta },
        )
    }

    // ---------------------------------------------------------------- contexte

    /** Faits de cycle injectés dans le prompt du coach. */
    fun facts(info: CycleInfo, today: LocalDate): String {
        val daysLeft = info.daysUntilNext(today)
        return buildString {
            append("Cycle menstruel suivi : jour ${info.day} (${info.phase.label.lowercase()}). ")
            append(info.phase.note).append(" ")
            append(
                if (info.personal) "Cycle moyen ${info.avgLength} jours"
                else "Moins de deux cycles notés : durée de 28 jours supposée"
            )
            info.spread?.let { append(", écart entre cycles $it jours") }
            append(". Prochaines règles estimées ")
            append(if (daysLeft <= 0) "attendues maintenant" else "dans $daysLeft jour${if (daysLeft > 1) "s" else ""}")
            append(" (estimation, jamais une contraception). ")
            append(
                "Ne présente jamais une variation de FC au repos, de VFC ou de température " +
                    "attendue dans cette phase comme de la fatigue ou une maladie."
            )
        }
    }
}
