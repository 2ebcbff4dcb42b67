package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * Gestionnaire d'appui du voile du tuto : absorbe les appuis sans rien faire.
 */
internal val discoveryTourTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // The empty callback still handles taps, which keeps them from reaching content under the
    // veil.
    detectTapGestures { }
}
