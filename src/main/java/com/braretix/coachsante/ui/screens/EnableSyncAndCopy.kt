/*
 * Switches AppleHcSync on, sets the on flag, then starts a copy through runCopy with the same
 * message, scope and state.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.cloud.AppleHcSync
import kotlinx.coroutines.CoroutineScope

internal suspend fun enableSyncAndCopy(c: AppContainer, on: MutableState<Boolean>, s: CoroutineScope, msg: MutableState<String>, sc: MutableState<Boolean>, ctx: Context) {
  AppleHcSync.setEnabled(c, true)
  // This line runs only after setEnabled returns, so a throw there leaves the flag unchanged.
  on.value = true
  runCopy(s, msg, c, sc, ctx)
}
