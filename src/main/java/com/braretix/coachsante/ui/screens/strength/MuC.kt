/*
 * Holds the screen's colours and accent gradient as getter properties, each passing a fixed ARGB
 * literal to one of O's functions, so every read calls O again rather than reusing a stored
 * colour.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush

import com.braretix.coachsante.ui.orbe.O

/** Palette de couleurs de l'écran, tirée de [O]. */
object MuC {
    val Card get() = O.surface(0xCC141620)
    val Head get() = O.gray(0xFF8E9099)
    val Field get() = O.w(0x29FFFFFF)
    val Warm get() = O.gray(0xFFCFC7CC)
    val OnSky get() = O.w(0xFFE8D9D6)

    /** Dégradé d'accent en deux tons. */
    val Ember get() = listOf(O.accent(0xFFFF8A3D), O.accent(0xFFFFC94A))

    val Ink get() = O.surface(0xFF1A0F0A)

    val FeaturedBorder get() = O.accent(0x40FFB066)
    /**
     * A new Brush is built on each read; its gradient runs diagonally from (0, 0) to (60, 160) in
     * drawing pixels.
     */
    val ThumbBrush: Brush
        get() = Brush.linearGradient(
            listOf(O.w(0xFFF7F1EA), O.w(0xFFE7DFE6)),
            start = Offset(0f, 0f), end = Offset(60f, 160f))
}
