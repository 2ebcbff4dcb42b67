package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.Landscape
import com.braretix.coachsante.ui.orbe.OrbePage
import java.time.LocalDate

// Pull-to-refresh action: flags the pull as handled, then starts a sync.
private fun onOrbeHomeRefresh(sync: () -> Unit, pulled: MutableState<Boolean>) {
    // The flag is set before sync() is called, so anything sync() runs at once already sees the
    // pull as handled.
    pulled.value = true
    sync()
}

// Content of the home screen's pull-to-refresh box: the orbe page with its
// header and scrolling list; horizontal swipes change the shown day.
@Composable
internal fun BoxScope.OrbeHomeRefreshContent(
    atmosphere: Atmosphere,
    swipe: FloatArray,
    threshold: Float,
    epochDay: MutableLongState,
    bottomPadding: Dp,
    scores: DayScores,
    date: LocalDate,
    today: LocalDate,
    companion: BuddyMood,
    insight: Function3<*, *, *, Unit>,
    metrics: DayMetrics,
    watchGap: MissingData.Gap,
    watchConfirmed: State<WatchCheck.Confirmed?>,
    nav: HomeNav,
    container: AppContainer,
    healthState: State<HealthState>,
    sync: () -> Unit,
    settings: State<AppSettings>,
    demoSwitch: (Boolean) -> Unit,
    layout: List<*>,
    hour: Int,
    planned: List<*>,
    readiness: Readiness,
    plannedEffort: PlannedEffort,
    now: State<Long>,
    calendarOpen: MutableState<Boolean>,
    echo: MutableState<*>,
    bubble: MutableState<Boolean>,
) {
    // Night shows a forest, every other atmosphere shows hills.
    val landscape = if (atmosphere == Atmosphere.NUIT) Landscape.FOREST else Landscape.HILLS
    // pointerInput is keyed on Unit, so the swipe detector starts once and is not restarted on
    // recomposition. It keeps the swipe array, threshold and epochDay state it first captured.
    // Writes to the array and the state are still seen, but a new threshold value is not.
    OrbePage(
        atmosphere = atmosphere,
        orbeSize = 460.dp,
        bottomPadding = bottomPadding,
        spacing = 12.dp,
        modifier = Modifier.pointerInput(Unit) { detectDaySwipe(swipe, threshold, epochDay) },
        landscape = landscape,
        header = {
            OrbeHomeHeader(
                date, today, container, now, settings, calendarOpen, epochDay, nav, healthState, sync,
            )
        },
        content = {
            orbeHomeList(
                date, today, container, nav, sync, scores, layout, hour, companion, echo, bubble,
                insight, metrics, watchGap, watchConfirmed, healthState, settings, demoSwitch,
                planned, readiness, plannedEffort, now,
            )
        },
    )
}
