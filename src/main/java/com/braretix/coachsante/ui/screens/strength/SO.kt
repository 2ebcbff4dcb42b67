package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.ui.orbe.O

/** Palette de couleurs de la page Musculation, tirée de [O]. */
object SO {
    /** Dégradé braise en deux tons. */
    val Braise get() = listOf(O.accent(0xFFFF8A3D), O.accent(0xFFFFC94A))

    /**
     * A single colour here, unlike MuC.Ember, which is a two-colour list.
     */
    val Ember get() = O.accent(0xFFFFC27E)

    val EmberSheet get() = O.accent(0xFFFF9E5E)

    /**
     * Same value as MuC.Ink; keep both in step.
     */
    val OnEmber get() = O.surface(0xFF1A0F0A)

    val Plate get() = O.surface(0xD1141620)
    val PlateDense get() = O.surface(0xDB141620)

    val Meta get() = O.gray(0xFFCFC7CC)
    val Field get() = O.w(0x29FFFFFF)
    val Head get() = O.gray(0xFFA9ABB8)

    /** Couleurs d'accent des régions. */
    val Regions
        get() = listOf(
            O.accent(0xFFFF8A3D),
            O.accent(0xFFFFC94A),
            O.accent(0xFFB9A6FF),
            O.accent(0xFF4FD8A0),
            O.accent(0xFF5BA8FF),
            O.accent(0xFFFF7A6B),
        )
    val Muscle get() = O.accent(0xFFFFB066)
}
