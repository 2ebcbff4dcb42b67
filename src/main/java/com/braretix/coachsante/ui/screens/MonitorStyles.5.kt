package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

/**
 * Draws a caption header, then one clickable row per vital. An empty list still shows the header.
 */
@Composable
private fun SignalsGap(rows: List<Vital>, tap: (Vital) -> Unit) {
    Column(Modifier.signalsPlate().padding(top = 12.dp, bottom = 6.dp)) {
        // Mêmes largeurs fixes que les lignes (LabelCell 92 / GapTrack / ValueText 70)
        // pour que les légendes du haut s'alignent sur la piste.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.width(92.dp))
            // Each caption has weight 1f, so each takes a third of the track. The 8.dp padding
            // matches GapTrack's padding so "normale" sits over the track's centre.
            Row(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text("plus bas", Modifier.weight(1f), style = OType.micro)
                Text("normale", Modifier.weight(1f), textAlign = TextAlign.Center,
                    style = OType.micro.copy(color = O.normal, fontWeight = FontWeight.SemiBold))
                Text("plus haut", Modifier.weight(1f), textAlign = TextAlign.End, style = OType.micro)
            }
            Spacer(Modifier.width(70.dp))
        }
        rows.forEach { v ->
            val onClick = remember(tap, v) { { tap(v) } }
            Row(
                Modifier.fillMaxWidth().coachClickable(onClick = onClick)
                    .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                LabelCell(v, Modifier.width(92.dp))
                GapTrack(v, Modifier.weight(1f).height(18.dp).padding(horizontal = 8.dp))
                // This 70.dp must stay equal to the header's end Spacer, or the captions drift off
                // the track.
                Box(Modifier.width(70.dp), contentAlignment = Alignment.CenterEnd) { ValueText(v, 15) }
            }
        }
    }
}
