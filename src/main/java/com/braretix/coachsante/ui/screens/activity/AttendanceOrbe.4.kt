/*
 * Private Compose pieces for an attendance screen: a period enum with French labels, a legend row,
 * and a stat tile. Legend draws three legendDot entries, and Stat stacks a centred caption over a
 * large coloured value; both read styling only from O, OType and HalynShapes and hold no state.
 */
package com.braretix.coachsante.ui.screens.activity

// Left out of the build: the versions of AttPeriod (ALL = "Tout"; AttPeriod.kt is kept), Legend and Stat that AttendanceOrbe.kt does not keep.

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.orbe.O
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.orbe.OType
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.text.style.TextAlign

/**
 * Each label is the French text shown for its period, and declaration order sets the order of
 * values().
 */
private enum class AttPeriod(val label: String) {
    MONTH("Mois"),
    YEAR("Année"),
    ALL("Tout"),
}


@Composable
private fun Legend() {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        legendDot(O.normal, "fait")
        legendDot(O.alert, "raté")
        // This entry fades text3 to 45% alpha, so it reads dimmer than the solid normal and alert
        // dots.
        legendDot(O.text3.copy(alpha = .45f), "non suivi")
    }
}

@Composable private fun legendDot(color: androidx.compose.ui.graphics.Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Clipping before background keeps the 8 dp fill round.
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Text(label, style = OType.micro)
    }
}


@Composable private fun Stat(label: String, value: String, color: androidx.compose.ui.graphics.Color, modifier: Modifier) {
    val e = O
    // The caller's modifier comes first, so its size or weight applies before the clip, and clip
    // and border share the Tile shape so the outline follows the corners.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = modifier.clip(com.braretix.coachsante.ui.theme.HalynShapes.Tile)
            .background(e.glass2).border(1.dp, e.glassBorder, com.braretix.coachsante.ui.theme.HalynShapes.Tile)
            .padding(vertical = 10.dp)) {
        Text(label, style = OType.caption, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        Text(value, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
            style = OType.heroNumber.copy(color = color, fontSize = 22.sp))
    }
}
