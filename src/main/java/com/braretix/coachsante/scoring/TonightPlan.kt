package com.braretix.coachsante.scoring

import kotlin.math.roundToInt

/**
 * « Ce soir, viser » : besoin → temps au lit → fenêtre de coucher, en minutes.
 *
 * On additionne des BESOINS : l'objectif, l'effort et la dette, moins les minutes de naps.
 * Le temps éveillé au lit se déduit de l'efficacité du sommeil, puis s'ajoute la latence
 * d'endormissement.
 */
object TonightPlan {

    /** Amplitude max du décalage par rapport au coucher habituel. */
    const val EARLY_LIMIT_MIN = 45
    const val LATE_LIMIT_MIN = 60
    /** Le sas entre le rituel et le coucher. */
    const val WIND_DOWN_MIN = 45

    /** La décomposition du besoin, que l'UI affiche poste par poste. */
    data class Need(
        val goal: Int,
        val effort: Int,
        val debt: Int,
        val naps: Int,
        /** goal + effort + debt − naps (plancher 4 h). */
        val sleep: Int,
        val efficiency: Double,
        /** Le temps passé au lit hors du sommeil. */
        val awake: Int,
        val latency: Int,
        val inBed: Int,
    )

    data class Plan(
        val windDown: Int,
        val bedtime: Int,
        val onset: Int,
        val wake: Int,
        /** Ce qu'on dort réellement dans la fenêtre, pas ce qu'on y passe. */
        val expectedSleepMin: Int,
        val need: Need,
        /** L'idéal tombait avant ton coucher : décalé, sommeil raccourci. */
        val cappedEarly: Boolean,
        val cappedLate: Boolean,
        /** Les minutes de retard sur l'heure de coucher quand on calcule après elle (0 sinon). */
        val lateMin: Int,
        val caffeineCutoff: Int,
        val lastMeal: Int,
    ) {
        val needMin get() = need.sleep
        val latencyMin get() = need.latency
    }

    fun need(
        goal: Int, effort: Int, debt: Int, naps: Int,
        efficiency: Double?, latencyMin: Double?,
    ): Need {
        // Floor of 240 min whatever the inputs. Example: goal 480 + effort 30 + debt 20 − naps 40
        // = 490.
        val sleep = (goal + effort + debt - naps).coerceAtLeast(240)
        val eff = (efficiency ?: 0.93).coerceIn(0.75, 0.99)
        // Awake time scales the sleep by the inefficiency. Example: 480 min at 0.93 gives 480 ×
        // (1/0.93 − 1) ≈ 36 min.
        val awake = (sleep * (1.0 / eff - 1.0)).roundToInt()
        val lat = (latencyMin ?: 15.0).roundToInt().coerceIn(5, 40)
        return Need(goal, effort, debt, naps, sleep, eff, awake, lat, sleep + awake + lat)
    }

    fun compute(
        /** Minutes du jour (0..1439). */
        wakeMin: Int,
        need: Need,
        habitualOnsetMin: Int?,
        nowMin: Int? = null,
    ): Plan {
        // Can go negative before norm. Example: wake 420 (07:00), sleep 480, awake 36 gives −96,
        // which norm turns into 1344 (22:24).
        val ideal = norm(wakeMin - need.sleep - need.awake)
        var onset = ideal
        var early = false
        var late = false

        if (habitualOnsetMin != null) {
            // Signed shortest gap on the clock, in −720..719. An ideal of 23:30 against a habit of
            // 00:30 gives −60, not 1380.
            val d = diff(ideal, habitualOnsetMin)
            if (d < -EARLY_LIMIT_MIN) {
                onset = norm(habitualOnsetMin - EARLY_LIMIT_MIN); early = true
            } else if (d > LATE_LIMIT_MIN) {
                onset = norm(habitualOnsetMin + LATE_LIMIT_MIN); late = true
            }
        }
        var bedtime = norm(onset - need.latency)
        var absorbed = 0

        if (nowMin != null) {
            val sinceBedtime = norm(nowMin - bedtime)
            val window = norm(wakeMin - bedtime)
            // Only when now lies strictly between bedtime and wake. The late minutes are absorbed
            // by moving bedtime to now, and onset comes one latency later.
            if (sinceBedtime in 1..(window - 1) && norm(wakeMin - nowMin) > 0) {
                absorbed = sinceBedtime; bedtime = norm(nowMin); onset = norm(nowMin + need.latency)
            }
        }

        // A zero gap means onset equals wake and is read as a full 24 h, so the expected sleep is
        // never 0.
        val window = norm(wakeMin - onset).let { if (it == 0) 24 * 60 else it }

        return Plan(
            windDown = norm(bedtime - WIND_DOWN_MIN),
            bedtime = bedtime,
            onset = onset,
            wake = norm(wakeMin),
            expectedSleepMin = (window * need.efficiency).roundToInt(),
            need = need,
            cappedEarly = early,
            cappedLate = late,
            lateMin = absorbed,
            caffeineCutoff = norm(onset - 8 * 60),
            lastMeal = norm(onset - 3 * 60),
        )
    }

    /** Médiane sur le cercle des heures, centrée sur minuit : un coucher à 01 h reste proche de 23 h. */
    fun circularMedian(minutes: List<Int>): Int? {
        if (minutes.isEmpty()) return null
        // The +720 shift makes times around midnight sort side by side. With an even count, the
        // upper middle value is taken.
        val shifted = minutes.map { (it + 720) % 1440 }.sorted()
        return norm(shifted[shifted.size / 2] - 720)
    }

    /**
     * Brings any value, negative included, into 0..1439. For example, −96 becomes 1344.
     */
    private fun norm(m: Int) = ((m % 1440) + 1440) % 1440
    private fun diff(a: Int, b: Int): Int {
        var d = ((a - b) + 720 + 1440 * 2) % 1440 - 720
        return d
    }
}
