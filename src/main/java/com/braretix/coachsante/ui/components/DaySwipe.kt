package com.braretix.coachsante.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import kotlin.math.abs

/**
 * Glisser horizontal sur le bandeau des jours :
 * gauche = jour suivant, droite = jour précédent. Seuls les gestes nettement horizontaux
 * déclenchent le changement ; rien n'est consommé, les scrolls verticaux du contenu restent intacts.
 */
fun Modifier.daySwipe(onDelta: (Int) -> Unit): Modifier = composed {
    // Keyed on Unit so the gesture loop never restarts; the latest callback is still the one
    // called.
    val latest = rememberUpdatedState(onDelta)
    pointerInput(Unit) {
        detectDaySwipe { delta -> latest.value(delta) }
    }
}

/** Détection brute du glissement horizontal, observée en passe initiale. */
private suspend fun PointerInputScope.detectDaySwipe(onDelta: (Int) -> Unit) {
    awaitEachGesture {
        // Initial pass with requireUnconsumed = false sees the touch before children and even when
        // they consume it, so scrollable content keeps working.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var totalX = 0f
        var totalY = 0f
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id }
            if (change == null) break
            totalX = change.position.x - down.position.x
            totalY = change.position.y - down.position.y
            // Totals are updated before the release check so the lift position counts.
            if (!change.pressed) break
        }
        // Swipe gauche = jour suivant (+1), droite = jour précédent (-1) ;
        // au-delà de 64 dp et au moins deux fois plus horizontal que vertical.
        if (abs(totalX) > 64.dp.toPx() && abs(totalX) > 2f * abs(totalY)) {
            onDelta(if (totalX < 0f) +1 else -1)
        }
    }
}

/**
 * Glissement du contenu du jour : décalage horizontal animé ([offset], en px), distance d'un
 * glissement complet ([distance], en px) et mouvement réduit ([reduce]).
 */
class DaySlide(val offset: Animatable<Float, AnimationVector1D>, val distance: Float, val reduce: Boolean)

@Composable
fun rememberDaySlide(): DaySlide {
    val distance = with(LocalDensity.current) { 90.dp.toPx() }
    val reduce = LocalReduceMotion.current
    // A change of reduce builds a new Animatable, so the offset restarts at 0.
    return remember(reduce) { DaySlide(Animatable(0f), distance, reduce) }
}

/** Décalage horizontal du contenu du jour avec léger fondu selon la distance parcourue. */
fun Modifier.daySlide(s: DaySlide): Modifier = graphicsLayer {
    translationX = s.offset.value
    // Fade bottoms out at 0.3 from 90 dp, the same distance as rememberDaySlide; at 45 dp alpha is
    // 1 - 0.5 × 0.7 = 0.65.
    alpha = 1f - (abs(s.offset.value) / 90.dp.toPx()).coerceIn(0f, 1f) * 0.7f
}
