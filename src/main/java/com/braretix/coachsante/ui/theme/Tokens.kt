package com.braretix.coachsante.ui.theme

import androidx.compose.runtime.compositionLocalOf

/**
 * Ambient surface tone, so nested composables can resolve night/day colors without threading a
 * flag through every composable. Read via `LocalTone.current`.
 */
val LocalTone = compositionLocalOf { Tone.DEFAULT }
