package com.braretix.coachsante.scoring

/**
 * Détection du mouvement à partir des pas (tranches de 15 min sur la journée) et score d'intensité
 * cardiaque d'une tranche.
 */
object Stress {
    const val MOVING_STEPS = 150
    const val ACTIVE_STEPS = 600

    /**
     * Pour chacune des 96 tranches de 15 min : en mouvement si la tranche compte ≥[MOVING_STEPS] pas
     * ou si la tranche précédente en compte ≥[ACTIVE_STEPS]. Les pas d'un intervalle sont répartis au
     * prorata du recouvrement. Un intervalle de plus de 30 min dont la cadence reste sous 300 pas par
     * tranche est ignoré.
     */
    fun movingSlots(steps: List<IntervalValue>, dayStart: Long): BooleanArray {
        val slotMs = 15L * 60_000
        val slotSteps = DoubleArray(96)
        for (s in steps) {
            if (s.end <= dayStart || s.start >= dayStart + 96 * slotMs) continue
            val dur = (s.end - s.start).coerceAtLeast(1L)
            // Example: 1000 steps over 2 h give 1000·900000/7200000 = 125 per slot, which is under
            // 300, so the interval is skipped.
            if (dur > 1_800_000L && s.value * slotMs / dur < 300.0) continue   // intervalle long à faible cadence : ignoré
            var i = ((s.start.coerceAtLeast(dayStart) - dayStart) / slotMs).toInt()
            while (i < 96 && dayStart + i * slotMs < s.end) {
                val a = dayStart + i * slotMs; val b = a + slotMs
                val ov = minOf(s.end, b) - maxOf(s.start, a)
                // A zero-length interval puts all its steps into its one slot. dur was clamped to
                // 1 only to avoid dividing by zero.
                val v = if (s.end == s.start) s.value else s.value * ov.coerceAtLeast(0L) / dur
                slotSteps[i] += v
                i++
            }
        }
        return BooleanArray(96) { i -> slotSteps[i] >= MOVING_STEPS || (i > 0 && slotSteps[i - 1] >= ACTIVE_STEPS) }
    }

    /**
     * Score d'intensité 0–100 d'une tranche : FC moyenne au-dessus du repos (+3 bpm), normalisée sur
     * 35 % de la réserve cardiaque (réserve d'au moins 30 bpm).
     */
    fun slotScore(hrAvg: Double, ref: PhysioRef): Int {
        val reserve = (ref.hrMax - ref.restingHr).coerceAtLeast(30.0)
        // Example: resting 60 and max 190 give a reserve of 130 and a scale of 45.5. hrAvg 86
        // gives 100·23/45.5 = 50.
        return (100.0 * (hrAvg - (ref.restingHr + 3.0)) / (reserve * 0.35)).toInt().coerceIn(0, 100)
    }

}
