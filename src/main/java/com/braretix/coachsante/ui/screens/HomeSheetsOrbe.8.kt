package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSheet

/** Sheet qui liste les actions rapides. Style orbe. */
@Composable
fun OrbeQuickActionsList(
    rows: List<Triple<String, ImageVector, () -> Unit>>,
    onDismiss: () -> Unit
) {
    // The same onDismiss closes the sheet on dismissal and is also called by every row before its
    // action.
    OrbeSheet(onDismiss = onDismiss, title = "Actions rapides") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each Triple is destructured as label, icon and click action; rows appear in list
            // order, and an empty list renders no rows.
            for ((label, icon, action) in rows) {
                // Ferme la sheet avant de lancer l'action choisie
                OrbeRow(
                    title = label,
                    onClick = {
                        onDismiss()
                        action()
                    },
                    icon = icon,
                    iconContainer = O.effortSoft,
                    showChevron = true
                )
            }
        }
    }
}
