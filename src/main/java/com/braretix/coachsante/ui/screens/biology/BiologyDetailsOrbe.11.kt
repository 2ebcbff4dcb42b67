package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import kotlin.ranges.coerceIn

// ──────────────────────────────────────────────────────────────────────────
// Plate gauge de la plage de référence et du curseur de valeur.
// ──────────────────────────────────────────────────────────────────────────
@Composable
private fun BloodRangePlate(
    m: BloodMarker,
    value: Double?,
    modifier: Modifier = Modifier,
) {
    val status = value?.let { m.status(it) }
    // With no value the tone stays neutral. Any status other than "Normal" gets the warn tone.
    val tone = when (status) {
        null -> O.text2
        "Normal" -> O.normal
        else -> O.warn
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(O.surface(0x9E161222))
            .border(1.dp, O.w(0x1AFFFFFF), RoundedCornerShape(26.dp))
            .padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            Text(
                text = buildAnnotatedString {
                    if (status != null) {
                        append("Ton intervalle est ")
                        withStyle(SpanStyle(color = tone.orbeSoft())) { append(status) }
                    } else append("Plage de référence")
                },
                style = OType.bodyStrong.copy(fontSize = 16.sp),
                modifier = Modifier.weight(1f),
            )
            if (value != null) {
                Text(
                    text = when {
                        // A value equal to either bound counts as in range. Outside it, the
                        // distance to the nearer bound is shown.
                        value > m.refHigh -> "${F.n1(value - m.refHigh)} au-dessus"
                        value < m.refLow -> "${F.n1(m.refLow - value)} en dessous"
                        else -> "dans la plage"
                    },
                    style = OType.small,
                )
            }
        }
        // BoxWithConstraints supplies the real gauge width. Every x from xOf is measured from its
        // left edge, which is why the segment widths and offsets line up.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 14.dp)) {
            val w = this.maxWidth
            val max = m.scaleMax
            val gap = 3.dp
            val lowW = xOf(w, max, m.refLow)
            val highX = xOf(w, max, m.refHigh)
            Column {
                // The segment row is 24dp tall and centred here, while the 36dp cursor spans the
                // full box, so it overhangs the row by 6dp above and below.
                Box(Modifier.fillMaxWidth().height(36.dp)) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(24.dp)
                            .align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // ── Segment "Bas" ──────────────────────────────────
                        if (m.refLow > 0) {
                            // The width is lowW minus the gap because spacedBy adds the gap after
                            // this segment, which lands Normal's left edge on lowW.
                            Segment(
                                label = "Bas",
                                width = (lowW - gap),
                                shape = RoundedCornerShape(12.dp, 4.dp, 4.dp, 12.dp),
                                bg = SolidBg(O.warn.copy(0.16f)),
                                textColor = O.accent(0xBFFFD296),
                                align = Alignment.CenterStart,
                            )
                        }

                        // ── Segment "Normal" ───────────────────────────────
                        val normalX0 = if (m.refLow > 0) lowW else 0.dp
                        // Normal ends one gap short of highX, so the weighted Élevé box starts
                        // exactly at highX. Example with w = 300dp, lowW = 60dp, highX = 200dp and
                        // a 3dp gap: Bas is 57dp, Normal starts at 60dp and is 137dp wide, and
                        // Élevé gets the remaining 100dp.
                        val normalW = (highX - normalX0 - gap)
                        Segment(
                            label = "Normal",
                            width = normalW,
                            shape = if (m.refLow > 0) RoundedCornerShape(4.dp)
                            else RoundedCornerShape(12.dp, 4.dp, 4.dp, 12.dp),
                            bg = SolidBg(O.normal.copy(0.55f)),
                            textColor = O.surface(0xFF0E2A18),
                            align = Alignment.Center,
                        )

                        // ── Segment "Élevé" ─────────────────────────────────
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(4.dp, 12.dp, 12.dp, 4.dp))
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(
                                            O.warn.copy(0.75f),
                                            O.warn.copy(0.25f),
                                        ),
                                    ),
                                )
                                .padding(end = 10.dp),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            Text(
                                "Élevé",
                                style = OType.micro.copy(
                                    color = O.text(0xD9FFE2B4),
                                    fontWeight = FontWeight.SemiBold,
                                ),
                                maxLines = 1,
                            )
                        }
                    }

                    // Curseur de la valeur, placé sur la jauge via un offset.
                    if (value != null) {
                        // The −2dp offset centres the 4dp bar on pointerX. The canvas is declared
                        // after the Row so it draws over the segments.
                        val pointerX = xOf(w, max, value)
                        Canvas(
                            modifier = Modifier
                                .offset(x = pointerX - 2.dp, y = 0.dp)
                                .size(4.dp, 36.dp)
                                .semantics { contentDescription = "Valeur ${F.n1(value)} ${m.unit}" },
                        ) {
                            // The glow deliberately extends past the 4dp canvas, from −10dp to
                            // 14dp, so it is centred on the bar's middle at 2dp.
                            this.drawRoundRect(
                                brush = Brush.radialGradient(
                                    listOf(O.accent(0xE6FFC98C), Color.Transparent),
                                    center = this.center,
                                    radius = 14.dp.toPx(),
                                ),
                                topLeft = Offset(-10.dp.toPx(), 0f),
                                size = Size(24.dp.toPx(), this.size.height),
                                cornerRadius = CornerRadius(12.dp.toPx()),
                            )
                            // The white bar is drawn after the glow so it sits on top of it.
                            this.drawRoundRect(
                                color = O.w(Color.White),
                                topLeft = Offset.Zero,
                                size = this.size,
                                cornerRadius = CornerRadius(2.dp.toPx()),
                            )
                        }
                    }
                }
                // ── Rangée des étiquettes (sous la gauge) ──────────────
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp)
                        .height(16.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val dotDx = value?.let { xOf(w, max, it) }
                    // Each tick label is shown only when far holds between its position and the
                    // value label's position, which keeps labels from piling up.
                    if (far(dotDx, 0.dp)) {
                        Text("0", style = OType.micro, modifier = Modifier.align(Alignment.CenterStart))
                    }
                    if (m.refLow > 0 && far(dotDx, lowW)) {
                        // Giving the label a 40dp width and a −20dp offset centres it on lowW.
                        Text(
                            F.n1(m.refLow),
                            style = OType.micro,
                            modifier = Modifier
                                .width(40.dp)
                                .offset(x = lowW - 20.dp, y = 0.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    if (far(dotDx, highX)) {
                        Text(
                            F.n1(m.refHigh),
                            style = OType.micro.copy(color = O.normalSoft),
                            modifier = Modifier
                                .width(40.dp)
                                .offset(x = highX - 20.dp, y = 0.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The scale maximum uses F.n0, while the other labels use F.n1.
                    if (far(dotDx, w)) {
                        Text(
                            F.n0(max),
                            style = OType.micro,
                            modifier = Modifier.align(Alignment.CenterEnd),
                        )
                    }
                    // dotDx is null exactly when value is null. Both are tested so value is
                    // smart-cast to non-null.
                    if (value != null && dotDx != null) {
                        // Valeur en gras sous le curseur, bornée pour rester dans la largeur de la jauge.
                        val dotX = (dotDx - 22.dp).coerceIn(0.dp, w - 44.dp)
                        Text(
                            F.n1(value),
                            style = OType.micro.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                            modifier = Modifier
                                .width(44.dp)
                                .offset(x = dotX, y = 0.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
        Text(
            text = "Plage de référence usuelle des laboratoires (adulte)",
            style = OType.small.copy(color = O.text3),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
