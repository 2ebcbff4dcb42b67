/*
 * Shows the recovery dialog for a workout session found after the app closed, offering resume,
 * save as is, or discard. One remembered flag picks which of two dialogs renders: the first
 * dialog's red "Abandonner" button sets it, swapping in a confirmation; dismissing that
 * confirmation clears it and brings the first dialog back. Only the confirmation's main button
 * calls onDiscard.
 */
package com.braretix.coachsante.ui.screens.strength

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.strength.SessionRecovery
import com.braretix.coachsante.strength.WorkoutSession
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbeGhostButton

/**
 * Séance retrouvée. Commence par les choix non destructeurs
 * (reprendre / enregistrer telle quelle) ; l'abandon passe par
 * une seconde confirmation.
 */
@Composable
fun SessionRecoveryDialog(
    s: WorkoutSession,
    onResume: () -> Unit,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    onLater: () -> Unit,
) {
    // The flag survives recompositions but starts false again if the dialog leaves composition.
    var confirmDiscard by remember { mutableStateOf(false) }
    if (confirmDiscard) {
        // Plural endings follow doneSets: 1 reads "1 série faite", 3 reads "3 séries faites", and
        // 0 stays singular.
        OrbeDialog(
            dismissible = true,
            onDismiss = { confirmDiscard = false },
            eyebrow = "Abandonner la séance ?",
            body = "« ${s.name} » et ses ${s.doneSets} série" +
                (if (s.doneSets > 1) "s" else "") + " faite" +
                (if (s.doneSets > 1) "s" else "") + " seront supprimées. C'est définitif.",
            cta = "Abandonner",
            onCta = onDiscard,
            secondary = "Garder",
        )
        // Returning here keeps the two dialogs from showing together.
        return
    }
    // Dismissing this dialog calls onLater, none of the three choices.
    OrbeDialog(
        onDismiss = onLater,
        eyebrow = "Séance retrouvée",
        body = "Halyn s'est fermé pendant « ${s.name} » (${SessionRecovery.summary(s)}). Rien n'est perdu.",
        cta = "Reprendre", onCta = onResume,
        secondary = null,
        secondaryContent = {
            OrbeGhostButton("Enregistrer telle quelle", onClick = onSave, modifier = Modifier.fillMaxWidth(),
                height = 48.dp)
            OrbeGhostButton("Abandonner", onClick = { confirmDiscard = true },
                modifier = Modifier.fillMaxWidth(), height = 48.dp,
                contentColor = O.danger)
        },
    )
}
