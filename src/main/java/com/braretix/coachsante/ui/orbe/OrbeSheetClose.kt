package com.braretix.coachsante.ui.orbe

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Durée de la sortie animée d'une feuille Orbe, en millisecondes. */
internal const val ORBE_SHEET_EXIT_MS = 220

/**
 * Ferme une feuille Orbe : la fait sortir ([visible] à faux), puis prévient [onDismiss] à la fin
 * de l'animation. [closing] évite un second appel pendant la sortie.
 */
internal fun closeOrbeSheet(
    scope: CoroutineScope,
    closing: MutableState<Boolean>,
    onDismiss: () -> Unit,
    visible: MutableState<Boolean>,
) {
    if (closing.value) return
    closing.value = true
    visible.value = false
    scope.launch {
        delay(ORBE_SHEET_EXIT_MS.toLong())
        onDismiss()
    }
}
