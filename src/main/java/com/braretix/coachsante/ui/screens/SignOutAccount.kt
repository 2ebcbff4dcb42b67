package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.cloud.OrbeCloud

/** Sign out and clear the cloud message. */
internal suspend fun signOutAccount(cloud: OrbeCloud) {
    cloud.signOut()
    // Runs only if signOut returns without throwing; otherwise the old message stays.
    cloud.message.value = null
}
