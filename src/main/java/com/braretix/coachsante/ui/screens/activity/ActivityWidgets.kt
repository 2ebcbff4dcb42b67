/*
 * Drawing helpers for the activity screen. `weatherIcon` maps a weather code's kind to an icon,
 * `MiniBars` paints bars scaled to the largest value, and `getZoneColors` supplies a six-colour
 * heart-rate zone palette.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.weather.WeatherCodes

internal fun weatherIcon(code: Int) = when (WeatherCodes.kind(code)) {
    WeatherCodes.Kind.CLEAR -> Lucide.sun
    WeatherCodes.Kind.PARTLY -> Lucide.cloudSun
    WeatherCodes.Kind.CLOUDY -> Lucide.cloud
    WeatherCodes.Kind.FOG -> Lucide.cloudFog
    WeatherCodes.Kind.DRIZZLE -> Lucide.cloudDrizzle
    WeatherCodes.Kind.RAIN -> Lucide.cloudRain
    WeatherCodes.Kind.SNOW -> Lucide.cloudSnow
    WeatherCodes.Kind.STORM -> Lucide.cloudLightning
}

/** Mini-graphe à barres : hauteur = valeur / max, couleur par barre. */
@Composable
internal fun MiniBars(values: List<Double>, colors: List<Color>, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val n = values.size.coerceAtLeast(1)
        // The floor of 1e-6 keeps the division below from hitting zero when the list is empty or
        // every value is zero or negative.
        val max = (values.maxOrNull() ?: 0.0).coerceAtLeast(1e-6)
        val gap = 4.dp.toPx()
        // Each bar gets an equal share of the width left after the n−1 gaps. For example, a width
        // of 100px, 4 bars and an 8px gap give (100−24)/4 = 19px per bar.
        val w = (size.width - gap * (n - 1)) / n
        values.forEachIndexed { i, v ->
            val h = (v / max).toFloat() * size.height
            // Bars grow upward from the bottom edge, and their height is floored at 2px so zero
            // values still show a sliver. Bars without a colour fall back to the accent colour.
            drawRoundRect(colors.getOrElse(i) { CoachColors.accent }, Offset(i * (w + gap), size.height - h.coerceAtLeast(2f)),
                Size(w, h.coerceAtLeast(2f)), cornerRadius = CornerRadius(3.dp.toPx()))
        }
    }
}

/** Couleurs des zones de fréquence cardiaque. */
internal fun getZoneColors() = listOf(
    O.gray(0xFF9AA3C7), O.accent(0xFF6E86FF), O.accent(0xFF52C27A),
    O.accent(0xFFF2A33A), O.accent(0xFFE5484D), O.accent(0xFFB07CFF),
)
