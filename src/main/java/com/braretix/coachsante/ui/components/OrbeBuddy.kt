package com.braretix.coachsante.ui.components

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.ui.theme.Design

import kotlin.random.Random

/** Humeurs « malade ». */
val SICK_MOODS = setOf(BuddyMood.SICK, BuddyMood.SICK_TIRED, BuddyMood.SICK_SLEEP)

// Teinte « malade ».
private val SickTint = Color(0xFFB4D3A2)

/** Personnalité du compagnon fournie à la composition (FRIEND par défaut). */
val LocalBuddyPersona: ProvidableCompositionLocal<Persona> = compositionLocalOf { Persona.FRIEND }

/** Sleep / tiredness moods. */
private val SLEEPY = setOf(
    BuddyMood.SLEEP, BuddyMood.TIRED, BuddyMood.DROWSY,
    BuddyMood.NODDING, BuddyMood.YAWNING, BuddyMood.SLEEPY_THINKING,
)

// Cheek dash segments (start → end).
private val CHEEK_MARKS = listOf(
    Offset(70f, 104f) to Offset(82f, 110f),
    Offset(70f, 110f) to Offset(82f, 116f),
    Offset(118f, 110f) to Offset(130f, 104f),
    Offset(118f, 116f) to Offset(130f, 110f),
)

/** Variante « malade » d'une humeur : sommeil, fatigue, sinon malade. */
fun sickOf(m: BuddyMood): BuddyMood = when (m) {
    // Sick moods map to themselves, so applying sickOf twice gives the same result as applying it
    // once.
    BuddyMood.SLEEP, BuddyMood.SICK_SLEEP -> BuddyMood.SICK_SLEEP
    BuddyMood.TIRED, BuddyMood.DROWSY, BuddyMood.NODDING,
    BuddyMood.YAWNING, BuddyMood.SLEEPY_THINKING, BuddyMood.SICK_TIRED -> BuddyMood.SICK_TIRED
    else -> BuddyMood.SICK
}

/** Palette du buddy selon la personnalité. */
fun buddyPalette(p: Persona): BuddyPalette = when (p) {
    Persona.FRIEND -> BuddyPalette(
        listOf(Color(0xFFFFC94A), Color(0xFFFF8A3D), Color(0xFFB9A6FF), Color(0xFF7C8CFF)),
        Color(0xFFFF8A3D), Color(0xFFFFC94A), Color(0xFF7BE38A),
        Color(0xFFD4F06B), Color(0xFF7C8CFF), Color(0xFFB9A6FF),
    )
    Persona.GUARDIAN -> BuddyPalette(
        listOf(Color(0xFFFFE7A3), Color(0xFFFFC94A), Color(0xFFFFAE3D), Color(0xFFE8892B)),
        Color(0xFFFF6A2B), Color(0xFFFFB04A), Color(0xFFA8E27A),
        Color(0xFFF0E68C), Color(0xFF6D7BE8), Color(0xFFA99BFF),
    )
    Persona.ANALYST -> BuddyPalette(
        listOf(Color(0xFF9CF5D6), Color(0xFF4FD1C5), Color(0xFF3BA7E8), Color(0xFF4A6CF7)),
        Color(0xFF5CE0A0), Color(0xFFB6F24A), Color(0xFF4FE3C2),
        Color(0xFFA7F3D0), Color(0xFF3E8BFF), Color(0xFF7FD3FF),
    )
    Persona.COACH -> BuddyPalette(
        listOf(Color(0xFFFFB199), Color(0xFFFF5A4E), Color(0xFFE0284F), Color(0xFF9B1B3A)),
        Color(0xFFFF3B30), Color(0xFFFF9F0A), Color(0xFF7FD86B),
        Color(0xFFD4F06B), Color(0xFF8E5CF5), Color(0xFFC49BFF),
    )
    Persona.TEASE -> BuddyPalette(
        listOf(Color(0xFFFFB3D9), Color(0xFFFF6FA8), Color(0xFFFF8A3D), Color(0xFFB36BFF)),
        Color(0xFFFF6FA8), Color(0xFFFFB04A), Color(0xFF7BE38A),
        Color(0xFFD4F06B), Color(0xFFB36BFF), Color(0xFFFFB3D9),
    )
    Persona.ZEN -> BuddyPalette(
        listOf(Color(0xFFD8F7EA), Color(0xFF8FE3C6), Color(0xFF4FA97A), Color(0xFF2F7A4A)),
        Color(0xFF5CC2B4), Color(0xFF8FE3C6), Color(0xFF8FE3C6),
        Color(0xFFD8F7EA), Color(0xFF8FA8FF), Color(0xFFBFD0FF),
    )
    Persona.CHEER -> BuddyPalette(
        listOf(Color(0xFFFFE14A), Color(0xFFB6F24A), Color(0xFF33C6FF), Color(0xFF3D6BFF)),
        Color(0xFFFF8A3D), Color(0xFFFFE14A), Color(0xFF7BE38A),
        Color(0xFFB6F24A), Color(0xFF3D6BFF), Color(0xFF33C6FF),
    )
    // SAGE — seule palette qui fixe aussi les trois dernières couleurs
    Persona.SAGE -> BuddyPalette(
        listOf(Color(0xFFE6E7EC), Color(0xFFC3C5CE), Color(0xFFA2A4B0), Color(0xFF80828F)),
        Color(0xFFA2A4B0), Color(0xFFE6E7EC), Color(0xFFA2A4B0),
        Color(0xFFE6E7EC), Color(0xFF80828F), Color(0xFFC3C5CE),
        Color(0xFFC3C5CE), Color(0xFF80828F), Color(0xFF80828F),
    )
}

/** Choisit la réaction à une caresse : [rapid] ≥ 3 → vertige, sinon selon [y]
 *  (bas → rire, haut ou centre → réaction au hasard, différente de la dernière).
 *  [x] et [y] sont ramenés dans [-1, 1]. */
internal fun nextPoke(x: Float, y: Float, last: BuddyPoke?, rapid: Int, id: Long = System.nanoTime()): BuddyPoke {
    // Branch order matters: three or more rapid pokes give DIZZY wherever the poke lands. The
    // thresholds use the raw y, but both lie inside [-1, 1], so clamping later would not change
    // the branch.
    val kind = when {
        rapid >= 3 -> PokeKind.DIZZY
        y > 0.35f -> PokeKind.GIGGLE
        // The filter drops only the previous kind, so two of the three choices always remain and
        // random never sees an empty list. With last null, all three stay eligible.
        y < -0.4f -> listOf(PokeKind.DIZZY, PokeKind.WINCE, PokeKind.GRUMPY)
            .filter { it != last?.kind }.random(Random)
        else -> listOf(PokeKind.WINCE, PokeKind.SURPRISED, PokeKind.GRUMPY)
            .filter { it != last?.kind }.random(Random)
    }
    // The default id is read from System.nanoTime() at each call, so repeated pokes of the same
    // kind get separate ids.
    return BuddyPoke(x.coerceIn(-1f, 1f), y.coerceIn(-1f, 1f), kind, id)
}

/**
 * This is a getter, so eye and ink reread Design.light on every access and follow a theme change.
 */
private val buddyOnLight: Boolean get() = Design.light

private val eye: Color get() = if (buddyOnLight) Color(0xFF2A2B38) else Color(0xFFF4F4F6)

/**
 * On a light theme, ink uses the same colour as eye; only a dark theme separates them.
 */
private val ink: Color get() = if (buddyOnLight) Color(0xFF2A2B38) else Color(0xFF0E0F12)

/**
 * When sick is false, the mood comes back unchanged, even if it is already a sick mood.
 */
fun sickFor(mood: BuddyMood, sick: Boolean): BuddyMood = if (sick) sickOf(mood) else mood
