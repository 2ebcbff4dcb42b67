package com.braretix.coachsante.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.screens.WakeIntroScene
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import kotlinx.coroutines.delay

/**
 * INTRODUCTION - "Réveil de l'orbe".
 *
 * Jouée une seule fois par processus. L'orbe, jusque-là endormie, grandit au centre de l'écran
 * en passant par les humeurs SLEEP, TIRED, NEUTRAL puis HAPPY, avant de disparaître.
 *
 * Pilotée par [BuddyMood] via l'[OrbeBuddy] existant.
 * Respecte « réduire les animations » (saute l'introduction).
 */
@Composable
fun WakeUpIntroOrbe(enabled: Boolean) {
    val reduce = LocalReduceMotion.current
    // Computed once: later changes to enabled or reduced motion neither start nor stop an intro
    // already decided.
    var visible by remember { mutableStateOf(enabled && !WakeUpMemory.shown && !reduce) }
    var mood by remember { mutableStateOf(BuddyMood.SLEEP) }
    val grow = remember { Animatable(0.82f) }   // l'orbe ne pop pas : elle grandit doucement

    LaunchedEffect(Unit) {
        // Skipping leaves the flag unset, so an intro disabled or reduced here can still play on a
        // later composition.
        if (!visible) return@LaunchedEffect
        // Set before animating, so leaving the screen mid-sequence does not replay it.
        WakeUpMemory.shown = true              // ne rejoue pas tant que le processus vit
        // Sequence: 500 + 150 + 900 + 450 + 450 = 2450 ms before hiding, then a 350 ms exit.
        grow.animateTo(0.90f, tween(500, easing = FastOutSlowInEasing))
        delay(150); mood = BuddyMood.TIRED; grow.animateTo(1.0f, tween(900, easing = FastOutSlowInEasing))
        mood = BuddyMood.NEUTRAL
        delay(450); mood = BuddyMood.HAPPY
        delay(450); visible = false
    }

    AnimatedVisibility(
        visible = visible,
        exit = fadeOut(tween(350)) + scaleOut(tween(350), targetScale = 1.08f)
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(O.bg),
            contentAlignment = Alignment.Center
        ) {
            // Fond de la scène d'introduction.
            WakeIntroScene(Modifier.fillMaxSize())
            // L'orbe, avec un fondu entre chaque humeur.
            Crossfade(targetState = mood, animationSpec = tween(260), label = "réveil") { m ->
                OrbeBuddy(m, size = 154.dp, modifier = Modifier.size(154.dp).scale(grow.value))
            }
        }
    }
}
