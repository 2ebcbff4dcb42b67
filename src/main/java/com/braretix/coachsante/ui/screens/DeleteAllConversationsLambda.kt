/*
 * Deletes every listed conversation through the container's chat store, one at a time in list
 * order, then clears the selected conversation id.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.ConversationEntity

private class DeleteAllConversationsLambda(
    private val conversations: List<ConversationEntity>,
    private val container: AppContainer,
    private val current: MutableState<String?>,
) {
    suspend operator fun invoke() {
        conversations.forEach { conv ->
            container.space.chat.delete(conv.id)
        }
        // Cleared even when the selected id was not in the list; skipped if any delete throws.
        current.value = null
    }
}
