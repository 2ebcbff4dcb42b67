package com.braretix.coachsante.ui

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.strength.SessionEngine

/** Met en pause ou reprend la séance en cours. */
internal suspend fun togglePause(container: AppContainer) =
    container.space.strength.update {
        val t = System.currentTimeMillis()
        // A non-null pausedAt means paused, so this resumes; otherwise it pauses.
        if (it.pausedAt != null) SessionEngine.resumeSession(it, t)
        else SessionEngine.pauseSession(it, t)
    }
