package com.braretix.coachsante.ui.share

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.roundToInt

// Magnétisme du studio. Les positions sont des fractions de la story (0..1) ; la carte de fond
// est zoomée de gScale autour du centre et décalée de gPan (en fractions).

/** Distance sous laquelle une position est aimantée, en fraction de la story. */
private const val SNAP = 0.012f

internal fun cardCenterX(gScale: Float, gPan: Offset): Float = 0.5f + gPan.x
internal fun cardCenterY(gScale: Float, gPan: Offset): Float = 0.5f + gPan.y

/** Abscisse d'un repère de la carte placé à [f] de sa largeur. */
internal fun cardEdgeX(f: Float, gScale: Float, gPan: Offset): Float = 0.5f + (f - 0.5f) * gScale + gPan.x
internal fun cardEdgeY(f: Float, gScale: Float, gPan: Offset): Float = 0.5f + (f - 0.5f) * gScale + gPan.y

/**
 * Aimante le centre [v] d'un élément de demi-taille [half] : au centre de la carte, aux centres
 * des autres éléments, ou un de ses bords sur une marge. Rend la position et les guides touchés.
 */
internal fun snapAxis(
    v: Float, half: Float, center: Float, others: List<Float>, edges: List<Float>,
): Pair<Float, List<Float>> {
    // (distance, new centre, guide line)
    val hits = buildList {
        add(Triple(abs(v - center), center, center))
        others.forEach { add(Triple(abs(v - it), it, it)) }
        edges.forEach { e ->
            add(Triple(abs(v - half - e), e + half, e))
            add(Triple(abs(v + half - e), e - half, e))
        }
    }.filter { it.first < SNAP }
    val best = hits.minByOrNull { it.first } ?: return v to emptyList()
    return best.second to hits.filter { abs(it.second - best.second) < 1e-4f }.map { it.third }.distinct()
}

/** Aimante l'échelle sur la taille d'origine [base] (à 5 % près) ; vrai quand elle y est. */
internal fun snapScale(s: Float, base: Float): Pair<Float, Boolean> =
    if (abs(s - base) < base * 0.05f) base to true else s to false

/** Aimante la rotation sur le quart de tour le plus proche (à 4° près) ; rend l'angle et ce quart en degrés. */
internal fun snapRotation(r: Float): Pair<Float, Int?> {
    val q = (r / 90f).roundToInt()
    return if (abs(r - q * 90f) < 4f) q * 90f to Math.floorMod(q * 90, 360) else r to null
}
