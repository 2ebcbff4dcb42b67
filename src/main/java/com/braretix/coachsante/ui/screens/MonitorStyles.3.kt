package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

// Draws the vital rows (label, trend line, value and status), separated by thin dividers.
@Composable
private fun SignalsTrend(rows: List<Vital>, tap: (Vital) -> Unit) {
    Column(
        modifier = Modifier.signalsPlate().padding(vertical = 4.dp),
    ) {
        rows.forEachIndexed { i, v ->
            if (i > 0) {
                Box(
                    Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(O.border),
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .coachClickable { tap(v) }
                    .padding(horizontal = 16.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LabelCell(v, Modifier.width(92.dp))
                // Weight gives the trend line whatever width remains after the fixed 92dp label
                // and 86dp value columns; the padding, placed after the weight, keeps it 8dp clear
                // of both.
                Sparkline(v, Modifier.weight(1f).height(30.dp).padding(horizontal = 8.dp))
                Column(Modifier.width(86.dp), horizontalAlignment = Alignment.End) {
                    ValueText(v)
                    // One line keeps every row the same height inside the narrow value column.
                    Text(
                        statusLine(v),
                        style = OType.micro.copy(color = statusColor(v), fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
