/*
 * Closes the row menu, then calls onPin with this conversation's id and the opposite of its
 * current membership in pinned, so a pinned row becomes unpinned.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.data.db.ConversationEntity

class TogglePin(
    private val onPin: (String, Boolean) -> Unit,
    private val entity: ConversationEntity,
    private val pinned: Set<String>,
    private val rowMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = null
        onPin(entity.id, !pinned.contains(entity.id))
    }
}
