/*
 * Grades the risk that an illness is starting on a given night by comparing up to five overnight
 * markers (skin temperature, heart rate, HRV, breathing rate, SpO₂) with the user's personal
 * baselines. assess builds today's Night through night(), which calls one builder per marker. Each
 * builder returns null when its value or a ready baseline is missing, so only markers that can be
 * measured are counted. night() turns the number of strong and mild deviations into a level.
 * assess then walks back over earlier nights, may raise WATCH to PROBABLE, sorts the markers and
 * adds caveats.
 */
package com.braretix.coachsante.scoring

import com.braretix.coachsante.data.HealthState
import java.time.LocalDate
import kotlin.math.ln

/**
 * Détection d'un possible début de maladie à partir des écarts nocturnes
 * à la baseline personnelle de l'utilisateur (z-score + écart absolu).
 */
object IllnessSignal {

    /** Nombre de nuits précédentes examinées pour la série de signaux. */
    private const val LOOKBACK = 2

    /**
     * Keys stored in each IllnessMarker; night() checks TEMP and RESP by key to decide whether two
     * strong markers are enough for PROBABLE.
     */
    const val TEMP = "temp"
    const val RHR = "rhr"
    const val HRV = "hrv"
    const val RESP = "resp"
    const val SPO2 = "spo2"

    fun assess(state: HealthState, date: LocalDate): IllnessAssessment {
        val today = night(state, date) ?: return IllnessAssessment.none(date)
        // With fewer than two measurable markers, no assessment is returned at all, so the streak
        // and the caveats are skipped too.
        if (today.checked.size < 2) return IllnessAssessment.none(date)

        var level = today.level
        var streak = 0
        if (level != IllnessLevel.NONE) {
            streak = 1
            // The streak counts today plus each earlier consecutive night that night() also flags,
            // so it is at most 1 + LOOKBACK = 3. It stops at the first night with no data or a
            // NONE level, and a night with fewer than two checked markers counts as NONE.
            for (lag in 1..LOOKBACK) {
                val prev = night(state, date.minusDays(lag.toLong())) ?: break
                if (prev.level != IllnessLevel.NONE) streak++ else break
            }
            // Un signal « Surveille » répété sur plusieurs nuits avec au
            // moins 2 marqueurs forts passe en « Probable ».
            if (level == IllnessLevel.WATCH &&
                streak >= 2 && today.markers.count { it.strong } >= 2) {
                level = IllnessLevel.PROBABLE
            }
        }

        // Strong markers come first, then larger deviations. When z is null, delta/0.3 serves as
        // the ranking value, so a 0.6 °C temperature rise ranks like a z of 2.0.
        val markers = today.markers.sortedWith(
            compareByDescending<IllnessMarker> { it.strong }
                .thenByDescending { Math.abs(it.z ?: (it.delta / 0.3)) }
        )
        // Caveats are only added when something is flagged.
        return IllnessAssessment(
            date = date,
            level = level,
            markers = markers,
            checked = today.checked,
            consecutiveNights = streak,
            caveats = if (level == IllnessLevel.NONE) emptyList() else caveats(state, date),
            false
        )
    }

    private class Night(
        val level: IllnessLevel,
        val markers: List<IllnessMarker>,
        val checked: List<IllnessMarker>
    )

    private fun night(state: HealthState, date: LocalDate): Night? {
        val day = state.day(date) ?: return null
        /**
         * Uses the baselines already stored in the day's score, or else recomputes them from days
         * strictly before the date, so the night being judged never enters its own baseline.
         */
        val b = state.score(date)?.baselines
            ?: ScoreEngine().baselines(state.days.filter { it.localDate < date }, date)
        val checked = listOfNotNull(
            temperature(state, day, b),
            heart(day, b),
            hrv(day, b),
            respiration(day, b),
            spo2(day, b)
        )
        /**
         * Only deviating markers are counted and kept in Night.markers; checked keeps every
         * measured marker.
         */
        val dev = checked.filter { it.deviating }
        val strong = dev.count { it.strong }
        val mild = dev.count { !it.strong }
        val tempOrResp = dev.any { it.strong && (it.key == TEMP || it.key == RESP) }
        val tempStrong = dev.any { it.strong && it.key == TEMP }

        /**
         * Examples: strong temperature and strong heart rate give PROBABLE; strong heart rate and
         * mild HRV give WATCH; strong temperature alone gives WATCH; two mild markers alone give
         * NONE.
         */
        val level = when {
            checked.size < 2 -> IllnessLevel.NONE
            strong >= 3 || (strong >= 2 && tempOrResp) -> IllnessLevel.PROBABLE
            strong >= 2 || (strong >= 1 && strong + mild >= 2) || tempStrong ->
                IllnessLevel.WATCH
            else -> IllnessLevel.NONE
        }
        return Night(level, dev, checked)
    }

    // --- Marqueurs ---------------------------------------------------------

    /** Température cutanée nocturne : écart fourni par la source, ou à défaut
     *  valeur absolue comparée à une baseline des 28 derniers jours. */
    private fun temperature(state: HealthState, d: DayMetrics, b: Baselines): IllnessMarker? {
        val label = "Température cutanée"
        // Écart de température déjà fourni par la source
        d.skinTempDelta?.let { sf ->
            val base = b.skinTemp?.takeIf { it.ready }
            // A ready baseline of past deltas turns the reported delta into a deviation from its
            // usual value. For example, 0.6 with a mean of 0.1 gives a delta of 0.5. With no ready
            // baseline, the reported delta is used as is and z stays null.
            val delta = if (base != null) sf - base.mean else sf
            val z = base?.z(sf)
            val value = d.skinTempC ?: sf
            // The usual absolute temperature is rebuilt as today's temperature minus the
            // deviation, for example 34.8 − 0.5 = 34.3. When no absolute reading exists, the
            // baseline mean is used instead.
            val usual = if (base != null) (d.skinTempC?.let { it - delta } ?: base.mean) else null
            return tempMarker(label, value, usual, delta, z)
        }
        val night = d.skinTempC ?: return null
        // Sinon : baseline des valeurs absolues sur 28 jours.
        val hist = state.days.filter {
            it.localDate < d.localDate && it.localDate >= d.localDate.minusDays(28)
        }.mapNotNull { it.skinTempC }
        // The fallback needs a ready baseline built from up to 28 earlier nights; otherwise
        // temperature is not checked.
        val base = Baseline.of(hist, 0.15)?.takeIf { it.ready } ?: return null
        return tempMarker(label, night, base.mean, night - base.mean, base.z(night))
    }

    private fun tempMarker(
        label: String,
        value: Double,
        usual: Double?,
        delta: Double,
        z: Double?
    ): IllnessMarker {
        // Temperature alone can be strong without a z. For example, delta 0.35 with no z is mild,
        // while delta 0.35 with z 1.6 is strong.
        val strong = delta >= 0.5 || (z != null && z >= 1.5 && delta >= 0.3)
        val mild = !strong && (delta >= 0.3 || (z != null && z >= 1.0 && delta >= 0.15))
        return IllnessMarker(TEMP, label, value, usual, delta, " °C", z, strong, mild)
    }

    private fun heart(d: DayMetrics, b: Baselines): IllnessMarker? {
        // Préférer la FC nocturne si sa baseline est prête, sinon la FC au repos.
        val (label, value, base) = when {
            // Night heart rate is preferred only when its baseline is ready. Both choices share
            // the RHR key.
            d.nightHr != null && b.nightHr?.takeIf { it.ready } != null ->
                Triple("FC nocturne", d.nightHr!!, b.nightHr)
            d.restingHr != null && b.restingHr?.takeIf { it.ready } != null ->
                Triple("FC au repos", d.restingHr, b.restingHr)
            else -> return null
        }
        val z = base.z(value)
        val delta = value - base.mean
        // Both z and delta must pass, for example z 1.6 with +4 bpm is strong, while z 2.0 with
        // +2.5 bpm is only mild.
        val strong = z >= 1.5 && delta >= 3.0
        val mild = !strong && z >= 1.0 && delta >= 2.0
        return IllnessMarker(RHR, label, value, base.mean, delta, " bpm", z, strong, mild)
    }

    private fun hrv(d: DayMetrics, b: Baselines): IllnessMarker? {
        val value = d.hrv?.takeIf { it > 0 } ?: return null
        val base = b.lnHrv?.takeIf { it.ready } ?: return null
        // Ne pas comparer si l'origine de la VFC du jour diffère de celle
        // de la baseline.
        val dayOrigin = d.hrvOrigin
        val baseOrigin = b.hrvOrigin
        // The check is skipped only when both origins are known and map to different SourceKind
        // values.
        if (baseOrigin != null && dayOrigin != null &&
            SourceKind.of(dayOrigin) != SourceKind.of(baseOrigin)) return null
        val z = base.z(ln(value))
        // The baseline is in log space, so the percent drop is taken against exp(mean). For
        // example, 45 ms against a usual 50 ms gives −10 %. That value is stored as the marker's
        // delta.
        val drop = (Math.exp(ln(value) - base.mean) - 1.0) * 100.0
        val strong = z <= -1.5 && drop <= -10.0
        val mild = !strong && z <= -1.0 && drop <= -7.0
        return IllnessMarker(HRV, "VFC", value, Math.exp(base.mean), drop, " ms", z, strong, mild)
    }

    private fun respiration(d: DayMetrics, b: Baselines): IllnessMarker? {
        val value = d.respiratory ?: return null
        val base = b.respiratory?.takeIf { it.ready } ?: return null
        val z = base.z(value)
        val delta = value - base.mean
        // A rise of at least 0.7 breaths per minute together with z ≥ 1.5 is strong.
        val strong = z >= 1.5 && delta >= 0.7
        val mild = !strong && z >= 1.0 && delta >= 0.4
        return IllnessMarker(RESP, "Fréquence respiratoire", value, base.mean, delta, " /min", z, strong, mild)
    }

    private fun spo2(d: DayMetrics, b: Baselines): IllnessMarker? {
        val value = d.spo2 ?: return null
        val base = b.spo2?.takeIf { it.ready } ?: return null
        val z = base.z(value)
        val delta = value - base.mean
        // SpO₂ counts only when it falls, for example a drop of at least 1.5 points together with
        // z ≤ −1.5.
        val strong = z <= -1.5 && delta <= -1.5
        val mild = !strong && z <= -1.0 && delta <= -1.0
        return IllnessMarker(SPO2, "SpO₂", value, base.mean, delta, " %", z, strong, mild)
    }

    // --- Contexte ----------------------------------------------------------

    private fun caveats(state: HealthState, date: LocalDate): List<String> {
        val list = mutableListOf<String>()
        val yesterday = state.score(date.minusDays(1))?.effort
        // An effort score of 70 or more on the previous day adds a caveat.
        if (yesterday != null && yesterday >= 70) {
            list += "Grosse journée d'effort hier (effort $yesterday) : elle peut " +
                "expliquer une partie des écarts."
        }
        val asleep = state.day(date)?.sleep?.asleepMin
        if (asleep != null && asleep < 300) {
            // Under 300 minutes (5 h), for example 275 minutes, the text shows "4 h 35".
            val h = asleep / 60
            val m = asleep % 60
            list += "Nuit courte (${h} h ${"%02d".format(m)}) : elle pèse aussi sur la " +
                "FC et la VFC."
        }
        // This caveat is always appended, so the list is never empty for a flagged night.
        list += "De l'alcool, un repas tardif, la chaleur de la chambre, le cycle " +
            "menstruel ou un voyage peuvent produire des écarts semblables."
        return list
    }
}
