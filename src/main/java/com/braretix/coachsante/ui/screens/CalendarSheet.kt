package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState

import java.time.LocalDate

/** Calendrier façon Orbe : délègue à [OrbeCalendarSheet]. */
@Composable
fun CalendarSheet(
    container: AppContainer,
    state: HealthState,
    selected: LocalDate,
    onPick: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) = OrbeCalendarSheet(
    container,
    state,
    selected,
    onPick,
    onDismiss,
)

/**
 * Maps a finished swipe to a day step: with threshold 40, dx -60 gives +1 and dx 25 gives 0.
 */
fun swipeDayDelta(totalDx: Float, threshold: Float): Int =
    when {
        // A distance exactly equal to the threshold still counts as a swipe.
        kotlin.math.abs(totalDx) < threshold -> 0
        totalDx < 0 -> +1   // glissé vers la gauche → jour suivant
        else -> -1          // glissé vers la droite → jour précédent
    }
