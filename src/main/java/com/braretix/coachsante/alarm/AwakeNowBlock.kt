package com.braretix.coachsante.alarm

import android.content.Context
import com.braretix.coachsante.AppContainer

/** Records the awake time, then confirms awake. */
internal suspend fun awakeNowBlock(container: AppContainer, context: Context, now: Long) {
    // Saved first; confirmation below starts only after this update completes.
    WakeCoordinator.update(container) { it.copy(awakeAt = now) }
    WakeCoordinator.confirmAwake(context, now, refresh = true)
}
