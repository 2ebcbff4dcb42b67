package com.braretix.coachsante.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// Draws the eyes of the buddy for each mood. Some moods also draw a mouth, cheeks, a drip or bubbles.
private fun DrawScope.drawEyes(mood: BuddyMood, c: Float, sleep: Color, calm: Boolean) {

    when (mood) {
        BuddyMood.HAPPY -> {
            eyeArc(calm, this, 81f, 92f, 94f, 100f, 5f)
            eyeArc(calm, this, 106f, 92f, 119f, 100f, 5f)
        }
        BuddyMood.SAD -> {
            eyeArc(calm, this, 81f, 98f, 94f, 84f, 5.5f)
            eyeArc(calm, this, 106f, 98f, 119f, 84f, 5.5f)
        }
        BuddyMood.ANXIOUS -> {
            pill(79f, 78f, 16f, 28f)
            pill(105f, 78f, 16f, 28f)
            // Pupils wander around inside the wide eyes.
            val px = cos(c * 2f * PI * 3.0).toFloat() * 3.5f + sin(c * 2f * PI * 5.0).toFloat() * 1.2f
            // Whole-number frequencies (3, 5, 2) bring the pupils back to their starting point
            // when c wraps from 1 to 0, so the loop has no jump.
            val py = sin(c * 2f * PI * 2.0).toFloat() * 8f
            drawCircle(Ink.copy(alpha = 0.45f), 3f, center = Offset(px + 87f, 92f + py))
            drawCircle(Ink.copy(alpha = 0.45f), 3f, center = Offset(113f + px, 92f + py))
        }
        BuddyMood.FATIGUED -> {
            val l = 81f
            eyeArc(calm, this, l, 96f, l + 13f, 84f, 5.5f)
            pill(l + 25f, 80f, 13f, 22f)
            val cheek = Color(0xFFFF8A3D).copy(alpha = 0.55f)
            drawOval(cheek, topLeft = Offset(l - 7f, 106.5f), size = Size(12f, 7f))
            drawOval(cheek, topLeft = Offset(l + 33f, 106.5f), size = Size(12f, 7f))
        }
        BuddyMood.CALM,
        BuddyMood.RECOVERY -> {
            val h = if (mood == BuddyMood.RECOVERY) 18f else 24f
            val top = if (mood == BuddyMood.RECOVERY) 87f else 82f
            // Two blinks per cycle, at 0.42 and 0.92; max keeps the larger lid value.
            val lid = max(blink(c, 0.42f), blink(c, 0.92f))
            val hh = h * (1f - lid * 0.85f)
            // Shifting by half the lost height keeps the eye centred as it blinks; with h = 24 and
            // lid = 1, hh is 3.6 and the top moves down 10.2.
            pill(81f, top + (h - hh) / 2f, 13f, hh)
            pill(106f, top + (h - hh) / 2f, 13f, hh)
        }
        BuddyMood.FOCUS -> {
            // Each eye tilts about its own centre: 87.5 = 81 + 13/2 and 95.5 = 88 + 15/2.
            rotate(14f, pivot = Offset(87.5f, 95.5f)) {
                pill(81f, 88f, 13f, 15f)
            }
            rotate(-14f, pivot = Offset(112.5f, 95.5f)) {
                pill(106f, 88f, 13f, 15f)
            }
        }
        BuddyMood.ENCOURAGE -> {
            // The right eye closes into a wink while the left one widens briefly.
            val close = nodClose(c)
            // A triangular pulse that peaks at c = 0.69 and is 0 at 0.62 and 0.76, so tall grows
            // from 22 to 28 and back.
            val wide = if (c in 0.62f..0.76f) 1f - abs((c - 0.69f) / 0.07f) else 0f
            val tall = wide.coerceAtLeast(0f) * 6f + 22f
            val bottom = 106f
            // The left eye shrinks by at most 35% while the right eye closes fully.
            val hl = tall * (1f - close * 0.35f)
            pill(81f, bottom - hl, 13f, hl)
            val hr = ((1f - close) * tall).coerceAtLeast(0f)
            // Once the right eye is 4 or less tall it is drawn as a flat closed line instead of a
            // pill.
            if (hr > 4f) {
                pill(106f, bottom - hr, 13f, hr)
            } else {
                drawLine(Eye, Offset(105f, bottom - 2f), Offset(120f, bottom - 2f), strokeWidth = 5f, cap = StrokeCap.Round)
            }
        }
        BuddyMood.LOOKING -> {
            val l = 81f
            val y0 = 96f
            val offset = wave(c, 1f) * 1.2f
            pill(l + 1f + offset, y0 - 10f, 12f, 18f)
            pill(l + 25f + offset, y0 - 10f, 12f, 18f)
            drawLine(Eye, Offset(l - 2f, y0 - 17f), Offset(l + 13f, y0 - 22f), strokeWidth = 3.5f, cap = StrokeCap.Round)
            drawLine(Eye, Offset(l + 25f, y0 - 22f), Offset(l + 40f, y0 - 17f), strokeWidth = 3.5f, cap = StrokeCap.Round)
            val y = y0 + 18f
            val mp = Path().apply {
                moveTo(l + 10f, y)
                quadraticTo(l + 14.5f, y - 3.5f, l + 19f, y)
                quadraticTo(l + 23.5f, y + 3.5f, l + 28f, y)
            }
            drawPath(mp, Eye, style = Stroke(width = 3f, cap = StrokeCap.Round))

            // The drop falls twice per cycle and fades as it falls.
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
        BuddyMood.SLEEPING -> {
            val w = 12f; val h = 20f
            val sway = wave(c, 1f) * 1.5f
            pill(sway + 88f, 76f, w, h)
            pill(sway + 111f, 76f, w, h)
            val bubbles = listOf(Triple(150f, 46f, 3f), Triple(158f, 38f, 4f), Triple(166f, 30f, 5f))
            bubbles.forEachIndexed { i, (bx, by, br) ->
                val local = ((c * 1.5f - i * 0.22f) % 1f + 1f) % 1f
                // Alpha fades in over the first 15% of each bubble's loop, holds until 70%, then
                // fades out over the last 30%; at local = 0.85 it is 0.5.
                val a = when { local < 0.15f -> local / 0.15f; local < 0.7f -> 1f; else -> (1f - local) / 0.3f }
                    .coerceIn(0f, 1f)
                val rise = local * 3f
                drawCircle(sleep.copy(alpha = a), br, center = Offset(bx + wave(c, 2f, i * 0.3f) * 0.8f, by - rise))
            }
        }
        BuddyMood.DOZING -> {
            val sway = wave(c, 0.5f) * 1.2f
            val b = blink(c, 0.55f)
            val h = (wave(c, 1f, 0.25f) * 1.5f + 10f) * (1f - b * 0.8f)
            val bottom = 100f
            for (x in listOf(87f, 110f)) {
                pill(x + sway, bottom - h, 12f, h.coerceAtLeast(3f))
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
            val eh = (22f * drowsyOpen(c)).coerceAtLeast(3f)
            for (x in listOf(81f, 106f)) {
                pill(x, y0 - eh, 13f, eh)
                drawLine(Eye, Offset(x - 2f, y0 - eh), Offset(x + 15f, y0 - eh), strokeWidth = 4f, cap = StrokeCap.Round)
            }
            // The mouth opens from c = 0.82 to 0.9 and closes again by 0.98; both branches give 1
            // at 0.9, so the size never jumps.
            val eyeAmt = if (c > 0.9f) ((0.98f - c) / 0.08f) else ((c - 0.82f) / 0.08f)
            val mo = eyeAmt.coerceIn(0f, 1f)
            if (mo > 0.05f) {
                drawOval(Ink, topLeft = Offset(100f - 4.5f * mo, 117f - 6f * mo), size = Size(9f * mo, 12f * mo))
            }
        }
        BuddyMood.YAWNING -> {
            // Only the part of the wave above 0.55 opens the mouth, scaled so that 1 means fully
            // open.
            val open = ((wave(c, 1f, -0.1f) - 0.55f) / 0.45f).coerceIn(0f, 1f)
            val lid = open * 1.5f + 95f
            drawLine(Eye, Offset(80f, lid), Offset(95f, lid), strokeWidth = 5f, cap = StrokeCap.Round)
            drawLine(Eye, Offset(105f, lid), Offset(120f, lid), strokeWidth = 5f, cap = StrokeCap.Round)
            val m = open
            if (m > 0.05f) {
                drawOval(Ink, topLeft = Offset(100f - 5f * m, 116f - 7f * m), size = Size(10f * m, 14f * m))
            }
            if (open > 0.05f) {
                drawOval(
                    Eye.copy(alpha = 0.85f),
                    topLeft = Offset(100f - 6.5f * open, 114.5f - 8.5f * open),
                    size = Size(13f * open, 17f * open),
                    style = Stroke(width = 2f),
                )
            }
        }
        BuddyMood.YAWN -> {
            val open = yawnAmt(c)
            if (open > 0.35f) {
                val l = 81f
                eyeArc(calm, this, l, 95f, l + 13f, 99f, 5f)
                eyeArc(calm, this, l + 25f, 95f, l + 38f, 99f, 5f)
            } else {
                val a = blink(c, 0.25f)
                // The lids close as the yawn grows and reach 0.6 at the 0.35 threshold, where the
                // eyes switch to arcs.
                val lid = max(a, open / 0.35f * 0.6f)
                // With lid = 1 the height would be about 2.57, so the floor keeps it at least 3.
                val h = (17.16f * (1f - lid * 0.85f)).coerceAtLeast(3f)
                for (x in listOf(81f, 106f)) {
                    pill(x, 106f - h, 13f, h)
                    drawLine(Eye, Offset(x - 1f, 106f - h), Offset(x + 14f, 106f - h), strokeWidth = 3.5f, cap = StrokeCap.Round)
                }
            }
            val m = open
            if (open > 0.05f) {
                drawOval(Ink, topLeft = Offset(100f - 6.5f * m, 119f - 10f * m), size = Size(13f * m, 19f * m))
                drawOval(Eye.copy(alpha = 0.85f), topLeft = Offset(100f - 7.5f * open, 118f - 11f * open),
                    size = Size(15f * open, 21f * open), style = Stroke(width = 2f))
            }
        }
        BuddyMood.SICK,
        BuddyMood.SICKER,
        BuddyMood.SICKEST -> drawSickFace(mood, c, calm)
    }
}
