/*
 * Callback bound to one conversation that, when invoked, passes that conversation's id to the
 * supplied pick handler.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.db.ConversationEntity

class PickConversation(
    private val onPick: (String) -> Unit,
    private val entity: ConversationEntity,
) : () -> Unit {
    override fun invoke() {
        onPick(entity.id)
    }
}
