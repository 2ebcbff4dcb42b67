package com.braretix.coachsante.scoring

import kotlin.math.exp
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Baselines personnelles par métrique. Tout se juge en écart à SA moyenne,
 * pas à des seuils fixes.
 *
 * `hrvOrigin` indique la source de l'HRV utilisée pour la baseline.
 */
data class Baselines(
    val restingHr: Baseline?,
    val nightHr: Baseline?,
    val lnHrv: Baseline?,           // baseline sur ln(HRV)
    val hrvOrigin: String?,
    val respiratory: Baseline?,
    val spo2: Baseline?,
    val skinTemp: Baseline?,
    val sleepMinutes: Baseline?,
    // Base « sommeil réparateur » : profondeur + REM, en minutes.
    val remDeepMinutes: Baseline?,
    val dailyTrimp: Baseline?,
    val steps: Baseline?,
    val hrDay: Baseline?,
    val totalKcal: Baseline?,
    val exerciseMinutes: Baseline?,
    val daysWithData: Int
) {
    /**
     * Borne basse/haute “normale” de la HRV (en millisecondes, là où elle est
     * comprise par l'utilisateur), issues de la baseline en log :
     * exp(mean − 1·sd) … exp(mean + 1·sd).
     */
    val hrvRangeMs: ClosedFloatingPointRange<Double>?
        get() {
            val l = lnHrv ?: return null
            // The range is geometric, not symmetric around the mean: with mean = ln(50) ≈ 3.912
            // and sd = 0.2, it spans about 40.9..61.1 ms, wider above 50 than below.
            return exp(l.mean - l.sd)..exp(l.mean + l.sd)
        }
}
