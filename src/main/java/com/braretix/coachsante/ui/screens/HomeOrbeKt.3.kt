package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate

@Composable
private fun StressPlate(d: DayMetrics?, modifier: Modifier, onClick: () -> Unit) {
    OrbePlate(
        modifier = modifier,
        onClick = onClick,
        corner = 24.dp,
        color = com.braretix.coachsante.ui.orbe.O.stress,
        contentPadding = PaddingValues(14.dp),
        shadow = 4.dp
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(com.braretix.coachsante.ui.orbe.O.stress))
            Spacer(modifier = Modifier.width(7.dp))
            Text(text = "Stress", style = OType.small)
        }
        // A null record or null average shows a dash. The subtitle depends only on stressMax: with
        // no peak it reads "Pas encore de mesure" even if an average exists, and a missing low
        // shows as a dash.
        Text(text = d?.stressAvg?.toString() ?: "—", style = OType.bigNumber)
        // Line: formaté en string pour un Text simple
        Text(
            text = if (d?.stressMax != null) "pic ${d.stressMax} · bas ${d.stressMin ?: "—"}" else "Pas encore de mesure",
            style = OType.micro
        )
    }
}

/**
 * toInt() truncates toward zero, so 64.9 shows "64 unités". A null value shows a dash. The target
 * text is fixed and not derived from current.
 */
@Composable
private fun EnergyPlate(current: Double?, modifier: Modifier, onClick: () -> Unit) {
    OrbePlate(
        modifier = modifier,
        onClick = onClick,
        corner = 24.dp,
        color = com.braretix.coachsante.ui.orbe.O.energy,
        contentPadding = PaddingValues(14.dp),
        shadow = 4.dp,
        content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the "Énergie" label beside it
                // carries the meaning.
                Icon(imageVector = Icons.Default.Bolt, contentDescription = null, tint = com.braretix.coachsante.ui.orbe.O.energy, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Énergie", style = OType.small)
            }
            Spacer(modifier = Modifier.weight(1f))
            Text(text = current?.toInt()?.toString()?.plus(" unités") ?: "—", style = OType.bigNumber)
            Text(text = "cible ~65", style = OType.micro)
        }
    )
}
