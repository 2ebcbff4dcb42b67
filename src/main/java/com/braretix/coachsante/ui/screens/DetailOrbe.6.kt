package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.Baselines
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.scoring.RecoveryComponents
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.expRangeF
import com.braretix.coachsante.ui.rangeF
import com.braretix.coachsante.ui.statusFor
import com.braretix.coachsante.ui.statusForLog
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import kotlin.math.round

/**
 * Row of vitals in the recovery detail: HRV (when visible), then night heart rate,
 * or resting heart rate when no night value exists.
 */
@Composable
private fun RecoveryVitalsRow(
    d: DayMetrics?,
    b: Baselines?,
    nav: DetailNav,
    date: LocalDate,
    stateDelegate: State<HealthState>,
) {
    Row(
        Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (Measures.visible(stateDelegate.value, Measure.HRV)) {
            // The HRV baseline is kept in log space, so status compares on the log scale and
            // `expRangeF` converts the range back to ms.
            RangeTile(
                "VFC au repos",
                Lucide.Activity,
                d?.hrv?.let { F.n0(it) },
                "ms",
                statusForLog(d?.hrv, b?.lnHrv),
                b?.lnHrv?.let { expRangeF(it) },
                d?.hrv?.toFloat(),
                { F.n0(it) },
                Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("hrv", date) },
            )
        }
        // The night rate wins whenever present; resting shows only if night is null and resting
        // exists. With both null, the night tile still renders, with empty values. The non-null
        // `d` here lets `d.restingHr` be used directly.
        if (d?.nightHr == null && d?.restingHr != null) {
            RangeTile(
                "FC au repos",
                Lucide.HeartPulse,
                F.n1(d.restingHr),
                "bpm",
                statusFor(d.restingHr, b?.restingHr, better = Better.LOWER),
                b?.restingHr?.let { rangeF(it) },
                d.restingHr.toFloat(),
                { F.n0(it) },
                Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("rhr", date) },
            )
        } else {
            RangeTile(
                "FC nocturne",
                Lucide.HeartPulse,
                d?.nightHr?.let { F.n1(it) },
                "bpm",
                statusFor(d?.nightHr, b?.nightHr, better = Better.LOWER),
                b?.nightHr?.let { rangeF(it) },
                d?.nightHr?.toFloat(),
                { F.n0(it) },
                Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("night_hr", date) },
            )
        }
    }
}

/**
 * Returns null for a missing index or a weight of zero or less. For example, 0.4 gives "40 %".
 * `round` breaks ties to even, so 0.125 gives "12 %".
 */
private fun weightLabel(c: RecoveryComponents, i: Int): String? =
    c.weights.getOrNull(i)?.takeIf { it > 0.0 }?.let { "${round(100.0 * it).toInt()} %" }

/**
 * 67 and above is good, 34–66 is medium, and anything lower, including negatives, is low.
 */
private fun recoveryPhrase(r: Int): String = when {
    r >= 67 -> "Bien récupéré"
    r >= 34 -> "Récupération moyenne"
    else -> "Peu récupéré"
}
