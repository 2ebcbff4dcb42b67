package com.braretix.coachsante.ui.components

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.braretix.coachsante.ui.theme.Design

/**
 * Moments du ciel, dans l'ordre de la journée. Chacun porte le dégradé du ciel (arrêts croissants
 * de 0 à 1), l'astre (position en fractions de la scène, lune ou soleil), sa lueur, les trois
 * collines du fond vers l'avant, et l'accent des boutons posés dessus. En thème clair, les
 * teintes du ciel et des collines sont éclaircies.
 */
enum class Atmosphere(
    private val skyDark: List<Long>,
    val astro: Pair<Float, Float>,
    private val glowDark: Long,
    private val hillsDark: List<Long>,
    private val accentDark: List<Long>,
    val stars: Boolean = false,
    val moon: Boolean = false,
    val ridges: Boolean = false,
) {
    NUIT(listOf(0xFF05060F, 0xFF0B0F24, 0xFF16193A, 0xFF222048), 0.78f to 0.18f, 0xFF8A98FF,
        listOf(0xFF1A1C38, 0xFF121429, 0xFF0A0B18), listOf(0xFF8A98FF, 0xFFB9A6FF), stars = true, moon = true),
    AUBE(listOf(0xFF1B1B3F, 0xFF4A3A6E, 0xFFB36A7E, 0xFFF2A97E), 0.22f to 0.56f, 0xFFFFB48A,
        listOf(0xFF4B3D66, 0xFF33294C, 0xFF1E1830), listOf(0xFFFF9E7A, 0xFFB9A6FF), stars = true),
    MATIN(listOf(0xFF3C6FD1, 0xFF6E9BE6, 0xFFA9C6F2, 0xFFE7EEF8), 0.3f to 0.34f, 0xFFFFE1A8,
        listOf(0xFF5E8C7A, 0xFF3F6B5C, 0xFF274A40), listOf(0xFF4FD8A0, 0xFFC8F06B)),
    MIDI(listOf(0xFF2D68D8, 0xFF5A92EC, 0xFF98C1F6, 0xFFDCEBFB), 0.5f to 0.16f, 0xFFFFF1C9,
        listOf(0xFF5E9277, 0xFF3E7058, 0xFF254D3C), listOf(0xFF4FD8A0, 0xFFC8F06B), ridges = true),
    APREM(listOf(0xFF3467C4, 0xFF6A94DA, 0xFFB3C7E8, 0xFFF1E6D6), 0.68f to 0.3f, 0xFFFFD9A0,
        listOf(0xFF6A8A6E, 0xFF4A6A52, 0xFF2E4A38), listOf(0xFFFFC94A, 0xFF4FD8A0)),
    JOUR(listOf(0xFF2F4E8F, 0xFF6A78B0, 0xFFC99A9A, 0xFFF4C79A), 0.8f to 0.46f, 0xFFFFC48A,
        listOf(0xFF59587A, 0xFF3E3C5C, 0xFF26243C), listOf(0xFFFFC94A, 0xFFFF8A3D), ridges = true),
    BRAISE(listOf(0xFF1E1A3A, 0xFF5A2E52, 0xFFC2503E, 0xFFFF9A4A), 0.74f to 0.6f, 0xFFFF8A3D,
        listOf(0xFF4A2A3E, 0xFF2E1A2C, 0xFF1A0F1A), listOf(0xFFFF8A3D, 0xFFFFC94A));

    private fun adapt(argb: Long): Color =
        if (Design.light) lerp(Color(argb), Color(0xFFF1EFFA), 0.62f) else Color(argb)

    /** Arrêts du dégradé du ciel, de haut en bas. */
    val sky: List<Pair<Float, Color>>
        get() = skyDark.mapIndexed { i, c -> i / (skyDark.size - 1f) to adapt(c) }

    /** Lueur de l'astre et du bas du ciel. */
    val glow: Color get() = Color(glowDark)

    /** Collines, de la plus lointaine à la plus proche. */
    val hills: List<Color> get() = hillsDark.map { adapt(it) }

    /** Dégradé d'accent des boutons pleins posés sur ce ciel. */
    val accent: List<Color> get() = accentDark.map { Color(it) }

    /** Teinte de texte d'accent, lisible sur le fond du thème. */
    val ink: Color get() = accent.first().let { if (Design.light) lerp(it, Color.Black, 0.35f) else it }

    companion object {
        /** Moment du ciel pour une heure locale (0–23). */
        fun ofHour(hour: Int): Atmosphere = when (hour) {
            in 6..7 -> AUBE
            in 8..10 -> MATIN
            in 11..14 -> MIDI
            in 15..17 -> APREM
            18 -> JOUR
            in 19..20 -> BRAISE
            else -> NUIT
        }
    }
}

val LocalAtmosphere = compositionLocalOf { Atmosphere.JOUR }
