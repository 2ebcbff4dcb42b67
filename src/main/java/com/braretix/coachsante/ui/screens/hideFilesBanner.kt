package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.db.KvEntity

/** Hide the files banner (persists in the kv store). */
internal suspend fun hideFilesBanner(container: AppContainer) {
    // Any stored value marks the banner hidden, and it stays hidden after restarts.
    container.db.kv().put(KvEntity("orbe_files_banner_hidden", "1"))
}
