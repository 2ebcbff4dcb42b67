package com.braretix.coachsante.ui.screens.biology

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.orbe.O

/** Fraîcheur par facteur ; la couleur est lue à chaque accès. */
internal enum class Fresh(val label: String, private val colorOf: () -> Color) {
    /**
     * Enum entries are built once, so storing O values directly would freeze their colours.
     */
    FRESH("À jour", { O.normal }),
    OLD("Ancien", { O.warn }),
    MISSING("Manquant", { O.text3 });

    val color: Color
        get() = colorOf()
}
