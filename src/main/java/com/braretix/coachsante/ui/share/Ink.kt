package com.braretix.coachsante.ui.share

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow

/**
 * Palette adaptée au fond des stories : sur fond clair (light), or et néon
 * sont assombris pour garder du contraste.
 */
internal class Ink(
    val text: Color, val sub: Color, val plate: Color, val plateBorder: Color,
    val track: Color, val shadow: Shadow?, val accent: Color, val light: Boolean = false
) {
    /**
     * Recomputed on every read from light, unlike the colours passed to the constructor.
     */
    val gold get() = Color(if (light) 0xFF9C7A3C else 0xFFE2C48F)
    val neon get() = Color(if (light) 0xFF0A7E8C else 0xFF5CF2FF)
}
