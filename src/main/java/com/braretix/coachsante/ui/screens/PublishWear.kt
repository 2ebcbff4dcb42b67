/*
 * Publishes through WearBridge; runCatching drops any thrown failure, so callers never see one.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.wear.WearBridge

suspend fun publishWear(container: AppContainer) {
    runCatching { WearBridge.publish(container) }
}
