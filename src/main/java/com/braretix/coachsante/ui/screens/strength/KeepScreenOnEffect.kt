package com.braretix.coachsante.ui.screens.strength

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Coupe le maintien de l'écran allumé quand l'effet est libéré. */
class KeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    /**
     * Always clears the flag, even if something else on this view had turned it on.
     */
    override fun dispose() { view.keepScreenOn = false }
}
