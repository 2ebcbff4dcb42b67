package com.braretix.coachsante.ui.screens.biology

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Inter
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.Sora
import com.braretix.coachsante.ui.theme.themed
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

@Composable
private fun BioDial(s: BioSnapshot, prevAge: Double?, nav: BiologyNav, onChip: () -> Unit) {
    val bio = s.result
    val measurer = rememberTextMeasurer()
    val real = bio?.realAgeExact ?: s.realAge?.toDouble()
    // Both ages are required. If the exact real age is absent, the whole-year realAge is used
    // instead.
    val ready = bio?.age != null && real != null
    // A missing delta counts as 0, so the dial shows the younger colours. Only a gap above 0.05
    // year counts as older.
    val delta = bio?.delta ?: 0.0
    val older = delta > 0.05
    val label = if (ready)
        "Âge biologique ${F.n1(bio!!.age!!)} ans pour ${F.n1(real!!)} ans réels, soit ${BiologyData.deltaText(bio.delta)}"
    else "Âge biologique non disponible"

    Box(modifier = Modifier.fillMaxWidth().pullUp(8.dp).height(290.dp), contentAlignment = Alignment.TopCenter) {
        // Halo radial derrière le cadran
        Box(Modifier.padding(top = 44.dp).size(212.dp).drawBehind {
            // The box starts 44dp down and is 212dp tall, so its centre lands at 150dp, which is
            // the dial centre.
            drawCircle(
                Brush.radialGradient(
                    listOf(O.surface(0x4D281E48), O.surface(0x8C120E28)),
                    center = Offset(size.width * 0.5f, size.height * 0.40f),
                    radius = size.width * 0.62f
                )
            )
        })
        Canvas(Modifier.size(300.dp, 290.dp).semantics { contentDescription = label }) {
            // All geometry is in dp, scaled by u, on the 300×290 canvas. The centre is at
            // (150,150) with an arc radius of 104.
            val u = 1.dp.toPx()
            val c = Offset(150f * u, 150f * u)
            val r = 104f * u
            // Angles are in degrees, clockwise from 3 o'clock. The dial starts at 129.6 and sweeps
            // 280.8 to end at 410.4 (50.4), which leaves a 79.2° gap centred on the bottom (90°).
            val s0 = 129.6f; val sp = 280.8f
            val arcTL = Offset(c.x - r, c.y - r); val arcSz = Size(r * 2f, r * 2f)
            // piste
            drawArc(O.w(0x1AFFFFFF), s0, sp, false, arcTL, arcSz, style = Stroke(12f * u, cap = StrokeCap.Round))

            var aBio = 0.0; var aReal = 0.0
            // When not ready, the bounds stay at 0 and 1. They are only shown when ready.
            val lo = Ref.DoubleRef(); val hi = Ref.DoubleRef(); hi.element = 1.0
            if (ready) {
                val sc = dialScale(real!!, bio!!.age!!); lo.element = sc.first; hi.element = sc.second
                aBio = angleOf(lo, hi, bio.age!!); aReal = angleOf(lo, hi, real)
            }
            // Ordering the two angles lets the arm sweep clockwise from the smaller one, whichever
            // age is higher.
            val f = min(aBio, aReal); val t = max(aBio, aReal)
            val tick = if (older) BioO.oldTick else BioO.youngTick

            for (i in 0..32) {
                // There are 33 ticks over 32 steps of 8.775°, so both ends get a tick. Every
                // fourth tick is major, which gives 9 major ticks.
                val a = i * sp / 32.0 + s0; val major = i % 4 == 0
                // The ±0.5° margin keeps the ticks sitting exactly at either end of the arm lit.
                val lit = ready && a >= f - 0.5 && a <= t + 0.5
                val col = if (lit) tick else O.w(if (major) 0x6BFFFFFFL else 0x33FFFFFFL)
                // The ticks run from 116–130 (major) or 120–128 (minor), which puts them outside
                // the 12dp track around radius 104.
                drawLine(col, pointAt(c, a, (if (major) 116 else 120) * u), pointAt(c, a, (if (major) 130 else 128) * u),
                    strokeWidth = (if (major) 2.0f else 1.4f) * u, cap = StrokeCap.Round)
            }

            val tickStyle = TextStyle(color = O.w(0x80F3F2F7L), fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Inter)
            if (ready) {
                val pBio = pointAt(c, aBio, r); val pReal = pointAt(c, aReal, r)
                val bioCol = if (older) O.warn else BioO.youngArc
                // A minimum sweep of 0.8° keeps the round-capped arm visible when both ages fall
                // on the same angle.
                val sw = (t - f).toFloat().coerceAtLeast(0.8f)
                // Halo flou sous le bras — Canvas natif + BlurMaskFilter
                drawContext.canvas.nativeCanvas.drawArc(c.x - r, c.y - r, c.x + r, c.y + r, f.toFloat(), sw, false,
                    Paint().apply {
                        isAntiAlias = true; style = Paint.Style.STROKE; strokeWidth = 12f * u; strokeCap = Paint.Cap.ROUND
                        color = bioCol.copy(alpha = 0.70f).toArgb()
                        maskFilter = BlurMaskFilter(7f * u, BlurMaskFilter.Blur.NORMAL)
                    })
                // bras en dégradé par-dessus le halo
                drawArc(
                    Brush.linearGradient(listOf(bioCol, themed(Color(0xFFF1F6E8), bioCol.copy(alpha = 0.35f))), start = pBio, end = pReal),
                    f.toFloat(), sw, false, arcTL, arcSz, style = Stroke(12f * u, cap = StrokeCap.Round)
                )
                drawCircle(O.w(Color.White), 4.5f * u, center = pReal)   // pastille âge réel
                // The white 10dp disc under the 6dp fill leaves a 4dp ring.
                drawCircle(O.w(Color.White), 10f * u, center = pBio)   // pastille âge bio (liseré)
                drawCircle(if (older) BioO.oldDeep else BioO.youngDeep, 6f * u, center = pBio) // remplissage
                // âge réel à l'extérieur du cadran, dans l'axe du bras
                val pReal2 = pointAt(c, aReal, 146f * u)
                textAt(measurer, "${F.n1(real!!)} réels",
                    TextStyle(color = O.w(0xD9F3F2F7L), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter),
                    pReal2.x, pReal2.y + 4f * u)
                // The min and max labels are symmetric about the centre x of 150 (±63.7) and sit
                // low, near the bottom gap.
                textAt(measurer, F.n0(lo.element), tickStyle, 86.3f * u, 231f * u)
                textAt(measurer, F.n0(hi.element), tickStyle, 213.7f * u, 231f * u)

                textAt(measurer, "ÂGE BIOLOGIQUE", TextStyle(color = O.kicker, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = 1.4.sp), c.x, 102f * u)
                textAt(measurer, F.n1(bio!!.age!!), TextStyle(color = O.w(Color.White), fontSize = 58.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sora, fontFeatureSettings = "tnum", letterSpacing = (-2).sp), c.x, 162f * u)
                textAt(measurer, BiologyData.deltaText(bio.delta), TextStyle(color = if (older) BioO.warnSoft else BioO.young, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter), c.x, 189f * u)
                textAt(measurer, "que tes ${F.n1(real)} ans réels", TextStyle(color = O.w(0x99F3F2F7L), fontSize = 12.sp, fontFamily = Inter), c.x, 208f * u)
            } else {
                // Only the heading is drawn here. The explanatory text comes from the Column
                // overlay below.
                textAt(measurer, "ÂGE BIOLOGIQUE", TextStyle(color = O.kicker, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = Inter, letterSpacing = 1.4.sp), c.x, 102f * u)
            }
        }
        if (!ready) {
            Column(Modifier.padding(top = 116.dp).width(196.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // With no real age, the dial cannot be computed at all, so the user is sent to the
                // profile.
                if (s.realAge == null) {
                    Text("Renseigne ton âge et ton sexe pour l'estimer.", style = OType.caption.copy(color = O.textSoft, textAlign = TextAlign.Center))
                    OrbeGhostButton("Ouvrir le profil", nav.settings, icon = Lucide.user, height = 40.dp)
                } else {
                    Text("Pas encore assez de marqueurs : VO₂ max, FC au repos, VFC, sommeil, pas, masse grasse ou bilan sanguin.",
                        style = OType.small.copy(color = O.textSoft, textAlign = TextAlign.Center))
                }
            }
        }
        // The chip ends at 258 + 32 = 290dp, the full height of the box.
        if (bio?.age != null && prevAge != null) {
            val d = bio.age!! - prevAge
            val col = when {
                d < -0.05 -> BioO.young     // rajeuni
                d > 0.05 -> BioO.warnSoft   // vieilli
                else -> O.text              // stable
            }
            val chipShape = RoundedCornerShape(50)
            Row(
                Modifier.padding(top = 258.dp).height(32.dp).clip(chipShape).background(O.surface(0x8C181428)).border(1.dp, O.w(0x1FFFFFFF), chipShape).coachClickable(onClick = onChip).padding(start = 14.dp, end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                // Changes within ±0.05 show no sign. The absolute value is used so the only sign
                // shown is the prefix, a true minus character.
                Text((if (d > 0.05) "+" else if (d < -0.05) "−" else "") + F.n1(kotlin.math.abs(d)) + " an",
                    style = TextStyle(color = col, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Sora))
                Text("depuis la semaine dernière", style = OType.caption.copy(color = BioO.lilac), maxLines = 1)
                Icon(Lucide.chevronRight, null, Modifier.size(14.dp), tint = O.text2)
            }
        }
    }
}
