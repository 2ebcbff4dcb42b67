package com.braretix.coachsante.ui.screens.biology

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// Cadran de confiance : arc de fond, graduations, arc de valeur, badge de niveau et libellés.
private fun DrawScope.drawConfidenceOrbe(value: Int, measurer: TextMeasurer, level: Color) {
    val d = 1.dp.toPx()
    val sw = 14f * d
    // The arc starts at 129.6° and sweeps 280.8° to end at 50.4°. It is symmetric about the bottom
    // (90°), leaving a 79.2° gap there.
    val arcStart = 129.6f
    val sweep = 280.8f
    val cc = Offset(120f * d, 120f * d)
    val r = 96f * d
    val tl = Offset(cc.x - r, cc.y - r)
    val sz = Size(r * 2, r * 2)

    // Arc de fond
    drawArc(color = O.w(0x1FFFFFFF), startAngle = arcStart, sweepAngle = sweep, useCenter = false, topLeft = tl, size = sz, style = Stroke(width = sw, cap = StrokeCap.Round))

    // Graduations
    for (i in 0..20) {
        // The 20 steps are 14.04° apart. Every fifth tick (0, 25, 50, 75, 100 %) is a longer major
        // tick.
        val a = arcStart + sweep * i / 20.0
        val major = i % 5 == 0
        drawLine(
            color = O.w(if (major) 0x59FFFFFF else 0x29FFFFFF),
            start = polarOffset(cc, a, if (major) 72f * d else 75f * d),
            end = polarOffset(cc, a, 78f * d),
            strokeWidth = if (major) 1.6f * d else 1.2f * d,
            cap = StrokeCap.Round
        )
    }

    // Arc de valeur — ROSE → Gold, halo lueur
    val frac = (value / 100f).coerceIn(0f, 1f)
    // Values are integers, so only 0 is skipped. A zero sweep with a round cap would still draw a
    // dot.
    if (frac > 0.003f) {
        val s = sweep * frac
        // The blurred halo goes through the native canvas because it needs a BlurMaskFilter. It is
        // drawn first so the gradient arc sits on top.
        drawIntoCanvas { c ->
            val halo = Paint().apply {
                isAntiAlias = true; style = Paint.Style.STROKE; strokeWidth = sw
                strokeCap = Paint.Cap.ROUND; color = O.text(0xFFF9B675).copy(alpha = 0.6f).toArgb()
                maskFilter = BlurMaskFilter(7f * d, BlurMaskFilter.Blur.NORMAL)
            }
            c.nativeCanvas.drawArc(
                cc.x - r, cc.y - r, cc.x + r, cc.y + r, arcStart, s, false, halo
            )
        }
        drawArc(
            brush = Brush.linearGradient(listOf(BioO.pink, O.accent(0xFFFFC94A)), start = Offset(0f, size.height), end = Offset(size.width, 0f)),
            startAngle = arcStart, sweepAngle = s, useCenter = false, topLeft = tl, size = sz,
            style = Stroke(width = sw, cap = StrokeCap.Round)
        )
        // Puce brillante à la pointe
        drawCircle(color = Color.White, radius = 4f * d, center = polarOffset(cc, arcStart + s.toDouble(), r))
    }

    // Niveau (badge)
    val lvlMeasure = measurer.measure(confidenceLevel(value), TextStyle(color = level.orbeSoft(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter))
    // The badge is at least 58dp wide. Otherwise it is the text width plus 10dp on each side.
    val bw = max(58f * d, lvlMeasure.size.width + 20f * d)
    drawRoundRect(color = level.copy(alpha = 0.18f), topLeft = Offset(cc.x - bw / 2f, 72f * d), size = Size(bw, 22f * d), cornerRadius = CornerRadius(8f * d))
    textAt(measurer, confidenceLevel(value), TextStyle(color = level.orbeSoft(), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter), cc.x, 87.5f * d)

    // Grand chiffre
    val numStr = buildAnnotatedString {
        append("$value")
        withStyle(SpanStyle(color = O.w(0xBFFFFFFF), fontSize = 22.sp)) { append(" %") }
    }
    textAt(measurer, numStr, TextStyle(color = O.w(Color.White), fontSize = 46.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora, letterSpacing = (-1.5).sp), cc.x, 140f * d)

    textAt(measurer, "Niveau de confiance", TextStyle(color = O.text2, fontSize = 12.sp, fontFamily = inter), cc.x, 162f * d)

    // Bornes de l'échelle
    val bounds = TextStyle(color = O.w(0x80F3F2F7), fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = inter)
    // 58.8 and 181.2 are 120 ∓ 61.2, and 96·cos(129.6°) ≈ −61.2. This puts each bound under its
    // end of the arc.
    textAt(measurer, "0", bounds, 58.8f * d, 222f * d)
    textAt(measurer, "100", bounds, 181.2f * d, 222f * d)
}

/** Point sur le cercle : angle en degrés (convention trigonométrique, y vers le bas). */
private fun polarOffset(center: Offset, angleDeg: Double, radius: Float): Offset {
    val rad = Math.toRadians(angleDeg)
    return Offset(
        x = center.x + cos(rad).toFloat() * radius,
        y = center.y + sin(rad).toFloat() * radius
    )
}
