package com.braretix.coachsante.ui.screens.strength

import com.braretix.coachsante.ui.orbe.O

/** Palette de couleurs de la page Musculation, tirée de [O]. */
object SO {
    /** Dégradé braise en deux tons. */
    val Braise get() = listOf(O.accent(0xFFFF8A3Du), O.accent(0xFFFFC94Au))

    /**
     * A single colour here, unlike MuC.Ember, which is a two-colour list.
     */
    val Ember get() = O.accent(0xFFFFC27Eu)

    val EmberSheet get() = O.accent(0xFFFF9E5Eu)

    /**
     * Same value as MuC.Ink; keep both in step.
     */
    val OnEmber get() = O.surface(0xFF1A0F0Au)

    val Plate get() = O.surface(0xD1141620u)
    val PlateDense get() = O.surface(0xDB141620u)

    val Meta get() = O.gray(0xFFCFC7CCu)
    val Field get() = O.w(0x29FFFFFFu)
    val Head get() = O.gray(0xFFA9ABB8u)

    /** Couleurs d'accent des régions. */
    val Regions
        get() = listOf(
            O.accent(0xFFFF8A3Du),
            O.accent(0xFFFFC94Au),
            O.accent(0xFFB9A6FFu),
            O.accent(0xFF4FD8A0u),
            O.accent(0xFF5BA8FFu),
            O.accent(0xFFFF7A6Bu),
        )
    val Muscle get() = O.accent(0xFFFFB066u)
}
