package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.data.db.ConversationEntity

// Ouvre le menu de ligne pour cette conversation.
class OpenRowMenu(
    private val entity: ConversationEntity,
    private val rowMenu: MutableState<String?>,
) : () -> Unit {
    /**
     * rowMenu holds a single id, so opening this menu closes any other.
     */
    override fun invoke() {
        rowMenu.value = entity.id
    }
}
