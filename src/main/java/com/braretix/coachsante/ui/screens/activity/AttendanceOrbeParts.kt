package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbeColors
import com.braretix.coachsante.ui.orbe.TextL

// Pieces of the attendance sheet (AttendanceOrbe.kt) that the tree did not hold.

/** Puce de période (mois · année · tout) : choisie, elle prend l'encre du texte. */
@Composable
internal fun PeriodChip(label: String, selected: Boolean, onClick: () -> Unit) {
    OrbeChip(label, selected = selected, onClick = onClick, modifier = Modifier.padding(end = 8.dp))
}

/** Petit chiffre de bilan : la valeur en grand, son libellé dessous. */
@Composable
internal fun MiniStat(label: String, value: String, color: Color = OrbeColors.Void.text, modifier: Modifier = Modifier) {
    Column(modifier.padding(vertical = 4.dp)) {
        TextL(value, color = color, size = 22, weight = FontWeight.SemiBold)
        TextL(label, color = OrbeColors.Void.textDim, size = 12)
    }
}
