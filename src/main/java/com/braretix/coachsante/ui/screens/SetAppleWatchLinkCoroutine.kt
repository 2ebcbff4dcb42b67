/*
 * Suspending wrapper that passes the Apple Watch link flag to setAppleLink.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.cloud.OrbeCloud

suspend fun setAppleWatchLink(cloud: OrbeCloud, v: Boolean) {
    cloud.setAppleLink(v)
}
