/*
 * Handles one press on the mic button, telling a tap from a hold by the long-press timeout. A tap
 * stops dictation if it was listening when the finger went down; otherwise it starts dictation
 * through beginOrbeMicButton. A hold raises pendingHold and starts dictation if needed. On release
 * it stops dictation, unless that start returned false.
 */
package com.braretix.coachsante.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.braretix.coachsante.ui.components.Dictation

private suspend fun AwaitPointerEventScope.micGesture(
    dictation: Dictation,
    listening: MutableState<Boolean>,
    pendingHold: MutableState<Boolean>,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    muted: MutableState<Boolean>,
    base: MutableState<String>,
    context: Context,
    currentText: State<String>,
) {
    awaitFirstDown()
    val wasListening = listening.value
    // A cancelled pointer also yields null here, so it is handled as a hold.
    val tapUp = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        waitForUpOrCancellation()
    }

    if (tapUp != null) {
        if (wasListening) dictation.stop()
        else {
            pendingHold.value = false
            beginOrbeMicButton(permission, muted, base, dictation, context, currentText)
        }
        return
    }

    pendingHold.value = true
    val startedByThisHold = if (wasListening) true else beginOrbeMicButton(permission, muted, base, dictation, context, currentText)
    waitForUpOrCancellation()
    if (startedByThisHold) dictation.stop()
    pendingHold.value = false
}
