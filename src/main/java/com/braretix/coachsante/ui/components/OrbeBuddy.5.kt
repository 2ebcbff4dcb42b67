package com.braretix.coachsante.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform

import com.braretix.coachsante.ai.Persona

private val SICK_MOODS = setOf(BuddyMood.SICK, BuddyMood.SICK_TIRED, BuddyMood.SICK_SLEEP)

private val SLEEPY = setOf(
    BuddyMood.SLEEP,
    BuddyMood.TIRED,
    BuddyMood.DROWSY,
    BuddyMood.NODDING,
    BuddyMood.YAWNING,
    BuddyMood.SLEEPY_THINKING,
)

/**
 * Each pair of segments crosses, forming one X per cheek, centred at (73,110.5) and (122,110.5).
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
    when (persona) {
        // ── FRIEND : petit cœur + joues roses ──
        Persona.FRIEND -> {
            // abs keeps beat at or above 1, so the heart only grows from its base size s and never
            // shrinks below it.
            val beat = 1f + 0.12f * kotlin.math.abs(wave(c, 2f))
            val hx = if (compact) 128f else 146f
            val hy = if (compact) 70f else 52f
            val s = (if (compact) 4.8f else 5.5f) * beat
            // Both cubics start at the bottom tip (hx, hy + 1.3s) and mirror each other about hx,
            // meeting at the top notch (hx, hy - 0.5s). With s = 5.5 in full format, the tip sits
            // at y 59.15 and the notch at y 49.25.
            val heart = Path().apply {
                moveTo(hx, hy + 1.3f * s)
                cubicTo(hx - 2.2f * s, hy - 0.2f * s, hx - 0.9f * s, hy - 1.9f * s, hx, hy - 0.5f * s)
                cubicTo(hx + 0.9f * s, hy - 1.9f * s, hx + 2.2f * s, hy - 0.2f * s, hx, hy + 1.3f * s)
                close()
            }
            drawPath(heart, color = Color(0xFFFF7AA8))
            // Cheeks are hidden only for PLAYFUL and SLEEP; every other mood shows them.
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
            // Compact uses a smaller ring, placed lower. h scales with width: 36 gives 9.72.
            val (ox, oy, ow) = if (compact) Triple(82f, 62f, 36f) else Triple(76f, 24f, 48f)
            val h = 0.27f * ow
            drawOval(
                pal.base[1].copy(alpha = 0.25f),
                Offset(ox, oy + breathe), Size(ow, h),
                style = Stroke(7f),
            )
            // The inner ring is inset 2 horizontally and 1 vertically, with a flatter 0.23 ratio.
            drawOval(
                pal.base[0], Offset(ox + 2f, oy + 1f + breathe), Size(ow - 4f, 0.23f * ow),
                style = Stroke(3.5f),
            )
        }

        // ── ANALYST : petites lunettes — invisibles quand l'orbe dort ──
        Persona.ANALYST -> if (mood != BuddyMood.SLEEP && mood != BuddyMood.SICK_SLEEP) {
            val g = if (getBuddyOnLight()) Color(0xFF2A2B38) else Color(0xFFE6F7FF).copy(alpha = 0.9f)
            drawRoundRect(g, Offset(73f, 77f), Size(25f, 27f), CornerRadius(8f, 8f), style = Stroke(3f))
            drawRoundRect(g, Offset(102f, 77f), Size(25f, 27f), CornerRadius(8f, 8f), style = Stroke(3f))
            // The bridge joins the inner edges of the two lenses, at x 98 and 102.
            drawLine(g, Offset(98f, 86f), Offset(102f, 86f), strokeWidth = 3f, cap = StrokeCap.Round)
        }

        // ── COACH : chevrons de motivation ──
        Persona.COACH -> if (mood !in SICK_MOODS &&
            mood != BuddyMood.SLEEP && mood != BuddyMood.WORRIED && mood !in SLEEPY
        ) {
            drawLine(getEye(), Offset(78f, 72f), Offset(95f, 78f), strokeWidth = 4f, cap = StrokeCap.Round)
            drawLine(getEye(), Offset(105f, 78f), Offset(122f, 72f), strokeWidth = 4f, cap = StrokeCap.Round)
        }

        // ── TEASE : sourcil malicieux + étincelle ──
        Persona.TEASE -> {
            // Pas de sourcil quand l'orbe est inquiet, endormi ou malade.
            if (mood != BuddyMood.WORRIED && mood !in SLEEPY && mood !in SICK_MOODS) {
                drawPath(BuddyShapes.teaseBrow, getEye(), style = Stroke(4f, cap = StrokeCap.Round))
                drawLine(getEye(), Offset(105f, 76f), Offset(122f, 76f), strokeWidth = 4f, cap = StrokeCap.Round)
            }
            val beat = 1f + 0.12f * kotlin.math.abs(wave(c, 2f))
            headItem(compact, 143f, 49f, 129f, 68f, 0.75f) {
                it.drawPath(star4(143f, 49f, 12f * beat, 3f * beat), Color(0xFFFF6FA8))
            }
        }

        // ── ZEN : petite feuille + vagues ──
        Persona.ZEN -> {
            headItem(compact, 100f, 34f, 100f, 64f, 0.62f) {
                val ang = -28f + 4f * wave(c, 1f)
                // The pivot (100,34) is the centre of the 16×30 oval, so the leaf sways in place.
                // This rotation runs inside the headItem transform.
                it.rotate(ang, Offset(100f, 34f)) {
                    it.drawOval(Color(0xFF5CC2B4), Offset(92f, 19f), Size(16f, 30f))
                    val vein = if (getBuddyOnLight()) Color(0xFFE9FFF7) else Color(0xFF0E3B35)
                    // The vein spans y 21 to 47, inside the oval's 19 to 49.
                    it.drawLine(vein, Offset(100f, 21f), Offset(100f, 47f), strokeWidth = 1.6f, cap = StrokeCap.Round)
                }
            }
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
            headItem(compact, 100f, 50f, 100f, 66f, 0.62f) {
                it.drawPath(BuddyShapes.cheerBand, Color.White, style = Stroke(11f, cap = StrokeCap.Round))
                // Dashes of 1 on and 9 off with round caps show as dots every 10 units on the
                // wider white band drawn beneath.
                it.drawPath(BuddyShapes.cheerBand, Color(0xFF3D6BFF), style = Stroke(3.2f, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 9f), 0f)))
                it.drawPath(BuddyShapes.cheerTrim, Color(0xFFFFE14A), style = Stroke(2.6f, cap = StrokeCap.Round))
            }
            val sp = 1f + 0.15f * kotlin.math.abs(wave(c, 2f))
            // It differs from sp only by the 0.25 argument.
            val sp2 = 1f + 0.15f * kotlin.math.abs(wave(c, 2f, 0.25f))
            headItem(compact, 152.2f, 40.2f, 130f, 62f, 0.65f) {
                it.drawPath(star4(152.2f, 40.2f, 8.8f * sp, 2.2f * sp), Color(0xFFFFE14A))
            }
            headItem(compact, 45.6f, 51.6f, 70f, 68f, 0.65f) {
                it.drawPath(star4(45.6f, 51.6f, 6.4f * sp2, 1.6f * sp2), Color(0xFF33C6FF))
            }
            // Marques blanches sur les joues ; liseré sombre en dessous sur fond clair.
            for ((a, b) in CHEEK_MARKS) {
                if (getBuddyOnLight()) {
                    drawLine(Color(0xFF2A2B38).copy(alpha = 0.55f), a, b, strokeWidth = 5.2f, cap = StrokeCap.Round)
                }
                drawLine(Color.White, a, b, strokeWidth = 3.2f, cap = StrokeCap.Round)
            }
        }

        // ── SAGE : sourcils + traits + lune ──
        Persona.SAGE -> {
            // Pas de sourcils quand l'orbe est inquiet ou malade.
            if (mood != BuddyMood.WORRIED && mood !in SICK_MOODS) {
                val brow = Color(if (getBuddyOnLight()) 0xFF9A9CA8 else 0xFFC9CBD3)
                drawPath(BuddyShapes.sageBrowL, brow, style = Stroke(5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawPath(BuddyShapes.sageBrowR, brow, style = Stroke(5f, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            drawPath(BuddyShapes.sageLines1, getEye().copy(alpha = 0.55f), style = Stroke(2f, cap = StrokeCap.Round))
            drawPath(BuddyShapes.sageLines2, getEye().copy(alpha = 0.4f), style = Stroke(1.6f, cap = StrokeCap.Round))
            headItem(compact, 153f, 41f, 129f, 67f, 0.7f) {
                it.drawPath(BuddyShapes.moon, Color(0xFFE9E6FF))
                it.drawPath(BuddyShapes.moon, Color(0xFFB9A6FF), style = Stroke(1.2f))
            }
        }
    }
}

/** Étoile à 4 branches régulière, sommet en haut, centrée en (cx,cy). */
private fun star4(cx: Float, cy: Float, r: Float, inner: Float): Path = Path().apply {
    // The inner corners sit at (±inner, ±inner), so the diagonal notches are inner·√2 from the
    // centre, while the tips are r away on the axes.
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
    if (!compact) {
        block(this)
    } else {
        // The scale runs first around (cx,cy), which stays fixed, and the translate then moves
        // that point to (tx,ty). For the ZEN leaf, (100,34) lands on (100,64) at 0.62 size, so a
        // point 10 above it ends 6.2 above.
        withTransform({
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
    // A centre above y0 means the arc bulges upward. It is then raised by 8 with the same depth:
    // y0 = 90 and cy = 80 give endpoints at 82 and a centre at 72.
    if (calm && cy < y0) {
        scope.arcEye(x0, y0 - 8f, x1, y0 - 8f + (y0 - cy), width)
    } else {
        scope.arcEye(x0, y0, x1, cy, width)
    }
}
