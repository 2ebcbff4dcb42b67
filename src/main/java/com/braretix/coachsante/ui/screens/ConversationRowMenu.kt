/*
 * Builds a history row's context-menu entries. Each entry first sets rowMenu to null, which closes
 * the menu, and then calls its callback with the conversation id.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.data.db.ConversationEntity
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.Lucide

// Menu contextuel d'une ligne d'historique : Épingler/Désépingler,
// Renommer et Supprimer la conversation.

@Composable
fun ColumnScope.ConversationRowMenu(
    entity: ConversationEntity,
    pinned: Set<String>,
    onPin: (id: String, pin: Boolean) -> Unit,
    onEdit: (id: String) -> Unit,
    onDelete: (id: String) -> Unit,
    rowMenu: MutableState<String?>,
) {
    // Ghost conversations get no pin entry, as the pin swipe in ConversationItem is also turned
    // off for them.
    if (!IntelligenceThreads.isGhost(entity.id)) {
        // Both the label and the flag come from whether the id is already in pinned, so the call
        // asks for the opposite state.
        IntelMenuItem(Lucide.pin, if (entity.id in pinned) "Désépingler" else "Épingler", {
            rowMenu.value = null; onPin(entity.id, entity.id !in pinned)
        })
    }
    IntelMenuItem(Lucide.pencil, "Renommer", {
        rowMenu.value = null; onEdit(entity.id)
    })
    IntelMenuItem(Lucide.trash2, "Supprimer la conversation", {
        rowMenu.value = null; onDelete(entity.id)
    }, color = O.alert)
}
