package com.braretix.coachsante.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.theme.CoachColors
import com.braretix.coachsante.ui.theme.CoachType
import com.braretix.coachsante.ui.theme.Radius

// Hauteur d'une ligne de la roue horaire.
private val WheelItemHeight: Dp = 44.dp

// Feuille temporelle : deux roues (heures / minutes). `start` fournit l'heure initiale, en minutes depuis minuit.
@Composable
internal fun OrbeTimePickerSheetContent(
    onDismiss: () -> Unit,
    onPick: (minutesOfDay: Int) -> Unit,
    hourDelegate: MutableIntState,
    minuteDelegate: MutableIntState,
    start: Int,
) {
    // Writes go through the caller's MutableIntState, so the choice outlives recomposition, and
    // the preview and confirm read these states, not start.
    var hour by hourDelegate
    var minute by minuteDelegate

    // Aperçu de l'heure choisie, en gros chiffres.
    Text(
        text = "%02d:%02d".format(hour, minute),
        color = CoachColors.textPrimary,
        style = CoachType.hero,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
    )

    // The box is five rows tall, so the centred band sits on the middle row.
    Box(
        modifier = Modifier.fillMaxWidth().height(WheelItemHeight * 5),
        contentAlignment = Alignment.Center,
    ) {
        // Bandeau de sélection centré.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WheelItemHeight)
                .background(Color.White.copy(alpha = 0.07f), Radius.small),
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // start is split into the initial wheel positions: 450 minutes gives hour 450 / 60 = 7
            // and minute 450 % 60 = 30.
            WheelColumn(count = 24, initial = start / 60, onSelected = { hour = it }, modifier = Modifier.weight(1f), label = "heures")
            Text(":", color = CoachColors.textSecondary, style = CoachType.tileNumber)
            WheelColumn(count = 60, initial = start % 60, onSelected = { minute = it }, modifier = Modifier.weight(1f), label = "minutes")
        }
    }

    SheetActions(
        onCancel = onDismiss,
        onConfirm = {
            onPick(hour * 60 + minute)
        },
    )
}
