package com.braretix.coachsante.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import com.braretix.coachsante.ai.Persona

/**
 * Dessine l'Orbe centré dans la zone, mis à l'échelle sur son plus petit côté.
 */
fun DrawScope.drawBuddyFrame(mood: BuddyMood, clock: Float = .75f, persona: Persona = Persona.FRIEND) {
    // Orbe content spans 140 units, and k maps it onto the smaller side.
    val k = size.minDimension / 140f
    val recorder = drawContext
    val savedSize = recorder.size
    recorder.canvas.save()
    try {
        // Centres the 140k square, then shifts by 30k so drawBuddy's point (30,30) lands on the
        // square's corner. For a 300×200 area: k≈1.43, x = (300−200)/2 − 42.9 ≈ 7.1.
        recorder.transform.translate(
            (recorder.size.width - 140f * k) / 2f - 30f * k,
            (recorder.size.height - 140f * k) / 2f - 30f * k
        )
        recorder.transform.scale(k, k, Offset.Zero)
        drawBuddy(mood, clock, k, persona = persona)
    } finally {
        recorder.canvas.restore()
        // canvas.restore() undoes only the canvas matrix, so the drawContext size is put back
        // separately.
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
    val k = sizePx / 140f
    val recorder = drawContext
    val savedSize = recorder.size
    recorder.canvas.save()
    try {
        // The 30k shift maps drawBuddy's (30,30) to (left, top).
        recorder.transform.translate(left - 30f * k, top - 30f * k)
        recorder.transform.scale(k, k, Offset.Zero)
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
        // Branches key on enum position, so reordering BuddyMood entries changes which moods get
        // these eyes.
        15 -> {
            val open = wave(c, 1f) * .12f + .25f
            val h = (22f * open).coerceAtLeast(3f)
            val bottom = 105f
            for (cx in listOf(81f, 106f)) {
                // The top is bottom − h, so eyes grow upward from a fixed baseline.
                pill(cx, bottom - h, 13f, h)
                drawLine(eye, Offset(cx - 2f, bottom - h), Offset(15f + cx, bottom - h),
                    4f, cap = StrokeCap.Round)
            }
        }
        14 -> {
            val b = blink(c, .7f)
            // Height is 13 with eyes open and is clamped to 3 at full blink, since 13 × .2 = 2.6.
            val h = ((1f - .8f * b) * 13f).coerceAtLeast(3f)
            val bottom = 104f
            for (cx in listOf(81f, 106f)) {
                pill(cx, bottom - h, 13f, h)
                drawLine(eye, Offset(cx - 1f, bottom - h), Offset(cx + 14f, bottom - h),
                    3.5f, cap = StrokeCap.Round)
            }
            // sourcils inclinés
            drawLine(eye, Offset(79f, 82f), Offset(93f, 77f), 3.5f, cap = StrokeCap.Round)
            drawLine(eye, Offset(107f, 77f), Offset(121f, 82f), 3.5f, cap = StrokeCap.Round)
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
            arcEye(81f, 92f, 94f, 100f, 5f)
            arcEye(106f, 92f, 119f, 100f, 5f)
            val bob = wave(c) * .6f
            drawRoundRect(Color(0xFF9AD8FF), Offset(80f, 60f + bob), Size(40f, 13f), CornerRadius(6.5f, 6.5f))
            drawRoundRect(Color(0xFFD7F0FF), Offset(84f, 62f + bob), Size(18f, 4f), CornerRadius(2f, 2f))
            drawRoundRect(Color(0xFF5FB3E6), Offset(117f, 63.5f + bob), Size(7f, 6f), CornerRadius(2f, 2f))
        }
    }
    // Thermomètre : tige claire cerclée, trait et bulbe rouges.
    rotate(-18f, Offset(103f, 117f)) {
        // The rotation pivot sits on the bulb centre, so the stem tilts around the bulb.
        drawRoundRect(Color(0xFFF2F4F7), Offset(103f, 114.5f), Size(26f, 5f), CornerRadius(2.5f, 2.5f))
        drawRoundRect(Color(0xFF2A2B38).copy(alpha = .35f), Offset(103f, 114.5f), Size(26f, 5f),
            CornerRadius(2.5f, 2.5f), style = Stroke(1f))
        drawLine(Color(0xFFFF4D5E), Offset(105f, 117f), Offset(116f, 117f), 2f, cap = StrokeCap.Round)
        drawCircle(Color(0xFFFF4D5E), 3.6f, Offset(103.5f, 117f))
    }
}
