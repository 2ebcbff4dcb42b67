package com.braretix.coachsante.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

// Vital signal rings laid out three per row; each cell shows its ring, value, unit,
// short label and status line. Short rows are padded with empty weighted spacers.
@Composable
private fun SignalsRings(rows: List<Vital>, tap: (Vital) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(3) makes every row 3 items except possibly the last; an empty list draws no rows
        // at all.
        rows.chunked(3).forEach { three ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                three.forEach { v ->
                    Column(
                        Modifier.weight(1f)
                            .clip(RoundedCornerShape(22.dp))
                            .background(O.plate)
                            .border(1.dp, O.border, RoundedCornerShape(22.dp))
                            .coachClickable { tap(v) }
                            .padding(horizontal = 6.dp, vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The value and unit sit on top of the ring, inside the same 78 dp box, so
                        // the ring size must match this box.
                        Box(Modifier.size(78.dp), contentAlignment = Alignment.Center) {
                            Ring(v, Modifier.size(78.dp))
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                // A missing value shows a dash in the dimmer text3 colour, so it
                                // does not read as a real number.
                                Text(v.value ?: "—", maxLines = 1, style = OType.number.copy(color = if (v.value == null) O.text3 else O.text, fontSize = 17.sp, lineHeight = 20.sp))
                                Text(v.unit, style = OType.micro.copy(fontSize = 10.sp, lineHeight = 12.sp))
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(v.short, maxLines = 1, style = OType.small.copy(color = O.text, fontWeight = FontWeight.Medium))
                        // Both the status text and its colour come from the vital. maxLines = 1
                        // keeps every cell in a row the same height.
                        Text(v.statusLine(), maxLines = 1, style = OType.micro.copy(color = v.statusColor(), fontWeight = FontWeight.SemiBold))
                    }
                }
                // Pads a short last row so each real cell keeps one third of the width; for 7
                // vitals the rows are 3, 3 and 1, and the last row gets 2 empty spacers.
                repeat(3 - three.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/* ---------- Fenêtres temporelles (typage & durée) ---------- */

@Composable
private fun TypeSeg(@StringRes labelRes: Int, state: String, flex: androidx.compose.ui.Modifier, onClick: () -> Unit) = Box(
    flex
        .clip(RoundedCornerShape(8.dp))
        .background(if (state == "on") O.teal else O.bg2)
        .border(
            1.dp,
            when (state) { "on" -> O.border; "na" -> Color.Transparent; else -> O.border },
            RoundedCornerShape(8.dp),
        )
        .coachClickable(enabled = state != "na") { onClick() }
        .padding(vertical = 5.dp),
    contentAlignment = Alignment.Center,
) { Text(stringResource(labelRes), style = OType.micro.copy(color = if (state == "on") O.onTeal else if (state == "can") O.text else O.text3, fontWeight = FontWeight.SemiBold)) }

/**
 * Unlike TypeSeg, a duration segment has no disabled state and can always be clicked. The caller
 * passes the weight in flex.
 */
@Composable
private fun DurSeg(label: String, active: Boolean, flex: androidx.compose.ui.Modifier, onClick: () -> Unit) = Box(
    flex
        .clip(RoundedCornerShape(8.dp))
        .background(if (active) O.tealBg else O.bg2)
        .border(1.dp, if (active) O.tealBorder else O.border, RoundedCornerShape(8.dp))
        .coachClickable { onClick() }
        .padding(vertical = 5.dp),
    contentAlignment = Alignment.Center,
) { Text(label, style = OType.micro.copy(color = if (active) O.teal else O.text2, fontWeight = FontWeight.SemiBold)) }
