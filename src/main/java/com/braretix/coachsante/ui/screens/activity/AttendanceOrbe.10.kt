package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.strength.HoursInsights
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

/**
 * Card listing the insight lines, each with a dot coloured by its tone.
 */
@Composable
private fun HoursVerdict(lines: List<HoursInsights.Line>) {
    // An empty list draws nothing at all, not an empty card.
    if (lines.isEmpty()) return
    val shape = RoundedCornerShape(22.dp)
    // Descendants are merged so a screen reader reads the heading and every line as one card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.plate)
            .border(1.dp, O.w(0x1AFFFFFF), shape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(O.normal.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // The content description is null because the icon is decorative; the heading text
                // carries the meaning.
                Icon(
                    Lucide.chartColumn, null,
                    modifier = Modifier.size(15.dp), tint = O.normal,
                )
            }
            Text(
                "Ce que montrent tes séances",
                modifier = Modifier.weight(1f),
                style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
            )
            Text(
                "CALCUL",
                style = OType.micro.copy(
                    color = O.text3, fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                ),
            )
        }
        for (line in lines) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This when has no else branch, so any new Tone value must get a colour here.
                val dotColor = when (line.tone) {
                    HoursInsights.Tone.GOOD -> O.normal
                    HoursInsights.Tone.WARN -> O.alert
                    HoursInsights.Tone.NEUTRAL -> O.text3
                }
                // The 7dp top padding centres the 7dp dot on the first 20sp text line ((20 − 7) /
                // 2 ≈ 7), and Top alignment keeps it there when the text wraps. At larger font
                // scales the line grows but the padding does not.
                Box(
                    modifier = Modifier
                        .padding(top = 7.dp)
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(dotColor),
                )
                Text(
                    line.text,
                    modifier = Modifier.weight(1f),
                    style = OType.body.copy(
                        color = O.textSoft, fontSize = 14.sp, lineHeight = 20.sp,
                    ),
                )
            }
        }
    }
}
