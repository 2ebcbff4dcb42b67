package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Status
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Tendance : titre, valeur, série et statut.
 * - [format] : formatage des valeurs (défaut : [F.n1]).
 * - [zeroBased] (défaut true) : axe de base 0.
 */
data class Trend(
    val title: String, val value: String, val unit: String?,
    val values: List<Float?>, val color: Color, val band: ClosedFloatingPointRange<Float>?,
    val status: Status?, val note: String? = null, val icon: ImageVector? = null,
    val pick: ((LocalDate) -> Double?)? = null,
    val format: (Double) -> String = { F.n1(it) },
    val zeroBased: Boolean = true,
    /**
     * Texte de statut imposé : s'il est fourni, [resolved] le renvoie avec [status]
     * (NEUTRAL par défaut) au lieu de le calculer.
     */
    val statusText: String? = null,
    /**
     * Sens de "mieux" : un écart sous la plage avec LOWER donne GOOD_LOW, un écart
     * au-dessus avec HIGHER donne GOOD_HIGH. Défaut MIDDLE.
     */
    val better: Better = Better.MIDDLE,
) {
    /**
     * Zone normale : [band] si fourni, sinon moyenne ± écart-type (au moins 3 % de la
     * moyenne) des valeurs présentes hors dernier point, dès qu'il y en a au moins 7.
     */
    val range: ClosedFloatingPointRange<Float>?
        get() = band ?: values.dropLast(1).filterNotNull().takeIf { it.size >= 7 }?.let { vs ->
            val mean = vs.average()
            // Sample deviation (n − 1); at least 7 values, so never a division by zero.
            val sd = sqrt(vs.sumOf { (it - mean) * (it - mean) } / (vs.size - 1))
            // The 3% floor stops a flat series from giving a zero-width band: mean 60, sd 0.5
            // gives half-width 1.8, so 58.2..61.8.
            val halfWidth = sd.coerceAtLeast(abs(mean) * 0.03)
            (mean - halfWidth).toFloat()..(mean + halfWidth).toFloat()
        }

    /**
     * Statut + label recalculés sur la série : le dernier point est comparé à [range].
     * Sans dernier point ou sans plage, le statut encodé fait foi (sauf NEUTRAL).
     */
    val resolved: Pair<Status, String>?
        get() {
            if (statusText != null) return (status ?: Status.NEUTRAL) to statusText
            // A null last point (missing today) also falls back to the stored status.
            val today = values.lastOrNull()
                ?: return status?.takeIf { it != Status.NEUTRAL }?.let { it to it.label }
            val r = range
                ?: return status?.takeIf { it != Status.NEUTRAL }?.let { it to it.label }
            return when {
                // Strict bounds, so a value equal to a bound counts as normal.
                today < r.start -> (if (better == Better.LOWER) Status.GOOD_LOW else Status.LOW) to "Sous ta normale"
                today > r.endInclusive -> (if (better == Better.HIGHER) Status.GOOD_HIGH else Status.ABOVE) to "Au-dessus de ta normale"
                else -> Status.NORMAL to "Dans ta normale"
            }
        }
}
