/*
 * Switches AppleHcSync copying off, then sets the message shown to the user to a stop notice.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.cloud.AppleHcSync

private suspend fun disableSyncAndNotify(c: AppContainer, msg: MutableState<String>) {
  AppleHcSync.setEnabled(c, false)
  msg.value = "Copie arrêtée."
}
