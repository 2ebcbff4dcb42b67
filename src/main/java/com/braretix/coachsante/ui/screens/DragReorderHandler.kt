/*
 * Lets the user reorder dashboard sections by long-press drag. The drag updates three pieces of
 * state that the caller also reads: the dragged section, a vertical offset and the ordered list.
 * When the offset passes half a slot height, the section swaps with its neighbour and the offset
 * is shifted back by one slot.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/** Gestionnaire de glisser-réordonner (long-press) d'une section du dashboard. */
internal fun Modifier.dragReorderHandler(
    section: HomeSection,
    dragging: MutableState<HomeSection?>,
    dragOffset: MutableFloatState,
    slot: Float,
    items: MutableState<List<Pair<HomeSection, Boolean>>>,
): Modifier = pointerInput(section) {
    // Dragging starts only after a long press. Start, end and cancel all reset the offset to 0, so
    // each drag begins at the section's current position.
    detectDragGesturesAfterLongPress(
        onDragStart = { dragging.value = section; dragOffset.floatValue = 0f },
        onDragEnd = { dragging.value = null; dragOffset.floatValue = 0f },
        onDragCancel = { dragging.value = null; dragOffset.floatValue = 0f },
        onDrag = { change, amount ->
            change.consume()
            dragOffset.floatValue = dragOffset.floatValue + amount.y
            val arr = items.value
            val i = arr.indexOfFirst { it.first == section }
            if (dragOffset.floatValue > slot / 2 && i < items.value.lastIndex) {
                // Échange la section avec sa voisine du dessous
                items.value = items.value.toMutableList().apply { add(i + 1, removeAt(i)) }
                // The offset stays relative to the section's new place: with a slot of 100, an
                // offset of 60 triggers the swap and becomes -40.
                dragOffset.floatValue = dragOffset.floatValue - slot
            } else if (dragOffset.floatValue < -slot / 2 && i > 0) {
                // Échange la section avec sa voisine du dessus
                items.value = items.value.toMutableList().apply { add(i - 1, removeAt(i)) }
                // This mirrors the downward case: an offset of -60 becomes 40.
                dragOffset.floatValue = dragOffset.floatValue + slot
            }
        },
    )
}
