package com.braretix.coachsante.ui.screens.activity

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.CoachColors

/** Filtre de fraîcheur ; la couleur est résolue à la lecture, `null` pour ALL. */
enum class FreshFilter(val label: String, private val colorOf: () -> Color?) {
    ALL("Tous", { null }),
    OK("Récupéré(e)", { CoachColors.normal }),
    MID("Fatigue", { CoachColors.warn }),
    LOW("Épuisé(e)", { CoachColors.alert }),
    CAL("Étalonnage", { O.gray(Color(0xFF8E9099)) });

    /**
     * Read through a lambda on each access, so theme colours are current; ALL yields null.
     */
    val color: Color?
        get() = colorOf()
}
