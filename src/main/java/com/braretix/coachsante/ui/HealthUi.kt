/*
 * Turns health values into display statuses measured against personal baselines, and supplies
 * workout icons and chart series. statusFor compares a value with the baseline's range, while
 * statusForLog compares the value's natural log with mean ± sd, so that baseline holds log-space
 * statistics. rangeF and expRangeF give the same mean ± sd band in log units and in value units. A
 * baseline that is not ready gives NEUTRAL.
 */
package com.braretix.coachsante.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.braretix.coachsante.scoring.Baseline
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.WorkoutCategory
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.theme.Lucide
import kotlin.math.exp
import kotlin.math.ln

// --------------------------------------------------------------------------------------------
// Interprétation normal / haut / bas par rapport à la plage de référence.
// « better » indique quel côté hors plage est favorable ; « invert » : sous la plage reste
// normal, au-dessus devient un avertissement.
// --------------------------------------------------------------------------------------------
fun statusFor(value: Double?, b: Baseline?, invert: Boolean = false, better: Better = Better.MIDDLE): Status {
    // Without a value or a ready baseline, no comparison is made.
    if (value == null || b == null || !b.ready) return Status.NEUTRAL
    return when {
        value < b.range.start ->
            if (invert) Status.NORMAL else if (better == Better.LOWER) Status.GOOD_LOW else Status.LOW
        value > b.range.endInclusive ->
            if (invert) Status.WARN else if (better == Better.HIGHER) Status.GOOD_HIGH else Status.ABOVE
        else -> Status.NORMAL
    }
}
fun statusForLog(valueMs: Double?, b: Baseline?): Status {
    // Zero or negative values are excluded before ln, which is undefined for them.
    if (valueMs == null || valueMs <= 0 || b == null || !b.ready) return Status.NEUTRAL
    // Example: with mean 4.0 and sd 0.2, a 40 ms value gives ln ≈ 3.69, below 3.8, so the result
    // is LOW.
    val logV = ln(valueMs)
    return when {
        logV < b.mean - b.sd -> Status.LOW
        logV > b.mean + b.sd -> Status.GOOD_HIGH
        else -> Status.NORMAL
    }
}
fun rangeF(b: Baseline): ClosedFloatingPointRange<Float> = (b.mean - b.sd).toFloat()..(b.mean + b.sd).toFloat()
/**
 * exp maps the log-space band back to value units, matching the thresholds of statusForLog.
 */
fun expRangeF(b: Baseline): ClosedFloatingPointRange<Float> = exp(b.mean - b.sd).toFloat()..exp(b.mean + b.sd).toFloat()
fun scoreStatus(v: Int?): Status = when {
    v == null -> Status.NEUTRAL
    // Example: 67 → NORMAL, 50 → WARN, 33 → ALERT.
    v >= 67 -> Status.NORMAL
    v >= 34 -> Status.WARN
    else -> Status.ALERT
}
/** Icône de discipline : la force d'abord, puis le libellé, puis la catégorie large. */
fun workoutIcon(category: WorkoutCategory, label: String): ImageVector = when {
    // Strength is checked first, so a strength label containing "Course" still gets the dumbbell;
    // labels match by case-sensitive substring.
    category == WorkoutCategory.STRENGTH -> Lucide.dumbbell
    label.contains("Vélo") -> Lucide.bike
    label.contains("Marche") || label.contains("Rando") || label.contains("Course") -> Lucide.footprints
    label.contains("Natation") -> Lucide.waves
    label.contains("Escalade") -> Lucide.mountain
    label.contains("Boxe") || label.contains("Lutte") || label.contains("Arts martiaux") -> Lucide.swords
    category == WorkoutCategory.CARDIO -> Lucide.heartPulse
    else -> Lucide.activity
}

/**
 * Null results stay in place, so each point still lines up with its day.
 */
fun series(days: List<DayMetrics>, f: (DayMetrics) -> Double?): List<Float?> = days.map { f(it)?.toFloat() }
