/*
 * Holds the outcome of comparing the days before an experiment with the days during it: per-metric
 * effects, an overall verdict and direction, day counts, adherence and the raw series. It also
 * turns that outcome into a French summary sentence.
 */
package com.braretix.coachsante.experiments

data class ExperimentResult(
    val effects: List<MetricEffect>,
    val verdict: Verdict,
    /** > 0 favorable, < 0 défavorable, 0 mitigé (pour l'expérience entière). */
    val direction: Int,
    val daysBefore: Int,
    val daysDuring: Int,
    val adherence: Double?,
    /** Séries (baseline, pendant) par métrique. */
    val series: Map<ExperimentMetric, Pair<List<Double?>, List<Double?>>>
) {
    /**
     * Throws NoSuchElementException when effects has no entry for m.
     */
    fun effect(m: ExperimentMetric): MetricEffect = effects.first { it.metric == m }

    /** Synthèse lisible en quelques phrases. */
    fun summary(title: String): String {
        // NOT_ENOUGH and NONE return a fixed sentence, without listing any metric detail.
        if (verdict == Verdict.NOT_ENOUGH)
            return "« $title » : pas encore assez de nuits mesurées pour conclure " +
                "($daysDuring jours pendant, $daysBefore avant)."
        if (verdict == Verdict.NONE)
            return "« $title » : aucun effet mesurable sur $daysDuring jours " +
                "(comparé aux $daysBefore jours d'avant)."
        val orient = when {
            direction > 0 -> "favorable"
            direction < 0 -> "défavorable"
            else -> "mitigé"
        }
        // Only NET or LIGHT effects are listed, and the diff!! below requires each of them to
        // carry a non-null diff.
        val moved = effects.filter { it.verdict == Verdict.NET || it.verdict == Verdict.LIGHT }
        val detail = moved.joinToString(" ; ") { e ->
            "${e.metric.label} ${fmtSigned(e.diff!!, e.metric)} (${e.verdict.label.lowercase()}, confiance ${e.confidence.label})"
        }
        return "« $title » : ${verdict.label.lowercase()} $orient sur $daysDuring jours. $detail."
    }
}
