package com.braretix.coachsante.ui.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState

/**
 * Ambient surface tone, so nested composables can resolve night/day colors without threading a
 * flag through every composable. Read via `LocalTone.current`.
 */
val LocalTone = compositionLocalOf { Tone.DEFAULT }

/** Vrai quand le système demande de réduire les animations ; posé par [CoachTheme]. */
val LocalReduceMotion = staticCompositionLocalOf { false }

/** Zone de flou (haze) sous le chrome du bas ; null hors d'un écran qui en pose une. */
val LocalHazeState = compositionLocalOf<HazeState?> { null }

/** Pas d'espacement de la grille de 4 dp. */
object CoachTokens {
    val Space2 = 8.dp
}
