/*
 * Paints a mountain range and a city seen through a window into a caller's DrawScope, and animates
 * rain drops on glass in a Compose Canvas. Shapes are stored as fractions of the area and scaled
 * on each call. The building and drop lists are built once from seeded Random generators, so every
 * run shows the same layout. drawEverest and drawCity paint back to front, so each later draw
 * covers the earlier ones; their colours depend on the light flag and on the hills and glow of the
 * Atmosphere values passed in. WindowRain turns two looping animation clocks, or a fixed value,
 * into drop positions.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.braretix.coachsante.ui.theme.Design
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

// Paysages dessinés en silhouettes superposées du fond vers l'avant.
//  - Everest : deux chaînes (arrière et avant) + neige sur les sommets.
//  - Ville : façades lointaines, immeubles proches aux fenêtres allumées,
//    halos de réverbères et cadre de fenêtre.
// WindowRain : gouttes sur la vitre.

private val farCity = run { // façades au loin
    // Seed 5 makes the skyline identical on every launch; buildings are laid left to right in area
    // fractions, starting just off the left edge.
    val r = Random(5); val out = mutableListOf<Building>(); var x = -0.02f
    // Widths run 0.05 to 0.12 and heights 0.14 to 0.32, with a 0.004 gap; the loop stops once x
    // passes 1.02, so the row overruns the right edge rather than leaving a hole. The trailing
    // nextInt becomes the building's own window seed.
    while (x < 1.02f) { val w = 0.05f + r.nextFloat() * 0.07f; out += Building(x, w, 0.14f + r.nextFloat() * 0.18f, r.nextInt()); x += w + 0.004f }
    out
}
private val nearCity = run { // immeubles du plan d'en face, fenêtres allumées
    val r = Random(9); val out = mutableListOf<Building>(); var x = -0.03f
    // Wider (0.08 to 0.18) and taller (0.22 to 0.48) than the far row, with its own seed 9 so the
    // two rows don't line up.
    while (x < 1.03f) { val w = 0.08f + r.nextFloat() * 0.10f; out += Building(x, w, 0.22f + r.nextFloat() * 0.26f, r.nextInt()); x += w + 0.006f }
    out
}
/**
 * Ninety still beads with speed 0; y stays below 0.9, so after WindowRain's 0.88 scale none lies
 * lower than 0.79 of the height.
 */
private val beads = run { val r = Random(17); List(90) { Bead(r.nextFloat(), r.nextFloat() * 0.9f, 0.6f + r.nextFloat() * 1.6f, 0f) } }
/**
 * Fourteen sliding drops with larger radii (1.4 to 2.6) and speeds of 0.5 to 1.4, which WindowRain
 * rounds to whole laps.
 */
private val runners = run { val r = Random(29); List(14) { Bead(r.nextFloat(), r.nextFloat(), 1.4f + r.nextFloat() * 1.2f, 0.5f + r.nextFloat() * 0.9f) } }

/**
 * Per-channel linear blend including alpha: t = 0 gives a, t = 1 gives b, and t = 0.5 gives the
 * midpoint of each channel.
 */
private fun lerpC(a: Color, b: Color, t: Float) = Color(a.red + (b.red - a.red) * t, a.green + (b.green - a.green) * t, a.blue + (b.blue - a.blue) * t, a.alpha + (b.alpha - a.alpha) * t)

private fun DrawScope.poly(area: Size, pts: List<Pair<Float, Float>>): Path {
    // (0.5, 0.25) on a 400×800 area becomes (200, 200); the first point opens the outline and
    // close joins the last back to it, so an empty list gives an empty path.
    val p = Path(); pts.forEachIndexed { i, (fx, fy) -> val x = fx * area.width; val y = fy * area.height; if (i == 0) p.moveTo(x, y) else p.lineTo(x, y) }
    p.close(); return p
}

// ─── EVEREST ───
fun drawEverest(scope: DrawScope, area: Size, time: Atmosphere, base: Atmosphere, light: Boolean) {
    val h = area.height
    // Coordonnée partagée par plusieurs points des silhouettes.
    val horizon = 0.35f
    // Chaîne arrière.
    val back = if (light) Color(0xFFD9D6E8) else lerpC(time.hills[0], Color(0xFF5A6080), 0.35f)
    // The back ridge is closed down to a flat base at 0.66 and drawn translucent, so the sky still
    // shows through it.
    val range1 = listOf(0f to 0.66f, 0f to 0.56f, 0.07f to 0.50f, 0.13f to 0.55f, 0.19f to 0.48f, 0.27f to 0.54f, horizon to 0.50f, 0.44f to 0.56f, 0.70f to 0.52f, 0.80f to 0.47f, 0.88f to 0.53f, 0.95f to 0.49f, 1f to 0.53f, 1f to 0.66f)
    scope.drawPath(scope.poly(area, range1), back.copy(alpha = if (light) 0.80f else 0.55f))
    // Chaîne avant : mélange des collines de l'heure et de l'ambiance de base + relief ombré.
    val front = if (light) lerpC(Color(0xFFBFBBD6), base.hills[0], 0.25f) else lerpC(time.hills[0], base.hills[0], 0.5f)
    // The front ridge is closed at the bottom corners (y = 1), so it covers the lower part of the
    // back range; its summit is (0.58, 0.22).
    val range2 = listOf(0f to 1f, 0f to 0.63f, 0.12f to 0.53f, 0.22f to 0.46f, 0.30f to 0.41f, 0.36f to 0.47f, 0.40f to 0.50f, 0.48f to 0.37f, 0.54f to 0.28f, 0.58f to 0.22f, 0.64f to 0.30f, 0.70f to horizon, 0.78f to 0.32f, 0.86f to 0.41f, 0.94f to 0.48f, 1f to 0.53f, 1f to 1f)
    // Between 0.22h and 0.85h the colour goes from slightly whitened to darkened (35% towards
    // black in dark mode), giving shaded relief.
    scope.drawPath(scope.poly(area, range2), Brush.verticalGradient(listOf(lerpC(front, Color.White, if (light) 0.15f else 0.05f), front, lerpC(front, Color.Black, if (light) 0.05f else 0.35f)), startY = h * 0.22f, endY = h * 0.85f))
    // Neige sur les sommets.
    val peak = listOf(0.47f to 0.39f, 0.54f to 0.28f, 0.58f to 0.22f, 0.64f to 0.30f, 0.70f to horizon, 0.78f to 0.32f, 0.86f to 0.41f, 0.83f to 0.44f, 0.78f to 0.39f, 0.74f to 0.43f, 0.69f to 0.41f, 0.65f to 0.46f, 0.61f to 0.40f, 0.58f to 0.47f, 0.55f to 0.42f, 0.51f to 0.46f)
    // Both snow caps reuse ridge points from range2 along their upper edge and return along a
    // jagged lower edge, so the snow sits exactly on the ridge.
    val lowpeak = listOf(0.20f to 0.48f, 0.30f to 0.41f, 0.36f to 0.47f, 0.33f to 0.49f, 0.30f to 0.46f, 0.26f to 0.50f, 0.23f to 0.49f)
    val snow = if (light) Color(0xFFFFFFFF) else lerpC(Color(0xFFF2F4FF), time.glow, 0.3f)
    // In dark mode the snow is dimmed to 0.55 alpha at NUIT; light mode ignores the atmosphere.
    val snowAlpha = if (light) 0.95f else if (time == Atmosphere.NUIT) 0.55f else 0.90f
    scope.drawPath(scope.poly(area, peak), snow.copy(alpha = snowAlpha))
    scope.drawPath(scope.poly(area, lowpeak), snow.copy(alpha = snowAlpha * 0.9f))
    // The dark wedge from the summit down to y 0.62 shades one face of the main peak, and because
    // it is drawn after the snow it darkens that snow too.
    scope.drawPath(scope.poly(area, listOf(0.58f to 0.22f, 0.64f to 0.30f, 0.70f to horizon, 0.67f to 0.62f, 0.57f to 0.62f, 0.60f to 0.40f)), (if (light) Color(0xFF6A6E92) else Color(0xFF05060E)).copy(alpha = if (light) 0.16f else 0.30f))
    // Halo ovale près du sommet principal.
    val glowCenter = Offset(area.width * 0.68f, 0.215f * h)
    // The oval spans 0.57w to 0.84w and is 0.036h tall, centred at glowCenter's height; its
    // gradient is transparent at both ends.
    scope.drawOval(Brush.horizontalGradient(listOf(snow.copy(alpha = 0f), snow.copy(alpha = if (light) 0.55f else 0.28f), snow.copy(alpha = 0f)), startX = area.width * 0.57f, endX = area.width * 0.84f), topLeft = Offset(area.width * 0.57f, glowCenter.y - 0.018f * h), size = Size(area.width * 0.27f, 0.036f * h))
}

// ─── VILLE / GRATTE-CIEL (nuit et jour) ───
fun drawCity(scope: DrawScope, area: Size, time: Atmosphere, base: Atmosphere, bottom: Color, light: Boolean) {
    val w = area.width; val h = area.height
    // Vue de ville à travers une fenêtre : immeubles, halos de réverbères, cadre.
    val road = 0.86f
    val night = time == Atmosphere.NUIT
    val facadeWall = if (light) Color(0xFFD3D4E4) else lerpC(time.hills[0], Color(0xFF3A3F58), 0.4f)
    farCity.forEach { b -> // façades au loin
        val top = (road - b.h) * h
        // Far façades stand on the road line: top is (0.86 − b.h)·h and height b.h·h, so every
        // bottom lands at 0.86h.
        scope.drawRect(facadeWall.copy(alpha = if (light) 0.85f else 0.7f), Offset(b.x * w, top), Size(b.w * w, b.h * h))
    }
    val building = if (light) Color(0xFFBFC0D4) else lerpC(time.hills[1], Color(0xFF151827), 0.55f)
    val windowLit = Color(0xFFFFD58A)
    nearCity.forEach { b ->
        val top = (road + 0.06f - b.h) * h
        // Part des fenêtres allumées selon l'heure.
        val windows = if (night) 0.50f else if (time == Atmosphere.BRAISE || time == Atmosphere.AUBE) 0.35f else if (time == Atmosphere.JOUR) 0.22f else 0.06f
        scope.drawRect(Brush.verticalGradient(listOf(building, lerpC(building, bottom, 0.5f)), startY = top, endY = h), Offset(b.x * w, top), Size(b.w * w, h - top))
        // A fresh Random from the building's seed lights the same windows on every frame. For b.w
        // = 0.10, 0.10/0.022 = 4.5 gives 4 columns, and b.h = 0.30 gives 6 rows; each count is at
        // least 2.
        val r = Random(b.seed); val cols = (b.w * w / (0.022f * w)).toInt().coerceAtLeast(2); val rows = (b.h * h / (h * 0.045f)).toInt().coerceAtLeast(2)
        for (ci in 0 until cols) for (ri in 0 until rows) {
            // One draw per cell, column by column, decides the lighting; with windows = 0.22,
            // about one cell in five is lit. Changing the loop order reshuffles which windows
            // glow.
            if (r.nextFloat() > windows) continue
            val x = b.x * w + (ci + 0.3f) * (b.w * w / cols); val y = top + (ri + 0.35f) * (h * 0.045f)
            scope.drawRect(windowLit.copy(alpha = if (light) 0.55f else 0.75f), Offset(x, y), Size(b.w * w / cols * 0.42f, h * 0.018f))
        }
    }
    // Halos de réverbères le long de la route.
    listOf(0.12f, 0.31f, 0.55f, 0.73f, 0.92f).forEachIndexed { i, x ->
        val c = Offset(x * w, ((i % 2) * 0.02f + 0.8f) * h)
        // Even-index lamps sit at 0.80h with a warm tint and odd ones at 0.82h with a pinker tint.
        val tint = if (i % 2 == 0) Color(0xFFFFC27A) else Color(0xFFFF8A80)
        scope.drawCircle(Brush.radialGradient(listOf(tint.copy(alpha = if (light) 0.25f else 0.45f), Color.Transparent), center = c, radius = w * 0.06f), radius = w * 0.06f, center = c)
    }
    // Fondu vers la couleur du bas.
    scope.drawRect(Brush.verticalGradient(0.8f to Color.Transparent, 1f to bottom, startY = 0f, endY = h), topLeft = Offset.Zero, size = area)
    // Voile léger sur toute la scène.
    scope.drawRect(Color(if (light) 0xFFE8ECF6 else 0xFF9AA6C8).copy(alpha = if (light) 0.18f else 0.08f), topLeft = Offset.Zero, size = area)
    // Cadre de fenêtre : montants latéraux, meneau central et traverse.
    val frame = (if (light) Color.White else Color(0xFF101119)).copy(alpha = if (light) 0.92f else 0.95f)
    val glazing = Color(if (light) 0xFFB9BCD0 else 0xFF2A2C3A)
    val side = w * 0.03f; val mulX = w * 0.016f; val transomY = h * 0.47f
    // The frame is drawn after the fade and the veil, so it stays sharp on top of the scene; the
    // transom is as thick as the mullion, both derived from the width.
    listOf(Offset(0f, 0f) to Size(side, h * 0.92f), Offset(w - side, 0f) to Size(side, h * 0.92f), Offset(w / 2f - mulX / 2f, 0f) to Size(mulX, h * 0.92f), Offset(0f, transomY) to Size(w, mulX)).forEach { (pos, sz) ->
        scope.drawRect(frame, pos, sz)
        scope.drawRect(glazing.copy(alpha = 0.6f), Offset(pos.x + sz.width - 1.5f, pos.y), Size(1.5f, sz.height)) // ombre portée sur la vitre
    }
    // Allège en fondu au bas du cadre.
    scope.drawRect(Brush.verticalGradient(listOf(frame, frame.copy(alpha = 0f)), startY = h * 0.86f, endY = h * 0.98f), Offset(0f, h * 0.86f), Size(w, h * 0.12f))
}

// Gouttes sur la vitre : perles fixes et gouttes qui glissent.
@Composable
fun WindowRain(modifier: Modifier, at: Float? = null) {
    val reduce = LocalReduceMotion.current
    // A non-null at freezes the scene at that phase; with reduce motion the phase is fixed at 0.4
    // and nothing animates.
    val t: Float = at ?: if (reduce) 0.4f else {
        val phase by rememberInfiniteTransition(label = "vitre").animateFloat(0f, 1f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "gouttes")
        phase
    }
    // 0..1 sur 30 cycles : chaque goutte y fait un nombre entier de tours, la chute boucle sans saut.
    val fall = if (at != null || reduce) t / 30f else {
        // This clock is thirty times slower (270 s), so fall spans the whole 30-cycle window; when
        // frozen, fall is t/30.
        val lap by rememberInfiniteTransition(label = "chute").animateFloat(0f, 1f, infiniteRepeatable(tween(9000 * 30, easing = LinearEasing)), label = "tours")
        lap
    }
    val light = Design.light
    Canvas(modifier.clipToBounds()) {
        // s scales sizes against a 420-pixel-wide reference, so an 840-pixel canvas doubles every
        // radius and stroke.
        val w = size.width; val h = size.height; val s = w / 420f
        val m = Color(if (light) 0xFF7C88A8 else 0xFFDCE4FF)
        beads.forEach { b ->
            val x = b.x * w; val y = b.y * h * 0.88f
            drawCircle(m.copy(alpha = if (light) 0.30f else 0.22f), b.r * 2.2f * s, Offset(x, y))
            // The white highlight is shifted up-left of the halo, so each bead looks lit from the
            // upper left.
            drawCircle(Color.White.copy(alpha = if (light) 0.55f else 0.35f), b.r * 0.7f * s, Offset(x - b.r * 0.6f * s, y - b.r * 0.6f * s))
        }
        // Gouttes plus grosses qui dévalent en zigzag, traînée plus marquée.
        runners.forEach { b ->
            val laps = (b.speed * 30f).roundToInt()
            // With speed 0.9, laps is 27: over the 270 s cycle the drop crosses the glass 27
            // times, once every 10 s, and ends where it started. The modulo sends it back to the
            // top.
            val y = ((b.y + laps * fall) % 1f) * h * 0.88f
            // The sway is ±2 pixels with one period per 9 s phase; adding b.x·10 to the angle
            // keeps drops out of step.
            val x = b.x * w + sin(t * 2f * PI.toFloat() + b.x * 10f) * 2f
            // The trail reaches 0.10h above the drop and is clamped at 0, so it is shortened just
            // after a drop wraps to the top.
            drawLine(m.copy(alpha = if (light) 0.28f else 0.20f), Offset(x, (y - 0.10f * h).coerceAtLeast(0f)), Offset(x, y), strokeWidth = b.r * 1.6f * s, cap = StrokeCap.Round)
            drawCircle(m.copy(alpha = if (light) 0.45f else 0.38f), b.r * 2.6f * s, Offset(x, y))
            drawCircle(Color.White.copy(alpha = if (light) 0.60f else 0.45f), b.r * 0.9f * s, Offset(x - b.r * 1f * s, y - b.r * 1f * s))
        }
    }
}
