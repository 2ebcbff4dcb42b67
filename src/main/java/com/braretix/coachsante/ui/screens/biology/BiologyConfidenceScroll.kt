package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls to item 3 when there is a confidence entry, otherwise to item 2. */
suspend fun scrollToConfidence(list: LazyListState, hasConfidence: Boolean) {
  // Both indices are fixed positions, so inserting rows above the target means updating both.
  if (hasConfidence) list.animateScrollToItem(3) else list.animateScrollToItem(2)
}
