package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.cloud.OrbeCloud

/** Tire les données Apple Watch via le cloud Orbe. */
internal suspend fun pullAppleWatch(cloud: OrbeCloud) {
    // No try here, so any exception from pullApple reaches the caller.
    cloud.pullApple()
}
