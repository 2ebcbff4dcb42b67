package com.braretix.coachsante.experiments

import java.util.Locale
import kotlin.math.abs

/** Valeur formatée selon le nombre de décimales de la métrique (format français). */
fun fmtValue(v: Double, m: ExperimentMetric): String =
    if (m.decimals == 0) Math.round(v).toString()
    else String.format(Locale.FRENCH, "%.${m.decimals}f", v)

/** Valeur signée (+ ou −) suivie de l'unité de la métrique, ou « pts » sans unité. */
fun fmtSigned(v: Double, m: ExperimentMetric): String =
    (if (v >= 0.0) "+" else "\u2212") + fmtValue(abs(v), m) +
        (if (m.unit.isNotEmpty()) " " + m.unit else " pts")
