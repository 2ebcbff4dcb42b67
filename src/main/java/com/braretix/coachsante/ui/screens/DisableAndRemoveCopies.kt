package com.braretix.coachsante.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.cloud.AppleHcSync
import kotlinx.coroutines.CoroutineScope

internal suspend fun disableAndRemoveCopies(c: AppContainer, msg: MutableState<String>, s: CoroutineScope, sc: MutableState<Boolean>, ctx: Context) {
  // Sync is switched off first, so it stays off even if the removal below fails and reports 0
  // copies.
  AppleHcSync.setEnabled(c, false)
  // Un échec de suppression compte pour 0 copie retirée.
  val n = runCatching { AppleHcSync.removeAll(c) }.getOrDefault(0)
  msg.value = "$n copies retirées."
  // The rescan runs after the message is set, whatever the removal returned.
  rescan(c, s, sc, ctx)
}
