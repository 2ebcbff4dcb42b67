package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.prefs.MonitorStyle
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Lucide

// Content of the settings sheet shown by SignalsSettingsSheet: one selectable row per monitor style.
@Composable
private fun ColumnScope.SignalsSettingsSheetContent(
    current: MonitorStyle,
    onPick: (MonitorStyle) -> Unit,
    onEditHome: () -> Unit,
) {
    // Rows follow the declaration order of MonitorStyle. Since current is itself an entry, exactly
    // one row is always marked selected.
    MonitorStyle.entries.forEach { s ->
        val selected = s == current
        // Clip comes before background so the plate fill follows the rounded corners. Padding
        // comes after coachClickable, so the whole padded row is clickable. A selected row gets a
        // thicker, highlighted border.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                .background(O.plate)
                .border(if (selected) 1.5.dp else 1.dp, if (selected) O.normal else O.border, RoundedCornerShape(20.dp))
                .coachClickable { onPick(s) }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text take the leftover width, which pushes the indicator to the
            // row's end.
            Column(Modifier.weight(1f)) {
                Text(s.label, style = OType.body.copy(fontWeight = FontWeight.SemiBold))
                Text(s.desc, style = OType.small)
            }
            Spacer(Modifier.width(10.dp))
            // Radio-style marker that is filled and outlined in the selected color only for the
            // current style.
            Box(
                Modifier.size(22.dp).clip(CircleShape)
                    .background(if (selected) O.normal else Color.Transparent)
                    .border(1.5.dp, if (selected) O.normal else O.line, CircleShape),
                contentAlignment = Alignment.Center) {
                // The check passes no content description.
                if (selected) Icon(Lucide.check, null, Modifier.size(14.dp), tint = Color.White)
            }
        }
    }

    // Point d'entrée de la configuration de l'accueil.
    OrbeGhostButton("Choisir les sections de l'accueil", onEditHome, Modifier.fillMaxWidth(), height = 44.dp)
}
