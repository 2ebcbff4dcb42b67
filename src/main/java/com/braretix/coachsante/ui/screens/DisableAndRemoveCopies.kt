package com.braretix.coachsante.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.cloud.AppleHcSync
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun disableAndRemoveCopies(c: AppContainer, msg: MutableState<String>, s: CoroutineScope, sc: MutableState<Boolean>, ctx: Context) {
  // Sync is switched off first, so it stays off even if the removal below fails.
  AppleHcSync.setEnabled(c, false)
  // Un échec de suppression est signalé comme tel à l'utilisateur.
  val n = try { AppleHcSync.removeAll(c) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
  msg.value = if (n != null) "$n copies retirées." else "Échec de la suppression des copies."
  // The rescan runs after the message is set, whatever the removal returned.
  rescan(c, s, sc, ctx)
}
