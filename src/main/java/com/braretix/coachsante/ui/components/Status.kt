package com.braretix.coachsante.ui.components

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.theme.CoachColors

/**
 * Statut visuel d'une donnée : une couleur du thème et un libellé.
 */
enum class Status(private val colorOf: () -> Color, val label: String) {
    /**
     * Each color is a lambda, so CoachColors is read at access time, not once when the enum is
     * created. Several statuses share one color.
     */
    NORMAL({ CoachColors.normal }, "Dans ta normale"),
    WARN({ CoachColors.warn }, "Attention"),
    ALERT({ CoachColors.alert }, "Alerte"),
    ABOVE({ CoachColors.above }, "Haut \u00b7 \u00e0 surveiller"),
    LOW({ CoachColors.warn }, "Bas \u00b7 \u00e0 surveiller"),
    GOOD_LOW({ CoachColors.normal }, "Bas \u00b7 bon signe"),
    GOOD_HIGH({ CoachColors.normal }, "Haut \u00b7 bon signe"),
    NEUTRAL({ CoachColors.textSecondary }, ""),
    ;

    // Lue à chaque accès : suit le thème courant.
    val color: Color get() = colorOf()
}
