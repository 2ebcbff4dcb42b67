package com.braretix.coachsante.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Les trois piliers du score, chacun avec son dégradé. Les constructeurs posent le départ et
 * l'arrivée du thème SOMBRE, puis ceux du thème CLAIR ; [Design.light] choisit lesquels servent.
 */
enum class Pillar(
    private val darkStart: Long,
    private val darkEnd: Long,
    private val lightStart: Long,
    private val lightEnd: Long,
    val label: String,
) {
    /**
     * The dark values repeat Palette's pillar hues, and only those are in textPairs. A hue changed
     * here alone is not contrast-checked.
     */
    EFFORT(0xFFFF8A3DL, 0xFFFFC94AL, 0xFFE2652BL, 0xFFC27C00L, "Effort"),
    RECOVERY(0xFF7BE38AL, 0xFFD4F06BL, 0xFF17A86AL, 0xFF6B8E1AL, "Récupération"),
    SLEEP(0xFF8A98FFL, 0xFFB9A6FFL, 0xFF5B6CF0L, 0xFF8A6EF0L, "Sommeil");

    /**
     * These getters are recomputed on every read, so they always follow the current Design.light.
     * The brushes built from them do too.
     */
    val start: Color get() = Color(if (Design.light) lightStart else darkStart)
    val end: Color get() = Color(if (Design.light) lightEnd else darkEnd)

    // Moyenne, canal par canal, du départ et de l'arrivée.
    val mid: Color
        get() = Color(
            (start.red + end.red) / 2f,
            (start.green + end.green) / 2f,
            (start.blue + end.blue) / 2f,
        )

    /** Dégradé circulaire : du départ à l'arrivée, puis retour au départ. */
    fun sweep(): Brush = Brush.sweepGradient(listOf(start, end, start))

    /** Dégradé linéaire du départ à l'arrivée. */
    fun linear(): Brush = Brush.linearGradient(listOf(start, end))
}
