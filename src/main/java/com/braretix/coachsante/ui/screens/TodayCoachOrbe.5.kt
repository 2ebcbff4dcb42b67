package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.braretix.coachsante.scoring.SleepSummary

@Composable
fun OrbeNewNightDialog(
    sl: SleepSummary,
    text: String,
    still: Boolean,
    inapt: Boolean,
    onReset: () -> Unit,
    onKeep: () -> Unit,
    onPause: () -> Unit,
    onStayLowered: () -> Unit,
) {
    // Back press, outside taps and an empty dismiss handler keep the dialog open until one of the
    // callbacks is chosen.
    Dialog(onDismissRequest = { /* bloqué : choix obligatoire */ },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        // Arguments are positional and ordered differently from this function's parameters.
        OrbeNewNightDialogContent(still, text, sl, onKeep, onReset, inapt, onPause, onStayLowered)
    }
}
