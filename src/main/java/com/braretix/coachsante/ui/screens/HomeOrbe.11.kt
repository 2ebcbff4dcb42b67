package com.braretix.coachsante.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.BuddyPoke
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.components.nextPoke
import com.braretix.coachsante.ui.theme.LocalReduceMotion

@Composable
fun OrbeTriple(
    sleep: Int?,
    recovery: Int?,
    effort: Int?,
    mood: BuddyMood,
    animate: Boolean,
    modifier: Modifier = Modifier,
    effortTarget: IntRange? = null,
) {
    val reduce = LocalReduceMotion.current
    // Progress starts at 0 only when animation is requested and reduce-motion is off; otherwise
    // the orbe is drawn complete from the first frame.
    val p = remember { Animatable(if (animate && !reduce) 0f else 1f) }
    LaunchedEffect(Unit) {
        // Runs once per entry into composition; when progress already starts at 1, no tween is
        // launched.
        if (p.value < 1f) p.animateTo(1f, tween(1200))
    }
    Box(modifier.size(250.dp), contentAlignment = Alignment.TopCenter) {
        Canvas(Modifier.size(250.dp)) { orbeTripleCanvasDraw(sleep, recovery, effort, effortTarget, p, this) }
        // Le buddy au centre de l'orbe — fond transparent, l'animation suffit.
        // Les taps des 2 dernières secondes sont comptés pour repérer une rafale.
        var poke by remember { mutableStateOf<BuddyPoke?>(null) }
        val taps = remember { ArrayList<Long>() }
        val haptic = LocalHapticFeedback.current
        OrbeBuddy(
            mood,
            204.dp,
            Modifier.offset(y = 29.dp).pointerInput(Unit) {
                detectTapGestures { offset ->
                    val now = System.currentTimeMillis()
                    // Taps older than 2 s are dropped before the new one is added, so taps.size is
                    // at least 1 and counts the current burst.
                    taps.removeAll { now - it > 2_000 }
                    taps.add(now)
                    // Position relative au centre du buddy dans l'orbe
                    // (normalisée ±1 = bord de l'illustration).
                    val nx = ((offset.x / size.width) - 0.5f) / 0.3f
                    val ny = ((offset.y / size.height) - 0.47f) / 0.3f
                    poke = nextPoke(nx, ny, poke, taps.size)
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            },
            showBackground = false,
            pokeMood = poke,
            animated = true,
        )
    }
}
