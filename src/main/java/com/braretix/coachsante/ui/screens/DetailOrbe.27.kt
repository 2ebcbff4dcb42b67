package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora
import com.braretix.coachsante.ui.theme.themed

@Composable
private fun TonightDial(bed: Int, wake: Int, windDown: Int, nowMin: Int, late: Boolean, nightMin: Int) {
    val measurer = rememberTextMeasurer()
    Box(
        Modifier
            .size(260.dp)
            .semantics {
                // The canvas exposes nothing to screen readers, so the whole schedule is spoken
                // here. bed - windDown can drop below zero just after midnight (for example 30 -
                // 60 = -30), which is why it goes through norm1440 before formatting.
                contentDescription =
                    "Détente ${F.clock(norm1440(bed - windDown))}, au lit ${F.clock(bed)}, réveil vers ${F.clock(wake)}, nuit de ${F.hm(nightMin)}"
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Design units are laid out on a 260-wide grid; multiplying by rawUnit converts them
            // to pixels, so at full size 104f is a 104 dp radius.
            val rawUnit = size.width / 260f
            val c = center
            val r = 104f * rawUnit
            val sw = 18f * rawUnit

            // disque central
            drawCircle(O.surface(0x590A0C28), 90f * rawUnit, c)

            val topLeft = Offset(c.x - r, c.y - r)
            val arcSize = Size(r * 2, r * 2)

            // piste du cadran
            drawCircle(
                O.w(0x1AFFFFFF),
                r,
                c,
                style = Stroke(width = sw)
            )

            // détente avant le coucher
            drawArc(
                O.accent(0x59B9A6FF),
                ang(bed - windDown),
                sweep(bed - windDown, bed),
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = sw)
            )

            // arc de la nuit : dégradé du coucher au réveil
            val grad = Brush.linearGradient(
                listOf(O.accent(0xFF8A98FF), themed(Color(0xFFE0D6FF), Color(0xFF9A86F2))),
                start = Offset.Zero,
                end = Offset(size.width, size.height)
            )

            // Computed once so the two halo passes and the solid stroke cover exactly the same
            // span.
            val night = sweep(bed, wake)
            // halo diffus : plusieurs passes peu opaques de plus en plus fines
            drawArc(
                grad,
                ang(bed),
                night,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                alpha = 0.16f,
                style = Stroke(width = sw * 2.4f, cap = StrokeCap.Round)
            )
            // Passes go from widest and faintest to narrowest, so the opaque stroke drawn last
            // sits on top of the glow.
            drawArc(
                grad,
                ang(bed),
                night,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                alpha = 0.26f,
                style = Stroke(width = sw * 1.6f, cap = StrokeCap.Round)
            )
            // tracé plein opaque — arc de la nuit (coucher → réveil)
            drawArc(
                grad,
                ang(bed),
                night,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = sw, cap = StrokeCap.Round)
            )

            // coucher — lune
            val bedPt = pt(c, r, bed)
            // The filled disc is drawn after the arcs to hide the rounded cap under the marker.
            // The ring is then stroked over it.
            drawCircle(
                O.surface(0xFF14123A),
                14f * rawUnit,
                bedPt
            )
            drawCircle(
                O.accent(0xFFD2C6FF),
                14f * rawUnit,
                bedPt,
                style = Stroke(width = 2f * rawUnit)
            )
            // lune en croissant
            val moon = Path.combine(
                PathOperation.Difference,
                Path().apply { addOval(Rect(bedPt, 6f * rawUnit)) },
                Path().apply {
                    // This oval is shifted right and up and subtracted from the 6-unit disc, so
                    // the crescent opens toward the upper right.
                    addOval(
                        Rect(
                            Offset(
                                bedPt.x + 3.5f * rawUnit,
                                bedPt.y - 3f * rawUnit
                            ), 5.2f * rawUnit
                        )
                    )
                }
            )
            drawPath(
                moon,
                color = O.w(0xFFE0D6FF)
            )

            // réveil
            val wakePt = pt(c, r, wake)
            drawCircle(
                O.surface(0xFF14123A),
                14f * rawUnit,
                wakePt
            )
            drawCircle(
                O.energy,
                14f * rawUnit,
                wakePt,
                style = Stroke(width = 2f * rawUnit)
            )
            // The inner dot is drawn last so it stays above the ring.
            drawCircle(
                O.accent(0xFFFFD36A),
                5.5f * rawUnit,
                wakePt
            )

            // « maintenant »
            drawCircle(
                O.w(Color.White),
                4f * rawUnit,
                pt(c, r, nowMin)
            )

            // repères d'heures
            val lab = TextStyle(
                color = O.w(0x8CF3F2F7),
                fontSize = 10.sp,
                fontFamily = inter
            )
            // The labels sit at the top, right and left edges, which puts midnight at the top of
            // the dial and 6 h on the right.
            val l0 = measurer.measure("0 h", lab)
            drawText(l0, topLeft = Offset(c.x - l0.size.width / 2f, 4f * rawUnit))
            val l6 = measurer.measure("6 h", lab)
            // Right-aligned with a 6-unit inset, so longer text grows leftward instead of being
            // clipped.
            drawText(
                l6,
                topLeft = Offset(
                    size.width - 6f * rawUnit - l6.size.width,
                    c.y - l6.size.height / 2f
                )
            )
            val l18 = measurer.measure("18 h", lab)
            drawText(l18, topLeft = Offset(6f * rawUnit, c.y - l18.size.height / 2f))
        }

        // centre dans le donut
        Column(
            Modifier.padding(top = 97.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // When late is set, both the wording and the warning colour change.
            Text(
                if (late) "AU LIT MAINTENANT" else "AU LIT",
                style = OType.tileLabel.copy(
                    color = if (late) O.warn else O.w(0xBFF3F2F7),
                    letterSpacing = 1.4.sp
                )
            )
            // Tabular figures keep every digit the same width, so the time does not shift sideways
            // as it changes.
            Text(
                F.clock(bed),
                style = TextStyle(
                    color = O.w(Color.White),
                    fontSize = 42.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = sora,
                    fontFeatureSettings = "tnum",
                    lineHeight = 48.sp
                )
            )
            Text(
                "Nuit de ${F.hm(nightMin)}",
                style = OType.caption.copy(
                    color = O.text(0xFFD2C6FF),
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
    }
}
