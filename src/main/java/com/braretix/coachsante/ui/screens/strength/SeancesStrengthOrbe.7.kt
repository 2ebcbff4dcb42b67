package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.ExerciseStat

private object OrbeColor {
    val OnSurface = OrbePalette.TextPrimary
    val OnSurfaceVar = OrbePalette.TextMuted
}

/** Carte d'exercice de Mes exercices (Orbe) : thumbnail + nom + n× · volume + ›, éditorial. */
@Composable
private fun OrbeExerciseStatCard(container: AppContainer, s: ExerciseStat, onClick: () -> Unit) {
    SeancePlate(Modifier.bleed(4.dp), radius = 24.dp, padding = PaddingValues(14.dp), onClick = onClick) {
        vendorExerciseThumb(container, s.exerciseId, 56.dp)
        // Weight 1f gives the text column the width left after the 56.dp thumb and the chevron, so
        // long names shrink instead of pushing the chevron off the card.
        Column(Modifier.weight(1f)) {
            // One line with ellipsis keeps every card the same height, whatever the name length.
            Text(s.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = OrbeColor.OnSurface,
                maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            Text("${s.sessions}× · ${s.prettyVolume} charge", fontSize = 12.5.sp,
                color = OrbeColor.OnSurfaceVar, maxLines = 1)
        }
        // No content description because the chevron is decorative; the whole plate handles the
        // click.
        Icon(Icons.Default.ChevronRight, null, tint = Fog, modifier = Modifier.size(22.dp))
    }
}
