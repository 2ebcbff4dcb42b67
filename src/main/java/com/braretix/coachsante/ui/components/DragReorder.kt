/*
 * Lets rows of a lazy list be reordered by long-pressing a drag handle and sliding the finger
 * vertically. Each DragHandle records its bounds in root coordinates into the state's handles map.
 * The container modifier converts pointer positions into the same coordinates and, after a long
 * press inside an enlarged handle, calls start, then by for each move, then stop. Items read
 * dragging and translation to offset and lift themselves. rememberDragReorder also runs a
 * frame-paced loop that scrolls while a drag is active.
 */
package com.braretix.coachsante.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun rememberDragReorder(
    list: LazyListState,
    movable: (Any) -> Boolean,
    onMove: (from: Any, to: Any) -> Unit,
): DragReorderState {
    // Keyed on list, so passing a different LazyListState creates a fresh state.
    val state = remember(list) { DragReorderState(list) }
    val latestMove by rememberUpdatedState(onMove)
    val latestMovable by rememberUpdatedState(movable)
    // The wrappers read the updated-state holders, so the state always calls the callbacks from
    // the latest composition.
    state.onMove = { a, b -> latestMove(a, b) }
    state.movable = { latestMovable(it) }
    // While an item is dragged, scroll by the overscroll amount and re-check for swaps
    LaunchedEffect(state.dragging) {
        // The effect restarts whenever dragging changes and its loop ends once it becomes null.
        while (state.dragging != null) {
            val by = state.overscroll()
            if (by != 0f) {
                state.list.scrollBy(by)
                // Scrolling moves other rows under the dragged one, so swaps are checked again.
                state.swapIfNeeded()
            }
            // About one frame at 60 Hz between steps.
            delay(16)
        }
    }
    return state
}

fun Modifier.dragReorderContainer(state: DragReorderState): Modifier =
    onGloballyPositioned { state.listOrigin = it.positionInRoot() }
        .pointerInput(state) {
            awaitEachGesture {
                // The down is accepted even if a child already consumed it.
                val down = awaitFirstDown(requireUnconsumed = false)
                // down.position is local to the container, and adding listOrigin puts it in the
                // root coordinates that the handle bounds use.
                val pt = down.position + state.listOrigin
                // Each bound grows by 10dp per side, so a 20dp-high handle answers to touches
                // across 40dp, and the first matching entry wins.
                val grabbed = state.handles.entries
                    .firstOrNull { it.value.inflate(10.dp.toPx()).contains(pt) }
                    ?.key ?: return@awaitEachGesture
                // Null means the pointer lifted or the gesture was cancelled before the long-press
                // timeout, and then nothing starts.
                val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                if (!state.start(grabbed)) return@awaitEachGesture
                longPress.consume()
                try {
                    while (true) {
                        // The Initial pass lets the drag see and consume moves before the list's
                        // own scrolling does.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val change = event.changes.firstOrNull { it.id == longPress.id }
                            ?: break
                        if (!change.pressed) {
                            change.consume()
                            break
                        }
                        // Only the vertical step is passed on: a move from y 120 to 132 gives 12.
                        state.by(change.position.y - change.previousPosition.y)
                        change.consume()
                    }
                } finally {
                    // The finally block runs even when the gesture coroutine is cancelled, so stop
                    // is not skipped.
                    state.stop()
                }
            }
        }

fun Modifier.dragReorderItem(state: DragReorderState, key: Any): Modifier =
    zIndex(if (state.dragging == key) 1f else 0f)
        .graphicsLayer {
            translationY = state.translation(key)
            if (state.dragging == key) {
                scaleX = 1.02f
                scaleY = 1.02f
                shadowElevation = 16f
            }
        }

@Composable
fun DragHandle(state: DragReorderState, key: Any, label: String, modifier: Modifier = Modifier) {
    val haptics = LocalHapticFeedback.current
    val dragging = state.dragging == key
    LaunchedEffect(dragging) {
        // The check is repeated here, so the haptic fires when a drag starts and not when it ends.
        if (state.dragging == key) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // Removing the entry stops a handle that has left composition from being grabbed.
    DisposableEffect(key) { onDispose { state.handles.remove(key) } }
    Box(
        modifier
            .fillMaxWidth()
            .height(20.dp)
            .onGloballyPositioned { state.handles[key] = it.boundsInRoot() }
            .semantics { contentDescription = "Maintenir pour déplacer $label" },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(44.dp, 12.dp)) {
            // The grid is 8 by 2 dots: on 44dp by 12dp each cell is 5.5dp by 6dp, and each dot is
            // centred in its cell.
            val cols = 8
            val rows = 2
            val gx = size.width / cols
            val gy = size.height / rows
            for (r in 0 until rows) for (c in 0 until cols) {
                drawCircle(
                    color = Color.White
                        .copy(alpha = if (state.dragging == key) 0.9f else 0.45f),
                    radius = 1.6.dp.toPx(),
                    center = Offset((c + 0.5f) * gx, (r + 0.5f) * gy),
                )
            }
        }
    }
}
