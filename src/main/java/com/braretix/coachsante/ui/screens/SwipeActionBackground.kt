/*
 * Draws the layer shown behind a conversation row while it is being swiped, based on the swipe
 * state's current direction. A start-to-end drag shows a pin label whose wording depends on
 * whether the row's id is already in the pinned set. An end-to-start drag shows a delete label
 * aligned to the end edge. The pinned set is only read here and never changed.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.db.ConversationEntity
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide

// Fond d'action pendant le swipe — vers la droite = Épingler/Désépingler (violet),
// vers la gauche = Supprimer (rouge). S'affiche seulement quand le swipe
// est engagé dans une direction (dismissDirection != Settled).
class SwipeActionBackground(
    private val swipe: SwipeToDismissBoxState,
    private val pinned: Set<String>,
    private val entity: ConversationEntity,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(swipeScope: RowScope) {
        // This is read during composition, so the background follows direction changes as the user
        // drags.
        val dir = swipe.dismissDirection
        val toPin = dir == SwipeToDismissBoxValue.StartToEnd
        val toDelete = dir == SwipeToDismissBoxValue.EndToStart
        // Only the two drag directions get a tint; Settled, or any other value, falls through to
        // transparent so nothing shows behind a row at rest.
        val bg = when {
            toPin -> O.accent(0x40B9A6FF)
            toDelete -> O.accent(0x40E5484D)
            else -> Color.Transparent
        }
        // The clip keeps the tint inside 18.dp rounded corners, and the padding keeps the icon and
        // text away from the row edges.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(18.dp))
                .background(bg)
                .padding(horizontal = 18.dp),
            contentAlignment = if (toDelete) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // toPin and toDelete cannot both be true, so at most one of these two rows is drawn.
            if (toPin) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Lucide.pin, contentDescription = null, modifier = Modifier.size(18.dp), tint = intelLilacSoft)
                    Spacer(Modifier.width(8.dp))
                    // The label names the action that will happen: an id already in pinned shows
                    // the unpin wording.
                    Text(
                        if (pinned.contains(entity.id)) "Désépingler" else "Épingler",
                        style = OType.small.copy(color = intelLilacSoft, fontWeight = FontWeight.SemiBold),
                    )
                }
            }
            if (toDelete) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Supprimer", style = OType.small.copy(color = O.alert, fontWeight = FontWeight.SemiBold))
                    Spacer(Modifier.width(8.dp))
                    // The icon comes after the text so it sits at the outer edge on the delete
                    // side.
                    Icon(Lucide.trash2, contentDescription = null, modifier = Modifier.size(18.dp), tint = O.alert)
                }
            }
        }
    }
}
