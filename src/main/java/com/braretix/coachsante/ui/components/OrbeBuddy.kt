/*
 * Draws an animated orb companion on a Compose Canvas from a mood, a persona, an optional ring and
 * an optional poke reaction. All geometry is laid out in a 140×140 design space whose origin sits
 * at design point (30,30). OrbeBuddy, drawBuddyFrame and drawBuddyAt each set up the scale and
 * offset, then call drawBuddy. drawBuddy computes the body motion, the ring and face gradients and
 * the poke wobble, then delegates to drawPokeEyes or drawEyes, drawSickFace and drawAccessory.
 * Every animated value is a pure function of a clock c in [0,1), so a fixed c always yields the
 * same frame, which is how reduced motion and static frames work.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.ui.theme.Design
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import kotlin.Pair
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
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

/** Variante « malade » d'une humeur : sommeil, fatigue, sinon malade. */
fun sickOf(m: BuddyMood): BuddyMood = when (m) {
    // Sleep maps to the sick sleep variant, and an already-sick mood maps to itself, so applying
    // sickOf twice gives the same result as applying it once.
    BuddyMood.SLEEP, BuddyMood.SICK_SLEEP -> BuddyMood.SICK_SLEEP
    // Every mood in SLEEPY except SLEEP lands here, together with SICK_TIRED. Any other mood,
    // including SICK, falls through to SICK.
    BuddyMood.TIRED, BuddyMood.DROWSY, BuddyMood.NODDING,
    BuddyMood.YAWNING, BuddyMood.SLEEPY_THINKING, BuddyMood.SICK_TIRED -> BuddyMood.SICK_TIRED
    else -> BuddyMood.SICK
}

/** Palette du buddy selon la personnalité. */
fun buddyPalette(p: Persona): BuddyPalette = when (p) {
    // The arguments go in order: four base gradient colours, then six single colours that
    // drawBuddy reads as effort0, effort1, recup0, recup1, sleep0 and sleep1 (the hot0, hot1 and
    // band fields it also reads are not passed here). base must hold at least four entries,
    // because drawBuddy indexes base[0] to base[3].
    Persona.FRIEND -> BuddyPalette(
        listOf(Color(0xFFFFC94A), Color(0xFFFF8A3D), Color(0xFFB9A6FF), Color(0xFF7C8CFF)),
        Color(0xFFFF8A3D), Color(0xFFFFC94A), Color(0xFF7BE38A),
        Color(0xFFD4F06B), Color(0xFF7C8CFF), Color(0xFFB9A6FF),
    )
    // Same argument layout as FRIEND: four base stops, then the effort, recovery and sleep pairs.
    Persona.GUARDIAN -> BuddyPalette(
        listOf(Color(0xFFFFE7A3), Color(0xFFFFC94A), Color(0xFFFFAE3D), Color(0xFFE8892B)),
        Color(0xFFFF6A2B), Color(0xFFFFB04A), Color(0xFFA8E27A),
        Color(0xFFF0E68C), Color(0xFF6D7BE8), Color(0xFFA99BFF),
    )
    // Same argument layout: four base stops, then the effort, recovery and sleep pairs.
    Persona.ANALYST -> BuddyPalette(
        listOf(Color(0xFF9CF5D6), Color(0xFF4FD1C5), Color(0xFF3BA7E8), Color(0xFF4A6CF7)),
        Color(0xFF5CE0A0), Color(0xFFB6F24A), Color(0xFF4FE3C2),
        Color(0xFFA7F3D0), Color(0xFF3E8BFF), Color(0xFF7FD3FF),
    )
    // Same argument layout: four base stops, then the effort, recovery and sleep pairs.
    Persona.COACH -> BuddyPalette(
        listOf(Color(0xFFFFB199), Color(0xFFFF5A4E), Color(0xFFE0284F), Color(0xFF9B1B3A)),
        Color(0xFFFF3B30), Color(0xFFFF9F0A), Color(0xFF7FD86B),
        Color(0xFFD4F06B), Color(0xFF8E5CF5), Color(0xFFC49BFF),
    )
    // Same argument layout: four base stops, then the effort, recovery and sleep pairs.
    Persona.TEASE -> BuddyPalette(
        listOf(Color(0xFFFFB3D9), Color(0xFFFF6FA8), Color(0xFFFF8A3D), Color(0xFFB36BFF)),
        Color(0xFFFF6FA8), Color(0xFFFFB04A), Color(0xFF7BE38A),
        Color(0xFFD4F06B), Color(0xFFB36BFF), Color(0xFFFFB3D9),
    )
    // Same argument layout. Here recup1 repeats a base colour, and sleep0 repeats base[0].
    Persona.ZEN -> BuddyPalette(
        listOf(Color(0xFFD8F7EA), Color(0xFF8FE3C6), Color(0xFF4FA97A), Color(0xFF2F7A4A)),
        Color(0xFF5CC2B4), Color(0xFF8FE3C6), Color(0xFF8FE3C6),
        Color(0xFFD8F7EA), Color(0xFF8FA8FF), Color(0xFFBFD0FF),
    )
    // Same argument layout: four base stops, then the effort, recovery and sleep pairs.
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
    // The branches are checked in order, so a rapid count of 3 or more gives DIZZY wherever the
    // tap lands. For example, rapid = 1 with y = 0.5 gives GIGGLE, while rapid = 3 with the same y
    // gives DIZZY.
    val kind = when {
        // The rapid count is the only input that forces DIZZY regardless of position.
        rapid >= 3 -> PokeKind.DIZZY
        // A y above 0.35 always giggles, even when the previous poke was also a giggle. Only the
        // two random branches avoid repeating the last kind.
        y > 0.35f -> PokeKind.GIGGLE
        // Each candidate list holds three distinct kinds, and the filter removes at most one of
        // them, so at least two remain and random() never sees an empty list. With last == null
        // nothing is removed.
        y < -0.4f -> listOf(PokeKind.DIZZY, PokeKind.WINCE, PokeKind.GRUMPY)
            .filter { it != last?.kind }.random(Random)
        else -> listOf(PokeKind.WINCE, PokeKind.SURPRISED, PokeKind.GRUMPY)
            .filter { it != last?.kind }.random(Random)
    }
    // The default id comes from System.nanoTime(), so each call normally yields a fresh key.
    // OrbeBuddy's LaunchedEffect restarts the reaction animation when that key changes.
    return BuddyPoke(x.coerceIn(-1f, 1f), y.coerceIn(-1f, 1f), kind, id)
}

/**
 * This is a getter, so Eye and Ink reread Design.light on every access and follow a theme change.
 */
private val buddyOnLight: Boolean get() = Design.light

/**
 * Eye is used for the eye strokes, brows and mouth lines, so it is dark on a light theme and light
 * on a dark one.
 */
private val Eye: Color get() = if (buddyOnLight) Color(0xFF2A2B38) else Color(0xFFF4F4F6)

/**
 * On a light theme, Ink uses the same colour as Eye; only a dark theme separates them.
 */
private val Ink: Color get() = if (buddyOnLight) Color(0xFF2A2B38) else Color(0xFF0E0F12)

/**
 * Passing sick = false returns the mood unchanged. Passing true routes it through sickOf, which
 * picks the sleep, tired or plain sick variant.
 */
fun sickFor(mood: BuddyMood, sick: Boolean): BuddyMood = if (sick) sickOf(mood) else mood

/**
 * The composable draws one frame per clock tick. The poke animation and the two infinite clocks
 * feed drawBuddy, and the Canvas scales the 140-unit design to the smaller side of `size`.
 */
@Composable
fun OrbeBuddy(
    mood: BuddyMood,
    size: Dp,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    persona: Persona = LocalBuddyPersona.current,
    ring: Boolean = true,
    poke: BuddyPoke? = null,
    /** Dessine les accessoires décoratifs ; suit `ring` par défaut. */
    accessory: Boolean = ring,
) {
    // Animation de poke. snapTo 0 à chaque nouveau poke (la clé),
    // puis va à 1 en 1100 ms ; le dessin ne lit ce cadre que tant qu'elle est < 1.
    val pokeT = remember { Animatable(1f) }
    // Keyed on the poke id, so a new poke cancels the running animation and restarts it from 0.
    // When poke is null the key is null and nothing is animated, so pokeT stays at 1 and no poke
    // frame is drawn.
    LaunchedEffect(poke?.id) {
        if (poke != null) {
            // Snapping to 0 first makes a rapid repeat poke restart from the beginning instead of
            // continuing from its current value.
            pokeT.snapTo(0f)
            pokeT.animateTo(1f, tween(1100, easing = LinearEasing))
        }
    }
    // Motion is reduced when the ambient reduce-motion flag is set or when the caller passes
    // animate = false.
    val reduce = LocalReduceMotion.current || !animate
    // Both clocks share one infinite transition, so they tick on the same frames.
    val t = rememberInfiniteTransition(label = "compagnon")
    // c : horloge (0→1) sur 4 s qui pilote l'animation du dessin.
    // flow : second cycle, indépendant et plus lent (8 s), qui fait couler les dégradés.
    val clock by t.animateFloat(0f, 1f, infiniteRepeatable(tween(4000, easing = LinearEasing)), label = "horloge")
    // The flow clock drives only the gradient scroll in `flowing`, and never the body or eye
    // motion.
    val flowClock by t.animateFloat(0f, 1f, infiniteRepeatable(tween(8000, easing = LinearEasing)), label = "flux")
    // Under reduced motion the clock is frozen at 0.15 and the flow at 0, so every mood shows one
    // fixed, repeatable pose.
    val c = if (reduce) 0.15f else clock
    val flow = if (reduce) 0f else flowClock
    Canvas(
        modifier = modifier.size(size).semantics {
            // The description combines a fixed name with the lowercased mood label, so
            // accessibility services announce the current mood.
            contentDescription = "Halyn, ${mood.label.lowercase()}"
        },
    ) {
        // Toute la géométrie en espace 140×140. On pose une transform
        // translation*échelle sur le dessin.
        val k = this.size.minDimension / 140f          // échelle canvas → design
        withTransform({
            // With the later scale, a design point p lands at k·p − 30k. Design 30 maps to 0, and
            // design 170 maps to 140k, the canvas' smaller side.
            translate(k * -30f, -30f * k)              // (30,30) du design → origine
            // The pivot is the origin, so the translation stays in canvas pixels and is not scaled
            // again.
            scale(k, k, pivot = Offset.Zero)
        }) {
            // pokeT.value is read inside the draw lambda, so each animation step redraws. Once the
            // value reaches 1, takeIf drops the poke and the normal face returns.
            drawBuddy(
                mood, c, k, flow, persona, ring,
                (poke?.takeIf { pokeT.value < 1f })
                    ?.let { PokeFrame(it, pokeT.value) },
                accessory,
            )
        }
    }
}

// --- Trajectoires ------------------------------------------------------

/** wave(c, cycles, phase) = sin(2π(c·cycles+phase)) */
private fun wave(c: Float, cycles: Float = 1f, phase: Float = 0f): Float =
    sin((c * cycles + phase) * 2f * PI).toFloat()

// Courbes amorties du compagnon fatigué.
private fun nodClose(c: Float): Float = when {
    // A smoothstep runs from 0.15 to 0.62, then a fast linear release over 0.04 back to 0. For
    // example, c = 0.385 gives u = 0.5 and a result of 0.5.
    c < 0.15f -> 0f
    // u²(3−2u) is a smoothstep: it starts and ends with zero slope, so the motion eases in and
    // out.
    c < 0.62f -> { val u = (c - 0.15f) / 0.47f; u * u * (3f - 2f * u) }
    // The reopening is linear and lasts 0.04 of the cycle, so the snap back is much faster than
    // the closing.
    c < 0.66f -> 1f - (c - 0.62f) / 0.04f
    else -> 0f
}
/**
 * The eye opening holds at 0.48, eases down to 0.10 by c = 0.70, then rises linearly back to 0.48
 * by 0.78. For example, c = 0.74 gives 0.10 + 0.5·0.38 = 0.29.
 */
private fun drowsyOpen(c: Float): Float = when { // ouverture des paupières
    // 0.48 is the resting opening. DROWSY multiplies it by 22, giving an eye about 10.6 units
    // tall.
    c < 0.30f -> 0.48f
    // At u = 1 this reaches 0.48 − 0.38 = 0.10, which is the most closed point.
    c < 0.70f -> { val u = (c - 0.30f) / 0.40f; 0.48f - u * u * (3f - 2f * u) * 0.38f }
    // The linear rise starts exactly at 0.10 and ends at 0.48, so the curve stays continuous at
    // both joins.
    c < 0.78f -> 0.10f + (c - 0.70f) / 0.08f * 0.38f
    else -> 0.48f
}
/**
 * The yawn envelope is 0 before 0.55, eases up to 1 by 0.68, holds until 0.82, and eases back to 0
 * by 0.95. For example, c = 0.615 gives u = 0.5 and a value of 0.5.
 */
private fun yawnAmt(c: Float): Float = when {
    // This zero span is what lets SLEEPY_THINKING show its normal eyes for over half the cycle.
    c < 0.55f -> 0f
    // This is the ease-in half of the yawn, lasting 0.13 of the cycle.
    c < 0.68f -> { val u = (c - 0.55f) / 0.13f; u * u * (3f - 2f * u) }
    // The yawn holds fully open between 0.68 and 0.82.
    c < 0.82f -> 1f
    // Here u runs from 1 down to 0, which mirrors the rise.
    c < 0.95f -> { val u = 1f - (c - 0.82f) / 0.13f; u * u * (3f - 2f * u) }
    else -> 0f
}

/** Triangle d'un clignement : monte et descend sur ±0,025 autour de l'instant `at`. */
private fun blink(c: Float, at: Float): Float {
    // The distance is not wrapped around the cycle, so a blink placed near 0 or 1 would be cut off
    // at the seam.
    val d = abs(c - at)
    // For example, with at = 0.42 and c = 0.4325, d = 0.0125 and the lid value is 0.5.
    return if (d < 0.025f) 1f - d / 0.025f else 0f
}

// --- Écoulements : on décale les dégradés le long de l'axe Y ; comme ils
// --- sont en miroir, la teinte "coule" sur le second cycle.

private fun flowsUp(mood: BuddyMood) = !(mood in SICK_MOODS || mood == BuddyMood.SLEEP ||
    mood == BuddyMood.TIRED || mood == BuddyMood.RECOVERY || mood == BuddyMood.DROWSY ||
    mood == BuddyMood.NODDING || mood == BuddyMood.YAWNING || mood == BuddyMood.SLEEPY_THINKING)
/**
 * Faster moods scroll their gradients twice per flow cycle. Since the flow cycle lasts 8 s, that
 * is once every 4 s.
 */
private fun flowSpeed(mood: BuddyMood) = when (mood) {
    BuddyMood.EXCITED, BuddyMood.PLAYFUL, BuddyMood.EFFORT -> 2f
    else -> 1f
}

/** Dégradé vertical dont les stops défilent en miroir, vers le haut ou le bas
 *  selon l'humeur : la teinte coule en boucle sans couture. */
private fun flowing(
    mood: BuddyMood, flow: Float, top: Float, bottom: Float, vararg stops: Pair<Float, Color>,
): Brush {
    // The gradient repeats with mirroring, so one full period of the pattern covers two spans.
    val span = bottom - top
    // A negative shift moves the stops toward smaller y, which is upward on screen. Sleepy, sick
    // and recovery moods flow downward.
    val dir = if (flowsUp(mood)) -1f else 1f
    // Multiplication and % group left to right, so (flow·speed) % 1 is taken first. For example,
    // flow = 0.25 at speed 2 gives 0.5; with a span of 104 and an upward direction the shift is
    // −104. At the wrap the shift jumps by a whole mirrored period, so the seam is invisible.
    val shift = flow * flowSpeed(mood) % 1f * dir * span * 2f
    // startY and endY move together, so the gradient keeps its length and only slides.
    return Brush.verticalGradient(*stops, startY = top + shift, endY = bottom + shift,
        tileMode = TileMode.Mirror)
}


/** Rebond : 3 petits sauts sur les 5/8 du cycle, puis 0. */
private fun hop(c: Float): Float =
    if (c < 0.625f) abs(sin(c / 0.625f * 3f * PI).toFloat()) else 0f

// ─── Motion / render ────────────────────────────────────────────────────────

private fun DrawScope.drawBuddy(
    mood: BuddyMood,
    c: Float,
    k: Float,
    flow: Float = 0f,
    persona: Persona,
    ring: Boolean = true,
    poke: PokeFrame? = null,
    accessory: Boolean = ring,
) {
    // All colours are looked up from the persona on every draw, and then copied into short locals
    // for the branches below.
    val pal = buddyPalette(persona)
    val e0 = pal.effort0
    val e1 = pal.effort1
    val rc0 = pal.recup0
    val rc1 = pal.recup1
    val sl0 = pal.sleep0
    val sl1 = pal.sleep1

    // Vertical drift of the body, keyed by the mood's position in BuddyMood
    val drop = when (mood.ordinal) {
        // The drift is chosen by the mood's position in BuddyMood, not by its name. Reordering or
        // inserting enum entries changes which moods drift and how. Positive values move the body
        // down.
        4, 16 -> wave(c) * 2f + 1f
        // A smaller bob of ±1 unit, centred 1 unit lower than rest.
        10, 13 -> wave(c) * 1f + 1f
        // The body sinks up to 4 units while nodClose rises, then snaps back with it.
        11 -> nodClose(c) * 4f
        // The yawn lifts the body by up to 2.5 units, on top of a small bob.
        12 -> -yawnAmt(c) * 2.5f + wave(c) * 0.8f
        // A ±1 bob centred 1.5 units lower than rest.
        15 -> wave(c) * 1f + 1.5f
        // Twelve cycles per loop gives a fast shiver of ±1.2.
        6 -> wave(c, 12f) * 1.2f
        // hop is in [0,1], so this lifts the body up to 7 units. At c ≈ 0.104 the sine argument is
        // π/2, which gives the full −7.
        5 -> -hop(c) * 7f
        // A gentle ±1.5 float around the resting height.
        1, 0 -> 1.5f * wave(c)
        // There are 40 cycles of ±0.8, but only during 0.40 to 0.52 of the loop, which gives a
        // brief shudder.
        14 -> if (c in 0.4f..0.52f) wave(c, 40f) * 0.8f else 0f
        else -> 0f
    }

    // Playful bounce widens the body briefly as it lands.
    val squash = if (mood == BuddyMood.PLAYFUL && c < 0.625f) {
        // land is 1 on the ground and 0 at the top of a hop. Only the last 15% before touchdown
        // widens the body, up to 1 + 0.15·0.5 = 1.075.
        val land = 1f - hop(c)
        (if (land > 0.85f) (land - 0.85f) * 0.5f else 0f) + 1f
    } else 1f

    // The ring gradient runs from y = 44 to 148, which matches the ring rectangle's top and bottom
    // below.
    val ringColors = when (mood) {
        // The sleepy moods use sleep1 at the top and sleep0 at the bottom.
        BuddyMood.SLEEP, BuddyMood.TIRED, BuddyMood.DROWSY,
        BuddyMood.NODDING, BuddyMood.YAWNING, BuddyMood.SLEEPY_THINKING ->
            flowing(mood, flow, 44f, 148f, 0f to sl1, 1f to sl0)
        // The sleep colours are blended halfway toward SickTint.
        BuddyMood.SICK_SLEEP ->
            flowing(mood, flow, 44f, 148f,
                0f to lerpColor(sl1, SickTint, 0.5f),
                1f to lerpColor(sl0, SickTint, 0.5f))
        // The four base stops are each pulled 55% toward SickTint, and keep the same stop
        // positions as the default branch.
        BuddyMood.SICK_TIRED, BuddyMood.SICK ->
            flowing(mood, flow, 44f, 148f,
                0f to lerpColor(pal.base[0], SickTint, 0.55f),
                0.28f to lerpColor(pal.base[1], SickTint, 0.55f),
                0.65f to lerpColor(pal.base[2], SickTint, 0.55f),
                1f to lerpColor(pal.base[3], SickTint, 0.55f))
        // t swings between 0 and 1 once per clock cycle, so the ring pulses between the effort and
        // hot colours.
        BuddyMood.EFFORT -> {
            val t = (wave(c, 1f) + 1f) / 2f
            flowing(mood, flow, 44f, 148f,
                0f to lerpColor(e1, pal.hot1, t),
                1f to lerpColor(e0, pal.hot0, t))
        }
        // The gradient is fixed and does not use `flowing`, so the flow clock does not affect
        // recovery. A bright band sweeps down with the clock instead.
        BuddyMood.RECOVERY -> {
            // For c in [0,1), 1.3c stays below 1.3, so the modulo has no effect and band runs from
            // −0.15 up to about 1.15. That lets the band start above and end below the ring, and
            // the clamped stops hide it at both ends.
            val band = (1.3f * c % 1.3f) - 0.15f
            Brush.verticalGradient(
                0f to rc1,
                (band - 0.2f).coerceIn(0f, 1f) to rc0,
                band.coerceIn(0f, 1f) to pal.band,
                (band + 0.2f).coerceIn(0f, 1f) to rc0,
                1f to rc1,
                startY = 44f, endY = 148f,
            )
        }
        else -> flowing(mood, flow, 44f, 148f,
            0f to pal.base[0],
            0.28f to pal.base[1],
            0.65f to pal.base[2],
            1f to pal.base[3],
        )
    }

    // The face semi-disc gradient. The sleepy moods span y 140 to 151; the others span 131 to 151.
    val sun = when (mood) {
        BuddyMood.SLEEP, BuddyMood.TIRED, BuddyMood.DROWSY,
        BuddyMood.NODDING, BuddyMood.YAWNING, BuddyMood.SLEEPY_THINKING ->
            flowing(mood, flow, 140f, 151f, 0f to sl1, 1f to sl0)
        // The three sick moods blend the first two base colours 60% toward SickTint.
        BuddyMood.SICK_SLEEP, BuddyMood.SICK_TIRED, BuddyMood.SICK ->
            flowing(mood, flow, 131f, 151f,
                0f to lerpColor(pal.base[0], SickTint, 0.6f),
                1f to lerpColor(pal.base[1], SickTint, 0.6f))
        // This uses the same pulse as the ring's effort gradient, but only the bottom stop moves
        // toward hot0.
        BuddyMood.EFFORT -> {
            val t = (wave(c, 1f) + 1f) / 2f
            flowing(mood, flow, 131f, 151f, 0f to e1, 1f to lerpColor(e0, pal.hot0, t))
        }
        // This uses `flowing`, unlike the recovery ring, so the face's gradient still scrolls.
        BuddyMood.RECOVERY -> flowing(mood, flow, 131f, 151f, 0f to rc1, 1f to rc0)
        else -> flowing(mood, flow, 131f, 151f, 0f to pal.base[0], 1f to pal.base[1])
    }

    // This alpha is used for the main ring stroke only.
    val ringIntensity = when (mood) {
        BuddyMood.SICK_SLEEP, BuddyMood.SICK_TIRED, BuddyMood.SICK -> 0.85f
        BuddyMood.TIRED -> 0.75f
        else -> 1f
    }
    // Glow alpha for the two soft halo strokes. A value of 0, as for TIRED, skips them entirely.
    val glow = when (mood) {
        BuddyMood.SICK_SLEEP, BuddyMood.SICK_TIRED, BuddyMood.SICK -> 0.06f
        BuddyMood.EFFORT, BuddyMood.PLAYFUL, BuddyMood.HAPPY -> 0.22f
        BuddyMood.EXCITED -> 0.30f
        BuddyMood.TIRED -> 0f
        else -> 0.16f
    }

    // Poke reaction, applied inside the body transform so the face and ring
    // react together with the tapped orbe.
    val pt = poke?.t ?: 1f
    // The wobble goes through 1.75 sine periods while it decays linearly. For example, t = 1/7
    // gives sin(π/2)·(6/7) ≈ 0.857.
    val wob = if (poke != null) sin(3.5f * pt * PI).toFloat() * (1f - pt) else 0f
    // The hit strength falls off quadratically, from 1 at the tap to 0 at the end.
    val hit = if (poke != null) (1f - pt) * (1f - pt) else 0f
    // The poke coordinates are in [-1,1]; nextPoke clamps them.
    val pPx = poke?.poke?.x ?: 0f
    val pPy = poke?.poke?.y ?: 0f
    val pKind = poke?.poke?.kind
    // A giggle squirms and wiggles; a surprise jolts upward.
    val giggle = pKind == PokeKind.GIGGLE
    val surprise = pKind == PokeKind.SURPRISED
    // A giggle rocks through 4 periods at up to ±6°. Other kinds tilt away from the tapped side,
    // scaled by wob: x = 1 at t = 1/7 gives about −13.7°.
    val pTilt = if (giggle) {
        sin(8f * pt * PI).toFloat() * 6f * (1f - pt)
    } else -pPx * 16f * wob
    // The body shifts sideways, opposite to the tap's x, by up to 7 units times the wobble.
    val pHshift = -pPx * 7f * wob
    val pPunch = when {
        // The surprise jump finishes in the first third of the reaction. At t = 1/6 it peaks at
        // −11, which is upward, and from t = 1/3 on it is 0.
        surprise -> sin((3f * pt).coerceAtMost(1f) * PI).toFloat() * -11f
        // The giggle makes four quick upward bounces that shrink toward the end.
        giggle -> -abs(sin(pt * 4f * PI).toFloat()) * 6f * (1f - pt)
        else -> 0f
    }
    // A tap near the top (y < −0.4) adds a sink of up to 6 units, which fades with hit.
    val pSink = pPunch + (if (pPy < -0.4f) hit * 6f else 0f)
    // The same top tap flattens the body by up to 16%, which feeds the scale below.
    val pSquash = if (pPy < -0.4f) 0.16f * hit else 0f

    // Mood motion and poke reaction move, tilt and squash the whole body.
    withTransform({
        // The poke shift, the mood drift and the poke sink all add up in one translation.
        translate(left = pHshift, top = drop + pSink)
        // The pivot (100,120) sits inside the orb, below the ring's centre at (100,96).
        rotate(pTilt, pivot = Offset(100f, 120f))
        // `squash − 1f + 1f` equals squash, so scaleX is squash + 0.6·pSquash and scaleY is 2 −
        // squash − pSquash. Widening one axis narrows the other. The pivot is on the base line, so
        // the bottom edge stays in place.
        scale(scaleX = squash - 1f + 1f + pSquash * 0.6f, scaleY = (2f - squash) - pSquash,
            pivot = Offset(100f, 151f))
    }) {
        // The rectangle spans x 48 to 152 and y 44 to 148, a circle of radius 52 centred at
        // (100,96).
        val ringRect = Offset(48f, 44f)
        val ringSize = Size(104f, 104f)
        // The two wide translucent strokes, 34 and 25 wide, sit under the 17-wide main ring and
        // give a soft glow.
        if (ring && glow > 0f) {
            // A sweep of 280.8° starting at 129.6° leaves a 79.2° gap centred at 90°, which is the
            // bottom of the circle, where the face sits.
            drawArc(ringColors, 129.6f, 280.8f, false, topLeft = ringRect, size = ringSize,
                alpha = glow * 0.5f, style = Stroke(width = 34f, cap = StrokeCap.Round))
            drawArc(ringColors, 129.6f, 280.8f, false, topLeft = ringRect, size = ringSize,
                alpha = glow, style = Stroke(width = 25f, cap = StrokeCap.Round))
        }
        // Without the ring only the face, base line, eyes and accessories are drawn.
        if (ring) {
            drawArc(ringColors, 129.6f, 280.8f, false, topLeft = ringRect, size = ringSize,
                alpha = ringIntensity, style = Stroke(width = 17f, cap = StrokeCap.Round))
        }

        // Face (semi-disc)
        val (sx, sy) = when (mood) {
            // Both axes breathe by ±1.2 around an 11×6 half-ellipse, so sleeping faces are small
            // and flat.
            BuddyMood.SLEEP, BuddyMood.SICK_SLEEP -> (11f + wave(c) * 1.2f) to (6f + wave(c) * 1.2f)
            BuddyMood.EXCITED -> 21f to 21f
            BuddyMood.HAPPY -> 20f to 20f
            BuddyMood.PLAYFUL -> 19f to 19f
            BuddyMood.TIRED, BuddyMood.DROWSY, BuddyMood.NODDING, BuddyMood.YAWNING,
            BuddyMood.SLEEPY_THINKING, BuddyMood.SICK_TIRED,
            BuddyMood.SICK -> 14f to 11f
            else -> 17f to 17f
        }
        // A 180° arc starting at 180° with useCenter = true fills the upper half of an ellipse.
        // Its flat edge lies on y = 151, the base line.
        drawArc(sun, 180f, 180f, true, topLeft = Offset(100f - sx, 151f - sy), size = Size(sx * 2, sy * 2),
            alpha = if (mood == BuddyMood.TIRED) 0.7f else 1f)

        // Excited sparks
        if (mood == BuddyMood.EXCITED) {
            // abs of a 4-cycle wave gives 8 flashes per loop, with alpha between 0.6 and 1.
            val spark = Color(0xFFFFC94A).copy(alpha = 0.6f + abs(wave(c, 4f)) * 0.4f)
            drawLine(spark, Offset(100f, 124f), Offset(100f, 119f), strokeWidth = 3f, cap = StrokeCap.Round)
            drawLine(spark, Offset(86f, 128f), Offset(83f, 124f), strokeWidth = 3f, cap = StrokeCap.Round)
            drawLine(spark, Offset(114f, 128f), Offset(117f, 124f), strokeWidth = 3f, cap = StrokeCap.Round)
        }

        // Base line under the face
        val lineColor = when (mood) {
            BuddyMood.EFFORT -> e1.copy(alpha = 0.7f)
            BuddyMood.RECOVERY -> rc1.copy(alpha = 0.6f)
            else -> pal.base[2]
        }
        // The base line runs from x 73 to 127 at y = 151, under the face's flat edge.
        drawLine(lineColor, Offset(73f, 151f), Offset(127f, 151f), strokeWidth = 5f, cap = StrokeCap.Round)

        // The poke expression covers only the first 88% of the reaction. Over the last 12% the
        // mood eyes return while the body wobble finishes fading.
        if (poke != null && poke.t < 0.88f) {
            drawPokeEyes(poke, c, sl1)
        } else {
            // Only the ZEN persona gets calm eyes, which raises upward arcs in eyeArc.
            drawEyes(mood, c, sl1, calm = persona == Persona.ZEN)
        }

        if (accessory) drawAccessory(persona, mood, c, pal, compact = !ring)
    }
}

/**
 * The expression depends on the kind and on the tapped side; t is the reaction progress from 0 to
 * 1. The sleep colour parameter is not read here.
 */
private fun DrawScope.drawPokeEyes(f: PokeFrame, c: Float, sleep: Color) {
    // Taps with negative x count as the left side. Zero counts as right.
    val t = f.t; val p = f.poke; val left = p.x < 0f
    when (p.kind) {
        PokeKind.WINCE -> {
            // ">" / "<" squint on the hit side
            val shut = (t / 0.88f).coerceIn(0f, 1f)
            // x0 is the hit-side eye, and ox is the other eye, which reopens.
            val x0 = if (left) 81f else 106f
            val ox = if (left) 106f else 81f
            // chev points right (">") across 10 units. chevR mirrors it (a "<" spanning x0 + 3 to
            // x0 + 13).
            val chev = Path().apply { moveTo(x0, 88f); lineTo(10f + x0, 94f); lineTo(x0, 100f) }
            val chevR = Path().apply { moveTo(13f + x0, 88f); lineTo(x0 + 3f, 94f); lineTo(13f + x0, 100f) }
            drawPath(if (left) chev else chevR, Eye, style = Stroke(width = 4.5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            // other eye reopening, tiny slanted mouth line
            val h = 14f * shut + 8f
            pill(ox, 106f - h, 13f, h)
            drawLine(Eye, Offset(94f, 116f), Offset(106f, 114f), 3f, StrokeCap.Round)
        }
        PokeKind.SURPRISED -> {
            // big round O eyes + small mouth, popping then settling
            val pop = 1f + 0.25f * sin(minOf(2f * t, 1f) * PI).toFloat()
            pill(79f, 80f - pop * 3f, 15f, pop * 26f)
            pill(105f, 80f - pop * 3f, 15f, pop * 26f)
            // Pupil dots at the eyes' horizontal centres, 79 + 7.5 and 105 + 7.5.
            drawCircle(Ink.copy(alpha = 0.5f), 3f, Offset(86.5f, 92f))
            drawCircle(Ink.copy(alpha = 0.5f), 3f, Offset(112.5f, 92f))
            // The filled mouth is drawn first, and a slightly larger outline is then drawn around
            // it.
            drawOval(Ink, topLeft = Offset(95f, 112f), size = Size(10f, 12f))
            drawOval(Eye.copy(alpha = 0.85f), topLeft = Offset(94f, 111f), size = Size(12f, 14f), style = Stroke(width = 2f))
        }
        PokeKind.GRUMPY -> {
            // angry flat eyes + furrowed brows + tiny anger sparks
            pill(81f, 92f, 13f, 10f); pill(106f, 92f, 13f, 10f)
            drawLine(Eye, Offset(79f, 82f), Offset(95f, 87f), 3.5f, StrokeCap.Round)
            drawLine(Eye, Offset(105f, 87f), Offset(121f, 82f), 3.5f, StrokeCap.Round)
            drawPath(Path().apply { moveTo(93f, 117f); quadraticTo(100f, 112f, 107f, 117f) },
                Eye, style = Stroke(width = 3f, cap = StrokeCap.Round))
            // The two spark dots fade out and drift 6 units upward over the reaction.
            val fade = (1f - t).coerceIn(0f, 1f)
            drawCircle(Color(0xFFFF8080).copy(alpha = fade * 0.6f), 4f, Offset(138f, 60f - t * 6f))
            drawCircle(Color(0xFFFF8080).copy(alpha = fade * 0.6f), 3f, Offset(145f, 52f - t * 6f))
        }
        PokeKind.DIZZY -> {
            // swirl eyes + yellow stars around head
            fun swirl(ex: Float) {
                // 37 points from u = 0 to 1 trace 1.5 turns (3π) while the radius grows from 1 to
                // 8. Adding t·8 radians spins the swirl as the reaction plays.
                val path = Path(); var first = true
                for (i in 0..36) {
                    val u = i / 36f; val spiral = u * 3f; val r = 1f + u * 7f
                    val a = spiral * PI.toFloat() + t * 8f
                    val x = ex + cos(a) * r; val y = 94f + sin(a) * r
                    if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y)
                }
                drawPath(path, Eye, style = Stroke(width = 2.6f, cap = StrokeCap.Round))
            }
            // The swirls are centred on each eye column, at 87.5 and 112.5.
            swirl(87.5f); swirl(112.5f)
            repeat(3) { i ->
                val orb = t * 4f * PI.toFloat() + i * 2.094f
                val o1 = cos(orb) * 34f + 100f
                // The orbit is a flat ellipse 34 wide by 7 tall around (100,48). 2.094 rad is a
                // third of a turn, so the three stars stay evenly spaced over two full
                // revolutions.
                val o2 = sin(orb) * 7f + 48f
                // Star alpha falls from 0.9 to 0.36 by the end.
                drawCircle(Color(0xFFFFE08A).copy(alpha = (1f - t * 0.6f) * 0.9f), 3.2f, Offset(o1, o2))
            }
        }
        PokeKind.GIGGLE -> {
            // closed ^ ^ happy eyes and blush
            arcEye(81f, 96f, 94f, 84f, 5.5f)
            arcEye(106f, 96f, 119f, 84f, 5.5f)
            drawOval(Color(0xFFFF7AA8).copy(alpha = 0.55f), Offset(72f, 104f), Size(14f, 8f))
            drawOval(Color(0xFFFF7AA8).copy(alpha = 0.55f), Offset(114f, 104f), Size(14f, 8f))
            // open laughing mouth
            val mouth = Path().apply { moveTo(93f, 112f); quadraticTo(100f, 122f, 107f, 112f); close() }
            drawPath(mouth, Ink)
            drawPath(mouth, Eye.copy(alpha = 0.85f), style = Stroke(width = 2f))
        }
    }
}

/**
 * The corner radius is half the width, so the ends are fully round whenever h ≥ w. Shorter heights
 * give a flattened capsule.
 */
private fun DrawScope.pill(x: Float, y: Float, w: Float, h: Float, color: Color = Eye) {
    drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(w / 2f, w / 2f))
}

private fun DrawScope.arcEye(x0: Float, y0: Float, x1: Float, cy: Float, width: Float) {
    // The control point sits midway between x0 and x1 at height cy, so the stroke bows toward cy.
    val p = Path().apply { moveTo(x0, y0); quadraticTo((x0 + x1) / 2f, cy, x1, y0) }
    drawPath(p, Eye, style = Stroke(width = width, cap = StrokeCap.Round))
}

/**
 * Each pair of segments crosses the other, which draws a small X on each cheek in design
 * coordinates.
 */
private val CHEEK_MARKS = listOf(
    Offset(68.5f, 108.5f) to Offset(77.5f, 112.5f),
    Offset(77.5f, 108.5f) to Offset(68.5f, 112.5f),
    Offset(117.5f, 108.5f) to Offset(126.5f, 112.5f),
    Offset(126.5f, 108.5f) to Offset(117.5f, 112.5f),
)

/** Tableau des accessoires (pur visuel ; la logique d'état n'y est jamais touchée). */
private fun DrawScope.drawAccessory(
    persona: Persona,
    mood: BuddyMood,
    c: Float,
    pal: BuddyPalette,
    compact: Boolean,
) {
    // Each persona draws its own decoration on top of the face. compact is true when the ring is
    // off, which pulls head items in toward the orb.
    when (persona) {
        // ── FRIEND : petit cœur + joues roses ──
        Persona.FRIEND -> {
            // abs of a 2-cycle wave gives four beats per loop, scaling the heart up to 12% larger.
            val beat = 1f + 0.12f * kotlin.math.abs(wave(c, 2f))
            // Without the ring the heart sits at (128,70), closer to the face than (146,52).
            val hx = if (compact) 128f else 146f
            val hy = if (compact) 70f else 52f
            val s = (if (compact) 4.8f else 5.5f) * beat
            val heart = Path().apply {
                // The path is built from two cubic lobes that start and end at the bottom tip,
                // with every offset scaled by s.
                moveTo(hx, hy + 1.3f * s)
                cubicTo(hx - 2.2f * s, hy - 0.2f * s, hx - 0.9f * s, hy - 1.9f * s, hx, hy - 0.5f * s)
                cubicTo(hx + 0.9f * s, hy - 1.9f * s, hx + 2.2f * s, hy - 0.2f * s, hx, hy + 1.3f * s)
                close()
            }
            drawPath(heart, color = Color(0xFFFF7AA8))
            // The cheeks are skipped only for PLAYFUL and SLEEP.
            if (mood != BuddyMood.PLAYFUL && mood != BuddyMood.SLEEP) {
                val cheek = Color(0xFFFF7AA8).copy(alpha = 0.35f)
                drawOval(cheek, Offset(74f, 106.5f), Size(12f, 7f))
                drawOval(cheek, Offset(114f, 106.5f), Size(12f, 7f))
            }
        }

        // ── GUARDIAN : halo doux ──
        Persona.GUARDIAN -> {
            // Halo imperceptiblement vivant : le centre « respire » à peine, ne clignote pas.
            val breathe = wave(c, 1f) * 1.5f
            // Destructures the halo's left, top and width. Compact mode makes it narrower and
            // moves it lower.
            val (ox, oy, ow) = if (compact) Triple(82f, 62f, 36f) else Triple(76f, 24f, 48f)
            // h is 27% of the width and is used for the outer halo. The inner oval uses 23% and is
            // inset by 2 units horizontally and 1 unit vertically.
            val h = 0.27f * ow
            // The outer soft stroke, 7 wide, is drawn first so that the thinner 3.5 stroke sits on
            // top.
            drawOval(
                pal.base[1].copy(alpha = 0.25f),
                Offset(ox, oy + breathe), Size(ow, h),
                style = Stroke(7f),
            )
            drawOval(
                pal.base[0], Offset(ox + 2f, oy + 1f + breathe), Size(ow - 4f, 0.23f * ow),
                style = Stroke(3.5f),
            )
        }

        // ── ANALYST : petites lunettes — invisibles quand l'orbe dort ──
        Persona.ANALYST -> if (mood != BuddyMood.SLEEP && mood != BuddyMood.SICK_SLEEP) {
            // The frame colour follows the theme; the dark-theme colour is drawn at 90% alpha.
            val g = if (buddyOnLight) Color(0xFF2A2B38) else Color(0xFFE6F7FF).copy(alpha = 0.9f)
            // Two 25×27 frames at x 73 and 102, joined by a 4-unit bridge at y = 86.
            drawRoundRect(g, Offset(73f, 77f), Size(25f, 27f), CornerRadius(8f, 8f), style = Stroke(3f))
            drawRoundRect(g, Offset(102f, 77f), Size(25f, 27f), CornerRadius(8f, 8f), style = Stroke(3f))
            drawLine(g, Offset(98f, 86f), Offset(102f, 86f), strokeWidth = 3f, cap = StrokeCap.Round)
        }

        // ── COACH : chevrons de motivation ──
        Persona.COACH -> if (mood !in SICK_MOODS &&
            mood != BuddyMood.SLEEP && mood != BuddyMood.WORRIED && mood !in SLEEPY
        ) {
            // Two slanted strokes above the eyes, skipped for sick, sleepy and worried moods.
            drawLine(Eye, Offset(78f, 72f), Offset(95f, 78f), strokeWidth = 4f, cap = StrokeCap.Round)
            drawLine(Eye, Offset(105f, 78f), Offset(122f, 72f), strokeWidth = 4f, cap = StrokeCap.Round)
        }

        // ── TEASE : sourcil malicieux + étincelle ──
        Persona.TEASE -> {
            // Pas de sourcil quand l'orbe est inquiet, endormi ou malade.
            if (mood != BuddyMood.WORRIED && mood !in SLEEPY && mood !in SICK_MOODS) {
                // The brow path comes from BuddyShapes. It is paired with a flat line over the
                // right eye.
                drawPath(BuddyShapes.teaseBrow, Eye, style = Stroke(4f, cap = StrokeCap.Round))
                // A flat stroke over the right eye, at y = 76.
                drawLine(Eye, Offset(105f, 76f), Offset(122f, 76f), strokeWidth = 4f, cap = StrokeCap.Round)
            }
            // This uses the same four-beats-per-loop pulse as the FRIEND heart.
            val beat = 1f + 0.12f * kotlin.math.abs(wave(c, 2f))
            // The star is drawn for every mood, even when the brow is hidden.
            headItem(compact, 143f, 49f, 129f, 68f, 0.75f) {
                // The star is built at the full-size head position (143,49). headItem moves it in
                // compact mode.
                it.drawPath(star4(143f, 49f, 12f * beat, 3f * beat), Color(0xFFFF6FA8))
            }
        }

        // ── ZEN : petite feuille + vagues ──
        Persona.ZEN -> {
            // The leaf is anchored at (100,34). In compact mode it moves to (100,64) at 62% scale.
            headItem(compact, 100f, 34f, 100f, 64f, 0.62f) {
                // The leaf sways between −32° and −24° about its stem point.
                val ang = -28f + 4f * wave(c, 1f)
                // The rotation pivot equals headItem's anchor, so the leaf sways about the same
                // point that compact mode relocates.
                it.rotate(ang, Offset(100f, 34f)) {
                    // The drawing calls go through `it`, the scope passed into headItem's block,
                    // so the headItem and rotation transforms both apply to them.
                    it.drawOval(Color(0xFF5CC2B4), Offset(92f, 19f), Size(16f, 30f))
                    // The vein colour is picked for contrast with the current theme.
                    val vein = if (buddyOnLight) Color(0xFFE9FFF7) else Color(0xFF0E3B35)
                    it.drawLine(vein, Offset(100f, 21f), Offset(100f, 47f), strokeWidth = 1.6f, cap = StrokeCap.Round)
                }
            }
            // The wave alpha breathes between 0.5 and 0.7.
            val gauzeA = 0.6f + 0.1f * wave(c, 1f)
            val leaf = Color(0xFF8FE3C6)
            headItem(compact, 55f, 48f, 72f, 66f, 0.62f) {
                it.drawPath(BuddyShapes.zenWaveL, leaf.copy(alpha = gauzeA), style = Stroke(2.5f, cap = StrokeCap.Round))
            }
            headItem(compact, 145f, 48f, 128f, 66f, 0.62f) {
                it.drawPath(BuddyShapes.zenWaveR, leaf.copy(alpha = gauzeA), style = Stroke(2.5f, cap = StrokeCap.Round))
            }
        }

        // ── CHEER : bandeau + étoiles + marques sur les joues ──
        Persona.CHEER -> {
            // The headband is layered: a wide white stroke, then a dotted stroke on top, then the
            // trim path.
            headItem(compact, 100f, 50f, 100f, 66f, 0.62f) {
                it.drawPath(BuddyShapes.cheerBand, Color.White, style = Stroke(11f, cap = StrokeCap.Round))
                // Dash intervals of 1 on, 9 off, with round caps, render as a row of dots.
                it.drawPath(BuddyShapes.cheerBand, Color(0xFF3D6BFF), style = Stroke(3.2f, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 9f), 0f)))
                it.drawPath(BuddyShapes.cheerTrim, Color(0xFFFFE14A), style = Stroke(2.6f, cap = StrokeCap.Round))
            }
            val sp = 1f + 0.15f * kotlin.math.abs(wave(c, 2f))
            // The 0.25 phase offset makes the second star pulse out of step with the first.
            val sp2 = 1f + 0.15f * kotlin.math.abs(wave(c, 2f, 0.25f))
            // The star moves from (152.2,40.2) to (130,62) at 65% scale in compact mode.
            headItem(compact, 152.2f, 40.2f, 130f, 62f, 0.65f) {
                it.drawPath(star4(152.2f, 40.2f, 8.8f * sp, 2.2f * sp), Color(0xFFFFE14A))
            }
            headItem(compact, 45.6f, 51.6f, 70f, 68f, 0.65f) {
                it.drawPath(star4(45.6f, 51.6f, 6.4f * sp2, 1.6f * sp2), Color(0xFF33C6FF))
            }
            // Marques blanches sur les joues ; liseré sombre en dessous sur fond clair.
            for ((a, b) in CHEEK_MARKS) {
                // On a light theme a wider, darker stroke is drawn first, so the white mark shows
                // a dark edge.
                if (buddyOnLight) {
                    drawLine(Color(0xFF2A2B38).copy(alpha = 0.55f), a, b, strokeWidth = 5.2f, cap = StrokeCap.Round)
                }
                drawLine(Color.White, a, b, strokeWidth = 3.2f, cap = StrokeCap.Round)
            }
        }

        // ── SAGE : sourcils + traits + lune ──
        Persona.SAGE -> {
            // Pas de sourcils quand l'orbe est inquiet ou malade.
            if (mood != BuddyMood.WORRIED && mood !in SICK_MOODS) {
                // The brow colour follows the theme.
                val brow = Color(if (buddyOnLight) 0xFF9A9CA8 else 0xFFC9CBD3)
                drawPath(BuddyShapes.sageBrowL, brow, style = Stroke(5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawPath(BuddyShapes.sageBrowR, brow, style = Stroke(5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            drawPath(BuddyShapes.sageLines1, Eye.copy(alpha = 0.55f), style = Stroke(2f, cap = StrokeCap.Round))
            drawPath(BuddyShapes.sageLines2, Eye.copy(alpha = 0.4f), style = Stroke(1.6f, cap = StrokeCap.Round))
            // The moon sits at (153,41) in full size and moves to (129,67) at 70% scale in compact
            // mode.
            headItem(compact, 153f, 41f, 129f, 67f, 0.7f) {
                it.drawPath(BuddyShapes.moon, Color(0xFFE9E6FF))
                it.drawPath(BuddyShapes.moon, Color(0xFFB9A6FF), style = Stroke(1.2f))
            }
        }
    }
}

/** Étoile à 4 branches régulière, sommet en haut, centrée en (cx,cy). */
private fun star4(cx: Float, cy: Float, r: Float, inner: Float): Path = Path().apply {
    // The eight vertices alternate between inner corners at (±inner, ±inner) and tips at distance
    // r on the axes, starting at the upper-left corner. For example, r = 12 and inner = 3 give
    // tips 12 units out and a waist 3 units in.
    moveTo(cx - inner, cy - inner)
    lineTo(cx, cy - r)
    lineTo(cx + inner, cy - inner)
    lineTo(cx + r, cy)
    lineTo(cx + inner, cy + inner)
    lineTo(cx, cy + r)
    lineTo(cx - inner, cy + inner)
    lineTo(cx - r, cy)
    close()
}

/**
 * Dessine un accessoire de tête : tel quel en plein format ; en compact, déplacé de
 * (cx,cy) vers (tx,ty) et mis à l'échelle s autour de (cx,cy).
 */
private fun DrawScope.headItem(
    compact: Boolean,
    cx: Float,
    cy: Float,
    tx: Float,
    ty: Float,
    s: Float,
    block: (DrawScope) -> Unit,
) {
    // Full-size items are drawn directly in design coordinates with no extra transform.
    if (!compact) {
        block(this)
    } else {
        withTransform({
            // Combined with the scale about (cx,cy), the anchor lands at cx + (tx − cx) = tx.
            // Other points keep their offset from the anchor, scaled by s.
            translate(left = tx - cx, top = ty - cy)
            scale(s, s, pivot = Offset(cx, cy))
        }) {
            block(this)
        }
    }
}

/** Arc d'œil ; en mode calme, un arc tourné vers le haut est remonté de 8. */
private fun eyeArc(
    calm: Boolean,
    scope: DrawScope,
    x0: Float,
    y0: Float,
    x1: Float,
    cy: Float,
    width: Float,
) {
    // cy < y0 means the control point is above the endpoints, so the arc bows upward. Only such
    // arcs are raised, by 8 units. Downward-bowing arcs, as used for HAPPY, stay where they are.
    if (calm && cy < y0) {
        scope.arcEye(x0, y0 - 8f, x1, cy - 8f, width)
    } else {
        scope.arcEye(x0, y0, x1, cy, width)
    }
}

// Draws the eyes of the buddy for each mood. Some moods also draw a mouth, cheeks, a drip or bubbles.
private fun DrawScope.drawEyes(mood: BuddyMood, c: Float, sleep: Color, calm: Boolean) {

    // Sick moods are handed off to drawSickFace.
    when (mood) {
        BuddyMood.HAPPY -> {
            // The control point (y = 100) is below the endpoints (y = 92), so these arcs bow
            // downward and eyeArc never raises them.
            eyeArc(calm, this, 81f, 92f, 94f, 100f, 5f)
            eyeArc(calm, this, 106f, 92f, 119f, 100f, 5f)
        }
        BuddyMood.EXCITED -> {
            // These arcs bow upward, so in calm mode they are drawn 8 units higher.
            eyeArc(calm, this, 81f, 98f, 94f, 84f, 5.5f)
            eyeArc(calm, this, 106f, 98f, 119f, 84f, 5.5f)
        }
        BuddyMood.THINKING -> {
            // The eyes are 16×28, which puts their centres at x 87 and 113 and y 92. The pupils
            // orbit those centres.
            pill(79f, 78f, 16f, 28f)
            pill(105f, 78f, 16f, 28f)
            // Pupils wander around inside the wide eyes.
            val px = cos(c * 2f * PI * 3.0).toFloat() * 3.5f + sin(c * 2f * PI * 5.0).toFloat() * 1.2f
            val py = sin(c * 2f * PI * 2.0).toFloat() * 8f
            drawCircle(Ink.copy(alpha = 0.45f), 3f, center = Offset(px + 87f, 92f + py))
            drawCircle(Ink.copy(alpha = 0.45f), 3f, center = Offset(113f + px, 92f + py))
        }
        BuddyMood.TIRED -> {
            // l is the left eye's x. The right eye and the cheeks are placed relative to it.
            val l = 81f
            // A closed arc on the left and an open pill on the right show one eye drooping.
            eyeArc(calm, this, l, 96f, l + 13f, 84f, 5.5f)
            pill(l + 25f, 80f, 13f, 22f)
            val cheek = Color(0xFFFF8A3D).copy(alpha = 0.55f)
            drawOval(cheek, topLeft = Offset(l - 7f, 106.5f), size = Size(12f, 7f))
            drawOval(cheek, topLeft = Offset(l + 33f, 106.5f), size = Size(12f, 7f))
        }
        BuddyMood.NEUTRAL,
        BuddyMood.RECOVERY -> {
            // RECOVERY has a smaller, lower-set eye (height 18, top 87) than NEUTRAL (height 24,
            // top 82).
            val h = if (mood == BuddyMood.RECOVERY) 18f else 24f
            val top = if (mood == BuddyMood.RECOVERY) 87f else 82f
            // There are two blinks per loop, at c = 0.42 and 0.92.
            val lid = max(blink(c, 0.42f), blink(c, 0.92f))
            // At a full blink the eye shrinks to 15% of its height. The top then shifts by half
            // the lost height, so it closes toward its middle: for h = 24, hh = 3.6 and the top
            // moves down 10.2.
            val hh = h * (1f - lid * 0.85f)
            pill(81f, top + (h - hh) / 2f, 13f, hh)
            pill(106f, top + (h - hh) / 2f, 13f, hh)
        }
        BuddyMood.EFFORT -> {
            // Each eye is tilted 14° about its own centre (81 + 6.5, 88 + 7.5); the left turns
            // clockwise and the right counterclockwise.
            rotate(14f, pivot = Offset(87.5f, 95.5f)) {
                pill(81f, 88f, 13f, 15f)
            }
            rotate(-14f, pivot = Offset(112.5f, 95.5f)) {
                pill(106f, 88f, 13f, 15f)
            }
        }
        BuddyMood.PLAYFUL -> {
            // The right eye closes into a wink while the left one widens briefly.
            val close = nodClose(c)
            // A triangular pulse over 0.62 to 0.76, peaking at 0.69. At c = 0.69 it adds 6 units
            // to the height.
            val wide = if (c in 0.62f..0.76f) 1f - abs((c - 0.69f) / 0.07f) else 0f
            val tall = wide.coerceAtLeast(0f) * 6f + 22f
            val bottom = 106f
            // Both eyes are anchored at the bottom (y = 106). The left eye shrinks by at most 35%
            // while the right closes fully.
            val hl = tall * (1f - close * 0.35f)
            pill(81f, bottom - hl, 13f, hl)
            // For example, at c = 0.6 nodClose is about 0.994, so hr ≈ 0.13 and the wink line is
            // drawn instead.
            val hr = ((1f - close) * tall).coerceAtLeast(0f)
            // Under 4 units a pill would be a tiny blob, so a flat wink line replaces it.
            if (hr > 4f) {
                pill(106f, bottom - hr, 13f, hr)
            } else {
                drawLine(Eye, Offset(105f, bottom - 2f), Offset(120f, bottom - 2f), strokeWidth = 5f, cap = StrokeCap.Round)
            }
        }
        BuddyMood.WORRIED -> {
            val l = 81f
            val y0 = 96f
            // Both eyes drift sideways together by ±1.2.
            val offset = wave(c, 1f) * 1.2f
            pill(l + 1f + offset, y0 - 10f, 12f, 18f)
            pill(l + 25f + offset, y0 - 10f, 12f, 18f)
            drawLine(Eye, Offset(l - 2f, y0 - 17f), Offset(l + 13f, y0 - 22f), strokeWidth = 3.5f, cap = StrokeCap.Round)
            drawLine(Eye, Offset(l + 25f, y0 - 22f), Offset(l + 40f, y0 - 17f), strokeWidth = 3.5f, cap = StrokeCap.Round)
            val y = y0 + 18f
            // Two quadratics bowing in opposite directions give a wavy mouth.
            val mp = Path().apply {
                moveTo(l + 10f, y)
                quadraticTo(l + 14.5f, y - 3.5f, l + 19f, y)
                quadraticTo(l + 23.5f, y + 3.5f, l + 28f, y)
            }
            drawPath(mp, Eye, style = Stroke(width = 3f, cap = StrokeCap.Round))

            // The drop restarts twice per loop. It falls 8 units from y = 66 and fades out as it
            // goes.
            val drop = c * 2f % 1f
            val dropY = y0 - 30f + drop * 8f
            val drip = Path().apply {
                moveTo(l + 46f, dropY - 7f)
                quadraticTo(l + 51f, dropY, l + 46f, dropY + 3f)
                quadraticTo(l + 41f, dropY, l + 46f, dropY - 7f)
                close()
            }
            drawPath(drip, Color(0xFF9AD8FF).copy(alpha = (1f - drop) * 0.9f))
        }
        BuddyMood.SLEEP -> {
            val w = 12f; val h = 20f
            val sway = wave(c, 1f) * 1.5f
            pill(sway + 88f, 76f, w, h)
            pill(sway + 111f, 76f, w, h)
            // Bubbles grow from radius 3 to 5 as they climb up and to the right.
            val bubbles = listOf(Triple(150f, 46f, 3f), Triple(158f, 38f, 4f), Triple(166f, 30f, 5f))
            bubbles.forEachIndexed { i, (bx, by, br) ->
                val local = ((c * 1.5f - i * 0.22f) % 1f + 1f) % 1f
                // Alpha fades in over 0.15, holds until 0.7, then fades out over 0.3. For example,
                // local = 0.85 gives 0.5.
                val a = when { local < 0.15f -> local / 0.15f; local < 0.7f -> 1f; else -> (1f - local) / 0.3f }
                    .coerceIn(0f, 1f)
                val rise = local * 3f
                drawCircle(sleep.copy(alpha = a), br, center = Offset(bx + wave(c, 2f, i * 0.3f) * 0.8f, by - rise))
            }
        }
        BuddyMood.NODDING -> {
            // Half a cycle per loop, so the sway moves one way over the loop and jumps back at the
            // seam.
            val sway = wave(c, 0.5f) * 1.2f
            val b = blink(c, 0.55f)
            // The eye height breathes between 8.5 and 11.5, and a blink at 0.55 cuts it to 20%. It
            // is drawn no shorter than 3.
            val h = (wave(c, 1f, 0.25f) * 1.5f + 10f) * (1f - b * 0.8f)
            val bottom = 100f
            for (x in listOf(87f, 110f)) {
                pill(x + sway, bottom - h, 12f, h.coerceAtLeast(3f))
                // A flat lid line across the top of each eye.
                drawLine(Eye, Offset(x + sway - 2f, bottom - h), Offset(x + sway + 14f, bottom - h), strokeWidth = 4f, cap = StrokeCap.Round)
            }
            val bubbles = listOf(Triple(150f, 46f, 3f), Triple(158f, 38f, 4f), Triple(166f, 30f, 5f))
            bubbles.forEachIndexed { i, (bx, by, br) ->
                val local = ((c * 0.8f - i * 0.22f) % 1f + 1f) % 1f
                val a = when { local < 0.2f -> local / 0.2f; local < 0.7f -> 1f; else -> (1f - local) / 0.3f }
                drawCircle(sleep.copy(alpha = a.coerceIn(0f, 1f) * 0.75f), br, center = Offset(bx, by - local * 3f))
            }
        }
        BuddyMood.DROWSY -> {
            val y0 = 106f
            // drowsyOpen ranges from 0.10 to 0.48, so the eyes range from 3 (the floor) up to
            // about 10.6 units tall, anchored at y = 106.
            val eh = (22f * drowsyOpen(c)).coerceAtLeast(3f)
            for (x in listOf(81f, 106f)) {
                pill(x, y0 - eh, 13f, eh)
                drawLine(Eye, Offset(x - 2f, y0 - eh), Offset(x + 15f, y0 - eh), strokeWidth = 4f, cap = StrokeCap.Round)
            }
            // The mouth opens from c = 0.82 to 0.9 and closes by 0.98; both formulas give 1 at
            // 0.9, so the two halves join smoothly. For example, c = 0.86 gives 0.5.
            val eyeAmt = if (c > 0.9f) ((0.98f - c) / 0.08f) else ((c - 0.82f) / 0.08f)
            val mo = eyeAmt.coerceIn(0f, 1f)
            // Tiny openings are skipped rather than drawn as a speck.
            if (mo > 0.05f) {
                drawOval(Ink, topLeft = Offset(100f - 4.5f * mo, 117f - 6f * mo), size = Size(9f * mo, 12f * mo))
            }
        }
        BuddyMood.YAWNING -> {
            // Only the part of the sine above 0.55 counts, rescaled so that a value of 1 means
            // fully open. The −0.1 phase moves the peak from c = 0.25 to 0.35.
            val open = ((wave(c, 1f, -0.1f) - 0.55f) / 0.45f).coerceIn(0f, 1f)
            // The lid lines drop by up to 1.5 units as the mouth opens.
            val lid = open * 1.5f + 95f
            drawLine(Eye, Offset(80f, lid), Offset(95f, lid), strokeWidth = 5f, cap = StrokeCap.Round)
            drawLine(Eye, Offset(105f, lid), Offset(120f, lid), strokeWidth = 5f, cap = StrokeCap.Round)
            val m = open
            if (m > 0.05f) {
                // The mouth grows from its centre, near (100,116), up to 10×14.
                drawOval(Ink, topLeft = Offset(100f - 5f * m, 116f - 7f * m), size = Size(10f * m, 14f * m))
            }
            if (open > 0.05f) {
                // An outline slightly larger than the mouth, 13×17 at full opening.
                drawOval(
                    Eye.copy(alpha = 0.85f),
                    topLeft = Offset(100f - 6.5f * open, 114.5f - 8.5f * open),
                    size = Size(13f * open, 17f * open),
                    style = Stroke(width = 2f),
                )
            }
        }
        BuddyMood.SLEEPY_THINKING -> {
            // The same envelope drives both the yawn mouth and the eye choice, so the eyes switch
            // as the yawn passes 0.35.
            val open = yawnAmt(c)
            if (open > 0.35f) {
                val l = 81f
                // These arcs bow downward, so calm mode leaves them in place.
                eyeArc(calm, this, l, 95f, l + 13f, 99f, 5f)
                eyeArc(calm, this, l + 25f, 95f, l + 38f, 99f, 5f)
            } else {
                val a = blink(c, 0.25f)
                // The lid takes the larger of a blink at 0.25 and the early yawn (up to 0.6 at
                // open = 0.35), so the eyes start drooping before the switch to arcs.
                val lid = max(a, open / 0.35f * 0.6f)
                // At lid = 0 the eyes are 17.16 tall; a full lid gives about 2.6, which the floor
                // raises to 3.
                val h = (17.16f * (1f - lid * 0.85f)).coerceAtLeast(3f)
                for (x in listOf(81f, 106f)) {
                    pill(x, 106f - h, 13f, h)
                    drawLine(Eye, Offset(x - 1f, 106f - h), Offset(x + 14f, 106f - h), strokeWidth = 3.5f, cap = StrokeCap.Round)
                }
            }
            val m = open
            if (open > 0.05f) {
                // The filled mouth reaches 13×19 at full yawn, and the outline drawn next is 2
                // units larger on each axis.
                drawOval(Ink, topLeft = Offset(100f - 6.5f * m, 119f - 10f * m), size = Size(13f * m, 19f * m))
                drawOval(Eye.copy(alpha = 0.85f), topLeft = Offset(100f - 7.5f * open, 118f - 11f * open),
                    size = Size(15f * open, 21f * open), style = Stroke(width = 2f))
            }
        }
        BuddyMood.SICK,
        BuddyMood.SICK_TIRED,
        BuddyMood.SICK_SLEEP -> drawSickFace(mood, c, calm)
    }
}

/**
 * Dessine l'Orbe centré dans la zone, mis à l'échelle sur son plus petit côté.
 */
fun DrawScope.drawBuddyFrame(mood: BuddyMood, clock: Float = .75f, persona: Persona = Persona.FRIEND) {
    // k scales the 140-unit design to the smaller side. The extra space on the longer side is
    // split evenly, which centres the orb.
    val k = size.minDimension / 140f
    // The transform is applied through drawContext directly, so it stays in effect until restore()
    // in the finally block.
    val recorder = drawContext
    val savedSize = recorder.size
    // save() pairs with restore() in the finally block, so an exception during drawing still
    // leaves the canvas transform as it was.
    recorder.canvas.save()
    try {
        recorder.transform.translate(
            (recorder.size.width - 140f * k) / 2f - 30f * k,
            (recorder.size.height - 140f * k) / 2f - 30f * k
        )
        recorder.transform.scale(k, k, Offset.Zero)
        // flow and poke keep their defaults, so the gradients do not scroll and no poke is drawn.
        // The default clock of 0.75 fixes one pose.
        drawBuddy(mood, clock, k, persona = persona)
    } finally {
        recorder.canvas.restore()
        // The saved size is written back along with the canvas restore, so the caller's DrawScope
        // size reads the same after the call.
        recorder.size = savedSize
    }
}

/** Raccourci : un Orbe posé à [left],[top] (haut-gauche) de côté [sizePx]. */
fun DrawScope.drawBuddyAt(
    mood: BuddyMood,
    left: Float,
    top: Float,
    sizePx: Float,
    ring: Boolean = false,
    clock: Float = .75f,
    persona: Persona = Persona.FRIEND,
    accessory: Boolean = ring
) {
    // [left] and [top] are the pixel position where design point (30,30) lands, which is the orb's
    // top-left.
    val k = sizePx / 140f
    val recorder = drawContext
    val savedSize = recorder.size
    recorder.canvas.save()
    try {
        // Unlike drawBuddyFrame there is no centring; the orb is placed exactly at left, top.
        recorder.transform.translate(left - 30f * k, top - 30f * k)
        recorder.transform.scale(k, k, Offset.Zero)
        // ring defaults to false here, and accessories follow it, so by default the orb is drawn
        // bare. Pass ring or accessory to add them.
        drawBuddy(mood, clock, k, persona = persona, ring = ring, accessory = accessory)
    } finally {
        recorder.canvas.restore()
        recorder.size = savedSize
    }
}

/**
 * Visage malade : des yeux selon l'humeur, puis un thermomètre incliné
 * commun à toutes les nuances.
 */
private fun DrawScope.drawSickFace(mood: BuddyMood, c: Float, calm: Boolean) {
    // Deux humeurs ont leurs propres yeux ; les autres : yeux fermés et bande bleue sur le front.
    when (mood.ordinal) {
        // The branch is chosen by the enum's position in BuddyMood; reordering BuddyMood changes
        // which mood gets these eyes. Here the eyes are almost closed: the opening breathes
        // between 0.13 and 0.37 of 22 units.
        15 -> {
            // For example, at c = 0.25 the wave is 1, so open = 0.37 and h ≈ 8.1.
            val open = wave(c, 1f) * .12f + .25f
            val h = (22f * open).coerceAtLeast(3f)
            val bottom = 105f
            for (cx in listOf(81f, 106f)) {
                pill(cx, bottom - h, 13f, h)
                drawLine(Eye, Offset(cx - 2f, bottom - h), Offset(15f + cx, bottom - h),
                    4f, cap = StrokeCap.Round)
            }
        }
        // This branch is also chosen by the enum's position. The eyes are half-height (13), and a
        // blink at c = 0.7 shrinks them to about 2.6, which the floor raises to 3.
        14 -> {
            val b = blink(c, .7f)
            val h = ((1f - .8f * b) * 13f).coerceAtLeast(3f)
            val bottom = 104f
            for (cx in listOf(81f, 106f)) {
                pill(cx, bottom - h, 13f, h)
                drawLine(Eye, Offset(cx - 1f, bottom - h), Offset(cx + 14f, bottom - h),
                    3.5f, cap = StrokeCap.Round)
            }
            // sourcils inclinés
            drawLine(Eye, Offset(79f, 82f), Offset(93f, 77f), 3.5f, cap = StrokeCap.Round)
            drawLine(Eye, Offset(107f, 77f), Offset(121f, 82f), 3.5f, cap = StrokeCap.Round)
            // goutte qui glisse et s'efface en boucle
            val drop = 1.5f * c % 1f
            val dropY = 8f * drop + 68f
            val drip = Path()
            drip.moveTo(126f, dropY - 7f)
            drip.quadraticTo(131f, dropY, 126f, dropY + 3f)
            drip.quadraticTo(121f, dropY, 126f, dropY - 7f)
            drip.close()
            drawPath(drip, Color(0xFF9AD8FF).copy(alpha = (1f - drop) * .9f))
        }
        else -> {
            // These arcs bow downward (control at y = 100), which reads as closed eyes. They
            // bypass eyeArc, so calm mode does not change them.
            arcEye(81f, 92f, 94f, 100f, 5f)
            arcEye(106f, 92f, 119f, 100f, 5f)
            // The forehead band and its two details bob together by ±0.6.
            val bob = wave(c) * .6f
            drawRoundRect(Color(0xFF9AD8FF), Offset(80f, 60f + bob), Size(40f, 13f), CornerRadius(6.5f, 6.5f))
            drawRoundRect(Color(0xFFD7F0FF), Offset(84f, 62f + bob), Size(18f, 4f), CornerRadius(2f, 2f))
            drawRoundRect(Color(0xFF5FB3E6), Offset(117f, 63.5f + bob), Size(7f, 6f), CornerRadius(2f, 2f))
        }
    }
    // Thermomètre : tige claire cerclée, trait et bulbe rouges.
    rotate(-18f, Offset(103f, 117f)) {
        // Rotated −18° about the bulb's centre, the stem tilts upward to the right from the mouth.
        // It is drawn for every sick mood, after the eyes.
        drawRoundRect(Color(0xFFF2F4F7), Offset(103f, 114.5f), Size(26f, 5f), CornerRadius(2.5f, 2.5f))
        drawRoundRect(Color(0xFF2A2B38).copy(alpha = .35f), Offset(103f, 114.5f), Size(26f, 5f),
            CornerRadius(2.5f, 2.5f), style = Stroke(1f))
        drawLine(Color(0xFFFF4D5E), Offset(105f, 117f), Offset(116f, 117f), 2f, cap = StrokeCap.Round)
        drawCircle(Color(0xFFFF4D5E), 3.6f, Offset(103.5f, 117f))
    }
}
