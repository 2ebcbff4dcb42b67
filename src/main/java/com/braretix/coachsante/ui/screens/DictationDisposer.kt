/*
 * Adapts a Dictation to a DisposableEffect result, so leaving composition calls its release.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.braretix.coachsante.ui.components.Dictation

private class DictationDisposer(private val dictation: Dictation) : DisposableEffectResult {
    override fun dispose() { dictation.release() }
}
