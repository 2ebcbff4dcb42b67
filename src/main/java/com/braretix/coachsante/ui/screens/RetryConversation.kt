/*
 * Pulls the conversation's pending retry turn from the chat store and restarts it through
 * ChatRunner.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.ChatMode
import com.braretix.coachsante.ai.ChatRunner
import com.braretix.coachsante.ai.ClaudeModel

/** Relance le tour à réessayer de la conversation, s'il y en a un. */
internal suspend fun retryConversation(
    container: AppContainer,
    conversationId: String,
    origin: String,
    model: ClaudeModel,
    mode: MutableState<ChatMode>,
) {
    // Null means nothing to retry, so the function returns without starting a run.
    val again = container.space.chat.takeForRetry(conversationId) ?: return
    // The mode's current value is read once, at start.
    ChatRunner.start(
        container.scope, container.space.chat, conversationId, again.first, again.second,
        origin, mode.value, model, { intelToolLabel(it) },
    )
}
