package com.braretix.coachsante.scoring

import java.time.LocalDate
import java.time.ZoneId

/**
 * « Banque d'énergie ». Niveau 1-100 par tranches de 15 min.
 *
 *   • Le sommeil — sieste incluse — recharge (fraction vers 100, × qualité).
 *   • En éveil, la pression de sommeil s'accumule avec les heures d'éveil
 *     tandis que le stress HR draine (ou recharge s'il est bas).
 *   • Une séance draine selon son TRIMP.
 *
 * Pure JVM, pas d'état modifié — testable.
 */
object EnergyBank {

    /** Part du manque comblée chaque 15 min de sommeil, à qualité 1. */
    private val SLEEP_RATE = 1.0 - kotlin.math.exp(-0.05952380952380952)
    /** Constante de temps de la pression de sommeil, en heures. */
    private const val TAU_H = 18.2
    /** Amplitude de la pression de sommeil accumulée à l'éveil. */
    private const val PRESSURE = 65.0
    /** Coût d'un TRIMP sur l'énergie. */
    private const val TRIMP_COST = 0.17
    private const val SLOT = 15 * 60_000L

    /** Atténuation près des bornes : slowLow → 0 quand le niveau approche 0,
     *  slowHigh → 0 quand il approche 100. */
    private fun slowLow(l: Double) = (l / 25.0).coerceIn(0.0, 1.0)
    private fun slowHigh(l: Double) = ((100.0 - l) / 25.0).coerceIn(0.0, 1.0)

    /** Remontée pendant le sommeil : fraction du manque × qualité. */
    fun sleepDelta(level: Double, quality: Double): Double =
        (100.0 - level) * SLEEP_RATE * quality

    /** Variation éveillée : pression de sommeil + stress HR. */
    fun awakeDelta(level: Double, stressScore: Int?, hoursAwake: Double = 0.0): Double =
        -pressure(level, hoursAwake) + stressDelta(level, stressScore, hoursAwake)

    /** Pression de sommeil se formant pendant une tranche de 15 min. */
    fun pressure(level: Double, hoursAwake: Double): Double {
        val a = hoursAwake.coerceAtLeast(0.0)
        // Each slot adds the drop of the exponential between a and a + 0.25 h, so slots add up to
        // the smooth curve. With `slowLow` at 1, 16 h awake gives 65 × (1 − e^(−16/18.2)) ≈ 38.
        return (kotlin.math.exp(-a / TAU_H) - kotlin.math.exp(-(a + 0.25) / TAU_H)) *
            PRESSURE * slowLow(level)
    }

    /** Stress HR sur une tranche de 15 min : un stress bas (< 20) recharge,
     *  un stress plus élevé draine. */
    fun stressDelta(level: Double, stressScore: Int?, hoursAwake: Double): Double {
        if (stressScore == null) return 0.0
        return if (stressScore < 20) {
            // A stress of 0 gives +0.3 × `slowHigh`, and a stress of 100 gives −1.6 × `slowLow`.
            val d = (20 - stressScore) * 0.3 / 20.0 * slowHigh(level)
            // La recharge par stress bas s'amenuise au fil des heures d'éveil,
            // sans descendre sous un cinquième.
            val circadianAbsorb = (1.0 - hoursAwake.coerceAtLeast(0.0) / 13.0).coerceAtLeast(0.2)
            d * circadianAbsorb
        } else (stressScore - 20) * -1.6 / 80.0 * slowLow(level)
    }

    /** Drain d'une séance : le TRIMP déposé sur le slot. */
    fun workoutDrain(level: Double, trimp: Double): Double =
        TRIMP_COST * trimp * slowLow(level)

    data class Day(
        val date: LocalDate,
        /** Niveau 1–100 par tranche de 15 min (minuit→minuit) ; null = futur. */
        val levels: List<Double?>,
        val charged: Double,
        val used: Double,
        /** Fin de la dernière tranche de recharge nette (> 0,02) et niveau atteint. */
        val lastPeak: Pair<Long, Double>?,
        val events: List<Event>,
    ) { val current: Double? get() = levels.lastOrNull { it != null } }

    enum class Kind { SLEEP, NAP, WORKOUT }
    data class Event(
        val kind: Kind, val title: String,
        val start: Long, val end: Long, val delta: Double, val detail: String,
    )

    /** Période de recharge : sommeil principal ou sieste, avec sa qualité. */
    private data class Sleep(val start: Long, val end: Long, val kind: Kind, val quality: Double)

    /**
     * Reconstitue l'énergie de [target] depuis 30 j d'historique, en partant
     * d'un niveau de 60.
     */
    fun compute(
        days: List<DayMetrics>, scores: Map<LocalDate, DayScores>,
        target: LocalDate, zone: ZoneId, now: Long = System.currentTimeMillis(),
    ): Day? = computeRange(days, scores, target, zone, now)[target]

    /**
     * Reconstitue l'énergie jour par jour de [target] - 30 j à [target] ;
     * les tranches postérieures à [now] restent null.
     */
    fun computeRange(
        days: List<DayMetrics>, scores: Map<LocalDate, DayScores>,
        target: LocalDate, zone: ZoneId, now: Long = System.currentTimeMillis(),
    ): Map<LocalDate, Day> {
        val byDate = days.associateBy { it.localDate }
        // The level carries over from day to day, starting at 60 on the first day.
        var level = 60.0
        val firstRealDay = target.minusDays(30)
        val out = LinkedHashMap<LocalDate, Day>()

        var lastWake = firstRealDay.atStartOfDay(zone).toInstant().toEpochMilli()
        var day = firstRealDay
        while (!day.isAfter(target)) {
            val dm = byDate[day]
            val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
            val sleeps = buildList {
                // Nuit rattachée à ce jour.
                byDate[day]?.sleep?.let {
                    add(Sleep(it.start, it.end, Kind.SLEEP, quality(scores, day)))
                }
                // Nuit rattachée au lendemain (elle peut commencer ce soir).
                byDate[day.plusDays(1)]?.sleep?.let {
                    add(Sleep(it.start, it.end, Kind.SLEEP, quality(scores, day.plusDays(1))))
                }
                // Siestes du jour.
                dm?.naps?.forEach { n ->
                    add(Sleep(n.start, n.end, Kind.NAP, quality(scores, day)))
                }
            }
            val workouts = dm?.workouts ?: emptyList()
            val levels = ArrayList<Double?>(96)
            var charged = 0.0
            var used = 0.0
            var peak: Pair<Long, Double>? = null
            // Delta cumulé par événement (clé : début du sommeil ou de la séance).
            val eventDelta = HashMap<Long, Double>()
            val slotCount = ((day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - dayStart) / SLOT).toInt()
            for (i in 0 until slotCount) {
                val s = dayStart + i * SLOT
                val e = s + SLOT
                // Future slots leave `level` unchanged.
                if (s > now) { levels += null; continue }
                val start = level
                // Sommeil (principal ou sieste)…
                val slept = sleeps.firstOrNull { s < it.end && e > it.start }
                // Only a main sleep moves `lastWake`, to its end, so naps never reset sleep
                // pressure.
                if (slept?.kind == Kind.SLEEP) lastWake = maxOf(lastWake, slept.end)
                var slotDrain = 0.0
                val delta = if (slept != null) sleepDelta(level, slept.quality) else {
                    val active = workouts.filter { s < it.end && e > it.start }
                    // Heures depuis le dernier réveil ; au-delà de 20 h, on
                    // suppose un réveil à 7 h ce jour-là.
                    val awake = ((s - lastWake) / 3_600_000.0).let {
                        // When no wake is known within 20 h, waking is taken as 07:00 that day.
                        // For example, a 10:00 slot counts 3 h awake and any slot before 07:00
                        // counts 0.
                        if (it > 20) ((s - dayStart) / 3_600_000.0 - 7.0).coerceAtLeast(0.0) else it
                    }
                    val covered = active.sumOf {
                        (minOf(e, it.end) - maxOf(s, it.start)).toDouble()
                    }.coerceAtMost(SLOT.toDouble())
                    // Stress applies only to the part of the slot outside workouts, so a slot
                    // fully covered by a workout gets no stress term.
                    val inWorkout = covered / SLOT
                    slotDrain = active.sumOf { w ->
                        val within = (minOf(e, w.end) - maxOf(s, w.start)).toDouble()
                        // The TRIMP is spread evenly over the workout's length, which is floored
                        // at 1 min. For example, 15 min of a 60-min session with TRIMP 100 gives
                        // 25 × 0.17 = 4.25 before `slowLow`.
                        val wDur = (w.end - w.start).toDouble().coerceAtLeast(60_000.0)
                        workoutDrain(level, w.trimp * within / wDur)
                    }
                    -pressure(level, awake) - slotDrain +
                        (1.0 - inWorkout) * stressDelta(level, dm?.stress?.getOrNull(i), awake)
                }
                // Clamping to 1–100 comes before measuring the change, so `real`, `charged`,
                // `used` and the event totals hold only the change actually applied, never the raw
                // delta.
                level = (level + delta).coerceIn(1.0, 100.0)
                val real = level - start
                if (real > 0) charged += real else used -= real
                if (slept == null) {
                    workouts.firstOrNull { s < it.end && e > it.start }
                        ?.let {
                            // Delta réel du slot, borné au drain de la séance.
                            val chargeable = maxOf(real, -slotDrain)
                            eventDelta.merge(it.start, chargeable) { a, b -> a + b }
                        }
                } else eventDelta.merge(slept.start, real) { a, b -> a + b }
                if (real > 0.02) peak = e to level
                levels += level
            }
            val events = buildList {
                sleeps.filter { it.end > dayStart && it.start < dayStart + slotCount * SLOT }
                    .distinctBy { it.start to it.end }
                    .forEach { s ->
                        eventDelta[s.start]?.let { d ->
                            val meta = (byDate[day]?.sleep?.takeIf { it.start == s.start }
                                ?: byDate[day.plusDays(1)]?.sleep?.takeIf { it.start == s.start })
                            add(Event(
                                s.kind, if (s.kind == Kind.NAP) "Sieste" else "Sommeil principal",
                                s.start, s.end, d,
                                meta?.let { "${it.asleepMin / 60} h ${"%02d".format(it.asleepMin % 60)} min" }
                                    ?: "${(s.end - s.start) / 60_000} min",
                            ))
                        }
                    }
                workouts.forEach { w ->
                    eventDelta[w.start]?.let { d ->
                        add(Event(
                            Kind.WORKOUT, w.typeLabel, w.start, w.end, d,
                            "${w.minutes} min" + (w.kcal?.let { " · ${it.toInt()} kcal" } ?: ""),
                        ))
                    }
                }
            }.sortedByDescending { it.start }
            out[day] = Day(day, levels, charged, used, peak, events)
            day = day.plusDays(1)
        }
        return out
    }

    private fun quality(scores: Map<LocalDate, DayScores>, day: LocalDate): Double =
        ((scores[day]?.sleep ?: scores[day]?.recovery ?: 70) / 80.0).coerceIn(0.35, 1.25)
}
