/*
 * Deletes one conversation by id, then clears the selection only when that conversation was the
 * selected one.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer

private class DeleteConversationLambda(
    private val container: AppContainer,
    private val id: String,
    private val current: MutableState<String?>,
) {
    suspend operator fun invoke() {
        container.space.chat.delete(id)
        // Any other selection is kept: with current "b", deleting "a" leaves "b".
        if (current.value == id) current.value = null
    }
}
