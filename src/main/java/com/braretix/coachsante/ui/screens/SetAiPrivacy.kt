/*
 * Passes the AI privacy toggle straight to Privacy.setAi with the container.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.privacy.Privacy

suspend fun setAiPrivacy(container: AppContainer, on: Boolean) {
    Privacy.setAi(container, on)
}
