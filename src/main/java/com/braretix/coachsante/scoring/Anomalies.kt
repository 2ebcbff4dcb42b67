package com.braretix.coachsante.scoring

import com.braretix.coachsante.data.HealthState
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Détection d'anomalies multi-métriques : compare la moyenne des 3 derniers jours à la référence
 * des jours 3 à 30 (fenêtre glissante, pas une simple comparaison à hier), avec un seuil z fixe.
 */
object Anomalies {

    data class Trend(
        val key: String,
        val label: String,
        val recent: Double,      // moyenne 3 derniers jours
        val usual: Double,       // moyenne de la référence (28 j précédents)
        val z: Double,           // (recent − usual) / écart-type de la référence
        val unit: String,
        val worrying: Boolean,   // vrai si la direction est celle d'un mauvais signal
    ) {
        val text: String
            get() {
                val dir = if (recent > usual) "plus haut" else "plus bas"
                return "$label : ${fmt(recent)}$unit en moyenne ces 3 derniers jours, contre ${fmt(usual)}$unit d'habitude ($dir)"
            }
        /**
         * Values are formatted with a French decimal comma. Values of 100 or more are rounded to
         * whole numbers.
         */
        private fun fmt(v: Double) =
            if (abs(v) >= 100) "%.0f".format(Locale.FRENCH, v) else "%.1f".format(Locale.FRENCH, v)
    }

    private class Metric(
        val key: String, val label: String, val unit: String,
        val badIfUp: Boolean?, // true = monter est mauvais ; false = descendre est mauvais ; null = neutre
        val f: (DayMetrics) -> Double?,
    )

    private val METRICS = listOf(
        Metric("rhr", "FC au repos", " bpm", true) { it.restingHr },
        Metric("hrv", "VFC", " ms", false) { it.hrv },
        Metric("resp", "Fréquence respiratoire", " /min", true) { it.respiratory },
        Metric("temp", "Température cutanée", " °C", true) { it.skinTempDelta },
        Metric("sleep", "Durée de sommeil", " min", false) { it.sleep?.asleepMin?.toDouble() },
        Metric("steps", "Pas", "", false) { it.steps?.toDouble() },
        Metric("spo2", "SpO₂", " %", false) { it.spo2 },
    )

    fun detect(state: HealthState, today: LocalDate = LocalDate.now(), threshold: Double = 1.5): List<Trend> {
        val out = mutableListOf<Trend>()
        for (m in METRICS) {
            // The recent window includes today, days 0 to 2. The usual window covers days 3 to 30,
            // so the two windows never overlap. Days with no value for the metric are dropped.
            val recent = (0..2L).mapNotNull { i -> state.day(today.minusDays(i))?.let(m.f) }
            val usual = (3..30L).mapNotNull { i -> state.day(today.minusDays(i))?.let(m.f) }
            // A trend needs at least 2 of the 3 recent days and at least 10 of the 28 reference
            // days. Otherwise the metric is skipped silently.
            if (recent.size < 2 || usual.size < 10) continue
            val mean = usual.average()
            // This is the sample standard deviation (n − 1). It is floored at 2% of |mean| so that
            // a flat history cannot inflate z. For example, a mean of 60 bpm gives a floor of 1.2.
            val sd = sqrt(usual.sumOf { (it - mean) * (it - mean) } / (usual.size - 1))
                .coerceAtLeast(abs(mean) * 0.02 + 1e-6)
            val rm = recent.average()
            // For example, with mean 60, sd 2 and recent 64, z = 2, so the trend is reported.
            val z = (rm - mean) / sd
            if (abs(z) < threshold) continue
            // A metric with no direction (null) is never marked worrying.
            val worrying = when (m.badIfUp) {
                true -> z > 0
                false -> z < 0
                else -> false
            }
            out.add(Trend(m.key, m.label, rm, mean, z, m.unit, worrying))
        }
        // The strongest deviation, in either direction, comes first.
        return out.sortedByDescending { abs(it.z) }
    }
}
