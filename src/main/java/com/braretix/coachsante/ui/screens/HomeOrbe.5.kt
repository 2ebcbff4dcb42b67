package com.braretix.coachsante.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.orbe.InsightEcho
import com.braretix.coachsante.ui.orbe.LocalInsightEcho
import com.braretix.coachsante.ui.orbe.SpeechBubble
import java.time.LocalDate

/** Un jour : les trois scores + l'humeur (targets/mood) + le
 *  [SpeechBubble] alimenté par le bloc d'insight hôte via
 *  [LocalInsightEcho]. L'écho n'est composé que si la bulle est
 *  active ; la bulle est alignée en haut à droite. */
@Composable
private fun LazyItemScope.orbeScoreItem(
    scores: DayScores?,
    date: LocalDate,
    today: LocalDate,
    todayMood: BuddyMood,
    echo: MutableState<InsightEcho?>,
    bubbleShown: MutableState<Boolean>,
    insight: @Composable (Modifier) -> Unit,
) {
    // The "home.scores" key ties this box to its tour step, so renaming the key detaches it.
    Box(
        tourTarget(Modifier.fillMaxWidth(), "home.scores"),
        contentAlignment = Alignment.Center,
    ) {
        OrbeTriple(
            sleep = scores?.sleep,
            recovery = scores?.recovery,
            effort = scores?.effort,
            // Aujourd'hui : humeur courante. Un jour passé : humeur
            // recalculée à partir de ses propres scores.
            mood = if (date == today) todayMood
            else homeMood(scores?.recovery, 14, sleep = scores?.sleep),
            animate = date == today,
            // Le créneau d'effort vient des scores du jour (absent → pas
            // de créneau).
            effortTarget = scores?.effortTarget,
        )
        // The insight block is composed only while the bubble is active, so its echo can change
        // only then.
        if (bubbleShown.value) {
            // Écho muet : le bloc d'insight est composé dans une boîte de
            // taille nulle et ne fait que poser l'écho.
            Box(Modifier.size(0.dp), contentAlignment = Alignment.TopStart) {
                // The insight block reaches this same state through LocalInsightEcho, which is how
                // the bubble below gets its value.
                CompositionLocalProvider(LocalInsightEcho provides echo) {
                    insight(Modifier)
                }
            }
        }
        // Read once so the visibility test and the bubble content use the same value within one
        // composition.
        val echoValue = echo.value
        // Visible tant que la bulle est active et que l'écho existe ; sort
        // en fondu (350 ms) et en glissant vers le bas (450 ms).
        AnimatedVisibility(
            visible = bubbleShown.value && echoValue != null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(y = (-6).dp),
            enter = fadeIn() + scaleIn(initialScale = 0.6f, transformOrigin = TransformOrigin(0.1f, 1f)),
            exit = fadeOut(tween(350)) + slideOutVertically(tween(450)) { it * 2 },
        ) {
            // The content can still be composed while the exit animation runs, so a null echo here
            // simply draws nothing instead of failing.
            echoValue?.let { SpeechBubble(it) }
        }
    }
}
