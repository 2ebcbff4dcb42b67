/*
 * Maps an integer reading onto five sky conditions, each pairing a Lucide icon with a French
 * title.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import com.braretix.coachsante.ui.theme.Lucide

private enum class Sky(val icon: ImageVector, val title: String) {
    CLEAR(Lucide.sun, "Ciel dégagé"),
    SUNNY_SPELLS(Lucide.cloudSun, "Éclaircies"),
    CLOUDY(Lucide.cloud, "Nuageux"),
    SHOWERS(Lucide.cloudRain, "Averses"),
    STORM(Lucide.cloudLightning, "Orageux");

    companion object {
        /**
         * Thresholds are tested in ascending order with exclusive bounds: 19 gives CLEAR, 32 gives
         * CLOUDY, 65 or more gives STORM, and negatives give CLEAR.
         */
        fun of(v: Int) = when {
            v < 20 -> CLEAR
            v < 32 -> SUNNY_SPELLS
            v < 45 -> CLOUDY
            v < 65 -> SHOWERS
            else -> STORM
        }
    }
}
