package com.braretix.coachsante.ui.screens.experiments

import com.braretix.coachsante.experiments.ExperimentMetric
import com.braretix.coachsante.experiments.MetricEffect
import com.braretix.coachsante.experiments.Verdict
import java.util.Locale

// ----- Bloc des effets, metrique par metrique -----

private fun unitSuffix(m: ExperimentMetric) = if (m.unit.isNotEmpty()) " ${m.unit}" else ""

/**
 * Other verdicts print effect size with a French decimal comma, e.g. 1,5; a null size shows 0,0.
 */
private fun effectLine(f: MetricEffect): String = when (f.verdict) {
    // Too few nights gives no effect size, so the night counts are shown instead.
    Verdict.NOT_ENOUGH -> "Pas assez de nuits (${f.nDuring} pendant, ${f.nBefore} avant)"
    else -> "${f.verdict.label} · taille d'effet ${"%.1f".format(Locale.FRENCH, f.effectSize ?: 0.0)} · confiance ${f.confidence.label}"
}
