package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity

/** Persist the bedtime window (in hours) into kv. */
suspend fun saveBedtimeWindow(container: AppContainer, h: Int) =
    container.db.kv().put(KvEntity("journal.bedtime.window_h", h.toString()))
