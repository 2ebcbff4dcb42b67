/*
 * Renders one history row inside a swipe box. A start-to-end swipe toggles the pin through onPin
 * and snaps back, while an end-to-start swipe calls onDelete and lets the row dismiss.
 * Conversations that IntelligenceThreads.isGhost flags cannot be swiped start-to-end and never get
 * pinned. The background and the row body are built by SwipeActionBackground and
 * ConversationRowContent.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.data.db.ConversationEntity

// Swipes d'une ligne : gauche = supprimer, droite = épingler
// (désactivé pour une conversation fantôme).

@Composable
internal fun LazyItemScope.ConversationItem(
    items: List<ConversationEntity>,
    index: Int,
    onPin: (String, Boolean) -> Unit,
    pinned: Set<String>,
    onDelete: (String) -> Unit,
    current: String,
    onPick: (String) -> Unit,
    rowMenu: MutableState<String?>,
    onEdit: (String) -> Unit,
) {
    val entity = items[index]
    val ghost = IntelligenceThreads.isGhost(entity.id)
    // The remembered swipe state keeps the confirm lambda from its first composition, so the
    // lambda reads pinned through this holder to get the current set.
    val latestPinned = rememberUpdatedState(pinned)
    // A swipe counts once it passes 35% of the distance: for a 400 px row, that is 140 px.
    val dismiss = rememberSwipeToDismissBoxState(
        confirmValueChange = {
            when (it) {
                SwipeToDismissBoxValue.StartToEnd -> {
                    if (!ghost) onPin(entity.id, entity.id !in latestPinned.value)
                    // Returning false refuses the dismiss, so the row slides back after a pin
                    // toggle.
                    false
                }
                SwipeToDismissBoxValue.EndToStart -> { onDelete(entity.id); true }
                else -> false
            }
        },
        positionalThreshold = { distance -> distance * 0.35f },
    )
    SwipeToDismissBox(
        state = dismiss,
        modifier = Modifier.padding(bottom = 4.dp),
        enableDismissFromStartToEnd = !ghost,
        backgroundContent = { SwipeActionBackground(dismiss, pinned, entity)(this) },
    ) {
        ConversationRowContent(entity, current, onPick, rowMenu, pinned, onPin, onEdit, onDelete)(this)
    }
}
