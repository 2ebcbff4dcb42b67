package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.StageSeg
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.drawScrub
import com.braretix.coachsante.ui.components.scrubbable
import com.braretix.coachsante.ui.components.stageColors
import com.braretix.coachsante.ui.components.stageLabels
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.inter

@Composable
private fun OrbeHypnogram(sl: SleepSummary, modifier: Modifier = Modifier) {
    val textMeasurer = rememberTextMeasurer()
    val scrub = com.braretix.coachsante.ui.components.rememberScrub()
    val segs = sl.segments
    Canvas(
        modifier
            .fillMaxWidth()
            .height(124.dp)
            .semantics { contentDescription = "Hypnogramme de la nuit" }
            .scrubbable(scrub)
    ) {
        val k = 1.dp.toPx()
        val labelW = 60f * k
        // At least 1, so an empty night still divides safely in xPos.
        val total = (segs.maxOfOrNull { it.e } ?: 1).coerceAtLeast(1)
        val w = size.width - labelW

        val lab = TextStyle(color = nightText2, fontSize = 11.sp, fontFamily = inter)

        for (l in 0..3) {
            drawLine(O.w(0x0DFFFFFF), Offset(labelW, cy(k, l)), Offset(size.width, cy(k, l)), 1f)
            val t = textMeasurer.measure(stageLabels[l], lab)
            drawText(t, topLeft = Offset(0f, cy(k, l) - t.size.height / 2f))
        }
        // A vertical link joins two rows only where the stage changes.
        segs.zipWithNext().forEach { (a, b) ->
            if (a.l != b.l)
                drawLine(
                    O.w(0x38FFFFFF),
                    Offset(xPos(labelW, w, total, b.s), cy(k, a.l)),
                    Offset(xPos(labelW, w, total, b.s), cy(k, b.l)), 1f
                )
        }
        val phoneFrom = sl.phoneFromMs?.let { ((it - sl.start) / 60000L).toInt() }
        // Segment manuel ⇒ estimé comme le téléphone.
        val manual = sl.manualFromMs?.let { a ->
            val s0 = ((a - sl.start) / 60000L).toInt()
            // Without an end time the range is empty (start equals end), so the manual bounds
            // still draw but no minute reads as estimated.
            val s1 = ((sl.manualToMs ?: a) - sl.start) / 60000L
            s0 to s1.toInt()
        }
        segs.forEach { sg ->
            val x = xPos(labelW, w, total, sg.s)
            // At least 3 dp, so very short segments stay visible. The corner radius below is
            // capped at half the width.
            val bw = (xPos(labelW, w, total, sg.e) - x).coerceAtLeast(3f * k)
            val est = estimated(phoneFrom, manual, sg.s)
            drawRoundRect(
                stageColors[sg.l].copy(alpha = if (est) 0.28f else 1f),
                Offset(x, cy(k, sg.l) - 9f * k), Size(bw, 18f * k), CornerRadius(minOf(4f * k, bw / 2f))
            )
            if (est)
                drawRoundRect(
                    stageColors[sg.l].copy(alpha = 0.8f),
                    Offset(x, cy(k, sg.l) - 9f * k), Size(bw, 18f * k), CornerRadius(minOf(4f * k, bw / 2f)),
                    style = Stroke(width = 1f * k, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * k, 3f * k)))
                )
        }
        // Bornes du segment manuel.
        manual?.let { (a, b) ->
            listOf(a, b).filter { it in 1 until total }.forEach { m ->
                val x = xPos(labelW, w, total, m)
                drawLine(
                    O.accent(0x99FF8A3D), Offset(x, 4f * k), Offset(x, 104f * k),
                    strokeWidth = 1.5f * k, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * k, 4f * k))
                )
            }
        }
        phoneFrom?.let { m ->
            val x = xPos(labelW, w, total, m)
            drawLine(
                O.accent(0x99FFC94A), Offset(x, 4f * k), Offset(x, 104f * k),
                strokeWidth = 1.5f * k, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * k, 4f * k))
            )
        }
        val axis = 108f * k
        drawLine(O.line, Offset(labelW, axis), Offset(size.width, axis), 1f)
        val small = TextStyle(color = O.w(0x8CF3F2F7), fontSize = 10.sp, fontFamily = inter)
        val startMod = F.minuteOfDay(sl.start)
        // Above 300 minutes, marks go every two hours instead of every hour.
        val hourStep = if (total > 300) 2 else 1
        // Marks fall where the clock minute is a multiple of the step, so they stay on the hour
        // across midnight because 1440 divides by 60 and 120. For example, a start at 23:40 (1420)
        // gets its first mark at minute 20.
        val marks = (1 until total).filter { (startMod + it) % (hourStep * 60) == 0 }
        val placed = mutableListOf<Pair<Float, Float>>()
        put(textMeasurer, small, labelW, this, placed, axis, k, F.time(sl.start), labelW, -1)
        put(textMeasurer, small, labelW, this, placed, axis, k, F.time(sl.end), size.width, 1)
        for (mk in marks) put(textMeasurer, small, labelW, this, placed, axis, k, F.clock((startMod + mk) % 1440), xPos(labelW, w, total, mk), 0)
        // Touches over the label column show nothing.
        scrub.value?.takeIf { it >= labelW }?.let { x ->
            val m = ((x - labelW) / w * total).toInt().coerceIn(0, total)
            // Segments are half-open, [s, e). At m == total no segment matches, so the label shows
            // "—" and no stage dot.
            val seg = segs.firstOrNull { m < it.e && it.s <= m }
            // Inside the manual range, "estimé" wins over the phone label.
            val estPart = when {
                manual != null && m >= manual.first && m < manual.second -> " (estimé)"
                phoneFrom != null && m >= phoneFrom -> " (téléphone)"
                else -> ""
            }
            val y = seg?.let { cy(k, it.l) }
            drawScrub(
                this, textMeasurer, x, y, 4f * k, axis,
                "${F.time(sl.start + m * 60_000L)} · ${seg?.let { stageLabels[it.l] } ?: "—"}$estPart",
                seg?.let { stageColors[it.l] } ?: O.text3, size.width
            )
        }
    }
}
