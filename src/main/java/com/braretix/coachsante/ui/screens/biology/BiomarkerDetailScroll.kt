package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.lazy.LazyListState

import com.braretix.coachsante.ui.screens.activity.IntervalSpec

/** With an [IntervalSpec] the target item sits one row further down the list. */
suspend fun scrollToBiomarkerDetail(list: LazyListState, interval: IntervalSpec?) {
  // Both values are fixed list positions, so adding rows above the target means updating both.
  val index = if (interval != null) 5 else 4
  list.animateScrollToItem(index)
}
