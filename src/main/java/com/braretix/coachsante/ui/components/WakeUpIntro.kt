package com.braretix.coachsante.ui.components

import androidx.compose.runtime.Composable

/**
 * Intro de réveil : délègue à [WakeUpIntroOrbe].
 */
@Composable fun WakeUpIntro(enabled: Boolean) {
    // enabled is passed through unchanged; this wrapper adds no behavior.
    WakeUpIntroOrbe(enabled)
}
