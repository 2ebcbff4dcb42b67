package com.braretix.coachsante.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setContentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.animation.core.rememberInfiniteTransition
import com.braretix.coachsante.ai.Persona
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import kotlin.Pair
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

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
    // Keyed on the id, so a poke with the same id does not replay. Because pokeT starts at 1,
    // nothing is drawn until the first poke.
    LaunchedEffect(poke?.id) {
        if (poke != null) {
            pokeT.snapTo(0f)
            pokeT.animateTo(1f, tween(1100, easing = LinearEasing))
        }
    }
    val reduce = LocalReduceMotion.current || !animate
    val t = rememberInfiniteTransition(label = "compagnon")
    // c : horloge (0→1) sur 4 s qui pilote l'animation du dessin.
    // flow : second cycle, indépendant et plus lent (8 s), qui fait couler les dégradés.
    val clock by t.animateFloat(0f, 1f, infiniteRepeatable(tween(4000, easing = LinearEasing)), label = "horloge")
    val flowClock by t.animateFloat(0f, 1f, infiniteRepeatable(tween(8000, easing = LinearEasing)), label = "flux")
    // Reduced motion freezes both clocks on one fixed frame.
    val c = if (reduce) 0.15f else clock
    val flow = if (reduce) 0f else flowClock
    Canvas(
        modifier = modifier.size(size).semantics {
            setContentDescription("Halyn, ${mood.label.lowercase()}")
        },
    ) {
        // Toute la géométrie en espace 140×140. On pose une transform
        // translation*échelle sur le dessin.
        val k = this.size.minDimension / 140f          // échelle canvas → design
        withTransform({
            // The translation is in canvas pixels, so it is scaled by k. It must come before the
            // scale so that design point (30,30) lands on the canvas origin.
            translate(k * -30f, -30f * k)              // (30,30) du design → origine
            scale(k, k, pivot = Offset.Zero)
        }) {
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
    c < 0.15f -> 0f
    // u²(3−2u) is a smoothstep that eases 0→1 over 0.15–0.62.
    c < 0.62f -> { val u = (c - 0.15f) / 0.47f; u * u * (3f - 2f * u) }
    // Snaps back linearly from 1 to 0 between 0.62 and 0.66.
    c < 0.66f -> 1f - (c - 0.62f) / 0.04f
    else -> 0f
}
private fun drowsyOpen(c: Float): Float = when { // ouverture des paupières
    c < 0.30f -> 0.48f
    // Eases from 0.48 down to 0.10, since 0.38 is subtracted.
    c < 0.70f -> { val u = (c - 0.30f) / 0.40f; 0.48f - u * u * (3f - 2f * u) * 0.38f }
    // Reopens linearly from 0.10 to 0.48, so 0.78 joins the next branch without a jump.
    c < 0.78f -> 0.10f + (c - 0.70f) / 0.08f * 0.38f
    else -> 0.48f
}
private fun yawnAmt(c: Float): Float = when {
    c < 0.55f -> 0f
    c < 0.68f -> { val u = (c - 0.55f) / 0.13f; u * u * (3f - 2f * u) }
    c < 0.82f -> 1f
    // u runs from 1 to 0, so the smoothstep eases back down.
    c < 0.95f -> { val u = 1f - (c - 0.82f) / 0.13f; u * u * (3f - 2f * u) }
    else -> 0f
}

/** Triangle d'un clignement : monte et descend sur ±0,025 autour de l'instant `at`. */
private fun blink(c: Float, at: Float): Float {
    val d = abs(c - at)
    // 0.025 of the 4 s cycle is 100 ms on each side.
    return if (d < 0.025f) 1f - d / 0.025f else 0f
}

// --- Écoulements : on décale les dégradés le long de l'axe Y ; comme ils
// --- sont en miroir, la teinte "coule" sur le second cycle.

private val SICK_MOODS = setOf(BuddyMood.SICK, BuddyMood.SICK_TIRED, BuddyMood.SICK_SLEEP)
val LocalBuddyPersona: ProvidableCompositionLocal<Persona> = compositionLocalOf { Persona.FRIEND }
private fun flowsUp(mood: BuddyMood) = !(mood in SICK_MOODS || mood == BuddyMood.SLEEP ||
    mood == BuddyMood.TIRED || mood == BuddyMood.RECOVERY || mood == BuddyMood.DROWSY ||
    mood == BuddyMood.NODDING || mood == BuddyMood.YAWNING || mood == BuddyMood.SLEEPY_THINKING)
private fun flowSpeed(mood: BuddyMood) = when (mood) {
    BuddyMood.EXCITED, BuddyMood.PLAYFUL, BuddyMood.EFFORT -> 2f
    else -> 1f
}

/** Dégradé vertical dont les stops défilent en miroir, vers le haut ou le bas
 *  selon l'humeur : la teinte coule en boucle sans couture. */
private fun flowing(
    mood: BuddyMood, flow: Float, top: Float, bottom: Float, vararg stops: Pair<Float, Color>,
): Brush {
    val span = bottom - top
    val dir = if (flowsUp(mood)) -1f else 1f
    // Mirror tiling repeats every 2·span, so a shift in [0, 2·span) loops without a seam. With
    // span 100, speed 1 and upward flow, flow 0.25 gives −50 and flow 1 wraps back to 0.
    val shift = flow * flowSpeed(mood) % 1f * dir * span * 2f
    return Brush.verticalGradient(*stops, startY = top + shift, endY = bottom + shift,
        tileMode = TileMode.Mirror)
}


/** Rebond : 3 petits sauts sur les 5/8 du cycle, puis 0. */
private fun hop(c: Float): Float =
    if (c < 0.625f) abs(sin(c / 0.625f * 3f * PI).toFloat()) else 0f
