package com.braretix.coachsante

import com.braretix.coachsante.screen.ScreenTime

/**
 * Refreshes the screen-time readings, using the sleep of the following day as each night's window.
 * The fetch is wrapped in [runCatching], so a failure here never propagates to the caller.
 */
internal suspend fun refreshSleep(container: AppContainer, space: DataSpace) {
    runCatching {
        // The night for a date takes its sleep from the next day's record; a missing day gives
        // null.
        ScreenTime.refresh(
            container.app,
            space.db,
            { date -> space.health.state.value.day(date.plusDays(1))?.sleep },
            space.demo,
        )
    }
}
