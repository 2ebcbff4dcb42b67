package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import kotlin.ranges.ClosedFloatingPointRange

// Draws the range plate that shows where today sits within the band, with the status line and the band text below it.
@Composable
private fun RangePlate(t: Trend, band: ClosedFloatingPointRange<Double>, today: Double, resolved: Pair<Status, String>, unit: String) {
    // Position d'aujourd'hui sur l'axe placé vers les bornes des bandes :
    // segments Warn | Normal (x1,3) | Above ; hors-bande de 0.05 à 0.95, dans la bande clampé de 0.04 à 0.96.
    val span = (band.endInclusive - band.start).takeIf { it > 1e-9 } ?: 1.0
    // Worked example with band 60–80 (span 20). At 50, the distance is half a span, so pos = (1 −
    // 0.5) × 0.9 + 0.05 = 0.5. At 40 or lower, pos = 0.05. At 70, pos = 0.5 in the Normal segment.
    val (seg, pos) = when {
        // Below the band, the distance is flipped so values just under the bound sit at the right
        // edge of Warn, next to Normal.
        today < band.start ->
            0 to (1.0 - ((band.start - today) / span).coerceIn(0.0, 1.0)).toFloat() * 0.9f + 0.05f
        today > band.endInclusive ->
            2 to ((today - band.endInclusive) / span).coerceIn(0.0, 1.0).toFloat() * 0.9f + 0.05f
        else ->
            1 to ((today - band.start) / span).toFloat().coerceIn(0.04f, 0.96f)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(O.surface(0xBD141620))
            .border(1.dp, O.border, RoundedCornerShape(24.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Segments proportionnels + marqueur
        Row(
            modifier = Modifier.fillMaxWidth().height(14.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The third element is the segment index compared with seg. The weights must stay
            // equal to the label row's 1 / 1.3 / 1 so each label lines up under its segment.
            listOf(Triple(1f, O.warn, 0), Triple(1.3f, O.normal, 1), Triple(1f, O.above, 2))
                .forEach { (w, c, idx) ->
                    Box(modifier = Modifier.weight(w).height(14.dp), contentAlignment = Alignment.TopStart) {
                        // Only the segment holding today is fully opaque; the others fade to 30%
                        // alpha.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(10.dp)
                                .align(Alignment.Center)
                                .clip(RoundedCornerShape(5.dp))
                                .background(c.copy(alpha = if (idx == seg) 1f else 0.30f)),
                        )
                        if (idx == seg) {
                            // Min constraints are dropped so the 14dp marker keeps its own size.
                            // The layout still takes the whole segment box, so placeMarker can
                            // offset it by pos.
                            Box(modifier = Modifier.fillMaxSize().layout { m, c2 ->
                                val p = m.measure(c2.copy(minWidth = 0, minHeight = 0))
                                layout(c2.maxWidth, c2.maxHeight) { placeMarker(p, c2, pos, this) }
                            }) {
                                // The 3dp padding between the two clips leaves a ring of surface
                                // colour around a text-coloured dot.
                                Box(
                                    modifier = Modifier
                                        .size(14.dp)
                                        .clip(CircleShape)
                                        .background(O.surface(0xFF14151E))
                                        .padding(3.dp)
                                        .clip(CircleShape)
                                        .background(O.text),
                                )
                            }
                        }
                    }
                }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text("En dessous", modifier = Modifier.weight(1f), style = OType.micro)
            Text(
                "${t.format(band.start)} – ${t.format(band.endInclusive)}$unit",
                modifier = Modifier.weight(1.3f),
                style = OType.micro.copy(textAlign = TextAlign.Center),
            )
            Text("Au-dessus", modifier = Modifier.weight(1f), style = OType.micro.copy(textAlign = TextAlign.End))
        }
        val sentence = buildAnnotatedString {
            append("Aujourd'hui : ")
            // The status label is lowercased because it continues the sentence.
            withStyle(SpanStyle(color = statusSoft(resolved.first))) { append(resolved.second.lowercase()) }
        }
        Text(sentence, modifier = Modifier.padding(top = 10.dp), style = OType.bodyStrong)
        // The caption depends on t.band, not on the band argument.
        Text(
            if (t.band != null) "Ta plage personnelle, calculée sur ta base." else "Ta moyenne ± 1 écart-type sur 30 jours.",
            modifier = Modifier.padding(top = 2.dp),
            style = OType.small,
        )
    }
}
