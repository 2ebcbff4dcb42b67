package com.braretix.coachsante.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private fun DrawScope.drawPokeEyes(f: PokeFrame, c: Float, sleep: Color) {
    val t = f.t; val p = f.poke; val left = p.x < 0f
    when (p.kind) {
        PokeKind.WINCE -> {
            // ">" / "<" squint on the hit side
            val shut = (t / 0.88f).coerceIn(0f, 1f)
            val x0 = if (left) 81f else 106f
            val ox = if (left) 106f else 81f
            // Points right, spanning x0 to x0 + 10. chevR mirrors it to point left, from x0 + 13
            // back to x0 + 3.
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
            // Raising the top by pop * 3 makes the eye swell upward. At pop 1.25 the top sits at
            // 76.25 and the height is 32.5.
            pill(79f, 80f - pop * 3f, 15f, pop * 26f)
            pill(105f, 80f - pop * 3f, 15f, pop * 26f)
            drawCircle(Ink.copy(alpha = 0.5f), 3f, Offset(86.5f, 92f))
            drawCircle(Ink.copy(alpha = 0.5f), 3f, Offset(112.5f, 92f))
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
            val fade = (1f - t).coerceIn(0f, 1f)
            drawCircle(Color(0xFFFF8080).copy(alpha = fade * 0.6f), 4f, Offset(138f, 60f - t * 6f))
            drawCircle(Color(0xFFFF8080).copy(alpha = fade * 0.6f), 3f, Offset(145f, 52f - t * 6f))
        }
        PokeKind.DIZZY -> {
            // swirl eyes + yellow stars around head
            fun swirl(ex: Float) {
                val path = Path(); var first = true
                for (i in 0..36) {
                    // The angle covers 3π (one and a half turns) while the radius grows from 1 to
                    // 8. Adding t * 8 spins the swirl over time.
                    val u = i / 36f; val spiral = u * 3f; val r = 1f + u * 7f
                    val a = spiral * PI.toFloat() + t * 8f
                    val x = ex + cos(a) * r; val y = 94f + sin(a) * r
                    if (first) { path.moveTo(x, y); first = false } else path.lineTo(x, y)
                }
                drawPath(path, Eye, style = Stroke(width = 2.6f, cap = StrokeCap.Round))
            }
            swirl(87.5f); swirl(112.5f)
            repeat(3) { i ->
                val orb = t * 4f * PI.toFloat() + i * 2.094f
                val o1 = cos(orb) * 34f + 100f
                val o2 = sin(orb) * 7f + 48f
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

private fun DrawScope.pill(x: Float, y: Float, w: Float, h: Float, color: Color = Eye) {
    drawRoundRect(color, Offset(x, y), Size(w, h), CornerRadius(w / 2f, w / 2f))
}

private fun DrawScope.arcEye(x0: Float, y0: Float, x1: Float, cy: Float, width: Float) {
    // A quadratic curve's apex lies only halfway to its control point. For y0 = 96 and cy = 84,
    // the top is at 90.
    val p = Path().apply { moveTo(x0, y0); quadraticTo((x0 + x1) / 2f, cy, x1, y0) }
    drawPath(p, Eye, style = Stroke(width = width, cap = StrokeCap.Round))
}
