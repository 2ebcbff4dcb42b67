package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.sora

// Night-plan dialog content: bedtime and wake times, the sleep timeline bar and its legend.
@Composable
private fun TonightNeedDialogContent(need: TonightPlan.Need, plan: TonightPlan.Plan) {
    Column(Modifier.padding(top = 18.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text(buildAnnotatedString {
                append("Au lit ")
                withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                    append(F.clock(plan.bedtime))
                }
            }, Modifier.weight(1f), style = OType.small)
            Text(buildAnnotatedString {
                append("Réveil ")
                withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                    append("~" + F.clock(plan.wake))
                }
            }, style = OType.small)
        }

        // The drawing lambda is rebuilt only when the need changes, and it reads every value from
        // that need.
        val drawBar: DrawScope.() -> Unit = remember(need) {{
            // Clamping the total to at least 1 avoids dividing by zero when all three values are
            // 0; the bar is then entirely sleep.
            val total = (need.latency + need.sleep + need.awake).coerceAtLeast(1).toFloat()
            val gap = 2.dp.toPx()
            val avail = size.width - 2 * gap
            val wLat = avail * need.latency / total
            val wAwk = avail * need.awake / total
            // Sleep takes whatever width is left, so the three segments and two gaps always add up
            // to the full width. For example, 15 + 420 + 30 = 465 min puts about 3% of the width
            // on falling asleep.
            val wSle = avail - wLat - wAwk
            val r = CornerRadius(size.height / 2, size.height / 2)
            // Segment d'endormissement : fond et hachures coupés net à droite du segment.
            clipRect(0f, 0f, wLat, size.height) {
                // This shape is drawn 8dp wider than the segment so its rounded right corners fall
                // outside the clip, leaving only the left end of the bar rounded.
                drawRoundRect(
                    color = O.w(0x14FFFFFF),
                    size = androidx.compose.ui.geometry.Size(wLat + 8.dp.toPx(), size.height),
                    cornerRadius = r
                )
                // Each hatch line spans one bar height across at 45°. Starting one height left of
                // 0 makes the first lines also cover the left corner.
                var x = -size.height
                while (x < wLat) {
                    drawLine(
                        color = O.w(0x59FFFFFF),
                        start = Offset(x, size.height), end = Offset(x + size.height, 0f),
                        strokeWidth = 2.dp.toPx()
                    )
                    x += 4.dp.toPx()
                }
            }
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(O.accent(0xFF7C8CFF), O.accent(0xFFB9A6FF)), startX = wLat + gap, endX = wLat + gap + wSle
                ),
                topLeft = Offset(wLat + gap, 0f),
                size = androidx.compose.ui.geometry.Size(wSle, size.height),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
            )
            // This mirrors the falling-asleep segment. It is shifted 8dp left and clipped at the
            // gap, so only the bar's right end is rounded.
            clipRect(wLat + 2 * gap + wSle, 0f, size.width, size.height) {
                drawRoundRect(
                    color = O.accent(0x66D2C6FF),
                    topLeft = Offset(wLat + 2 * gap + wSle - 8.dp.toPx(), 0f),
                    size = androidx.compose.ui.geometry.Size(wAwk + 8.dp.toPx(), size.height),
                    cornerRadius = r
                )
            }
        }}
        // The canvas shows no text, so this description gives screen readers the same breakdown as
        // the bar.
        Canvas(Modifier.padding(top = 6.dp).fillMaxWidth().height(12.dp).semantics {
            contentDescription = "Temps au lit ${F.hm(need.inBed)} : ${need.latency} min d'endormissement, " +
                "${F.hm(need.sleep)} de sommeil, ${need.awake} min d'éveils"
        }, onDraw = drawBar)

        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf(
                "Endormissement" to O.w(0x59FFFFFF),
                "Sommeil" to O.accent(0xFF8A98FF),
                "Éveils" to O.accent(0x80D2C6FF)
            ).forEach { (l, c) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(c))
                    Spacer(Modifier.width(5.dp))
                    Text(l, style = OType.micro.copy(color = O.text2))
                }
            }
        }
    }
}
