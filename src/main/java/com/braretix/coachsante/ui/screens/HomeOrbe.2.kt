package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.rememberCompanionMood
import com.braretix.coachsante.ui.orbe.HomeBubbleMemory
import com.braretix.coachsante.ui.orbe.InsightEcho
import com.braretix.coachsante.ui.rememberDemoToggle
import com.braretix.coachsante.ui.rememberMergeSync
import com.braretix.coachsante.ui.rememberPlannedEffort
import java.time.LocalDate
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrbeHomeScreen(
    container: AppContainer,
    bottomPadding: Dp,
    nav: HomeNav,
    layout: List<Pair<HomeSection, Boolean>>,
    insight: @Composable (Modifier) -> Unit,
) {
    // Date affichée : aujourd'hui par défaut, modifiable via le calendrier.
    var selectedEpochDay by rememberSaveable { mutableLongStateOf(LogicalDay.today().toEpochDay()) }
    // The day is saved as an epoch-day Long so it survives recreation; the LocalDate is rebuilt
    // from it on each composition.
    val selectedDate = LocalDate.ofEpochDay(selectedEpochDay)
    // Recomputed on every composition, so the future-day limit follows the current logical day.
    val today = LogicalDay.today()
    // Ticks every 60 s so time-based values recompose without user action; the loop is cancelled
    // when the screen leaves composition.
    val now by produceState(initialValue = System.currentTimeMillis()) {
        while (true) {
            delay(60_000)
            value = System.currentTimeMillis()
        }
    }
    // Keyed on the minute tick, so hour and minute are re-read from the local clock once a minute;
    // an unkeyed remember would freeze them at first composition.
    val hour = remember(now) { java.time.LocalTime.now().hour }
    val minute = remember(now) { java.time.LocalTime.now().minute }
    val settings by container.settings.settings.collectAsStateWithLifecycle(initialValue = null)
    val demoSwitch = rememberDemoToggle(container)
    val watchConfirmed by WatchCheck.confirmed.collectAsStateWithLifecycle()

    val healthState by container.health.state.collectAsStateWithLifecycle()
    // Missing-data moment: recomputed when the health state is updated.
    val watchGap = remember(healthState.updatedAt) { MissingData.of(healthState, today) }
    // One merged sync pull.
    val sync = rememberMergeSync(container)
    val companion = rememberCompanionMood(container)
    // Calendar sheet to switch the displayed date.
    var showCalendar by remember { mutableStateOf(false) }
    if (showCalendar) {
        CalendarSheet(
            container = container,
            health = healthState,
            selected = selectedDate,
            onSelect = { d -> selectedEpochDay = d.toEpochDay() },
            onDismiss = { showCalendar = false },
        )
    }
    // Sessions planned for the displayed date, derived from routines, history and skipped slots.
    val routinesFlow = remember(container.space) { container.space.strength.observeRoutines() }
    // The flow is remembered per space, so recomposition does not create a new flow and restart
    // collection.
    val routines by routinesFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val historyFlow = remember(container.space) { container.space.strength.observeHistory() }
    val history by historyFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val skippedOverrides by SkippedSessions.current.collectAsStateWithLifecycle()
    val planned = remember(routines, history, selectedDate, skippedOverrides) {
        TodayCoach.planned(routines, history, selectedDate, skippedOverrides)
    }
    // Keyed on updatedAt rather than the whole health state, so changes such as the refreshing
    // flag alone do not recompute readiness.
    val readiness = remember(healthState.updatedAt, planned, selectedDate) {
        TodayCoach.readiness(healthState, selectedDate, planned)
    }
    val plannedEffort = rememberPlannedEffort(container, selectedDate, healthState)
    val s = healthState.score(selectedDate)
    val d = healthState.day(selectedDate)
    // Only today follows the clock's atmosphere; past days always use JOUR.
    val atm = if (selectedDate == today) Atmosphere.ofHour(hour) else Atmosphere.JOUR
    // Swipe accumulator (day navigation), insight echo and welcome bubble.
    val swipeAccum = remember { floatArrayOf(0f) }
    val echo = remember { mutableStateOf<InsightEcho?>(null) }
    // The welcome bubble shows only while HomeBubbleMemory is not done and the INSIGHT section is enabled.
    val bubbleOpen = remember { mutableStateOf(!HomeBubbleMemory.done && layout.any { it.first == HomeSection.INSIGHT && it.second }) }
    // Lifetime of the welcome bubble: once the insight has been delivered (echo.thinking=false),
    // it evaporates after 10 s; a 25 s outlet prevents staying stuck if nothing arrives.
    val echoReady = echo.value.let { it != null && !it.thinking }
    // Restarts whenever echoReady flips; if it becomes false during the 10 s wait, the pending
    // close is cancelled.
    LaunchedEffect(echoReady) {
        if (bubbleOpen.value && echoReady) {
            delay(10_000)
            bubbleOpen.value = false
            HomeBubbleMemory.done = true
        }
    }
    // Runs once per entry into composition and closes the bubble after 25 s, even if no insight
    // ever arrives.
    LaunchedEffect(Unit) {
        if (bubbleOpen.value) {
            delay(25_000)
            bubbleOpen.value = false
            HomeBubbleMemory.done = true
        }
    }

    // Threshold in pixels; for example, at a density of 3.0 the 72 dp become 216 px of net
    // horizontal drag.
    val swipeThreshold = with(LocalDensity.current) { 72.dp.toPx() }
    // Tracks a pull started by the user; the indicator shows only while that pull is syncing.
    val pullSyncing = remember { mutableStateOf(false) }
    // Clears the pull flag whenever a refresh ends, so a later sync started from the header button
    // does not show the pull indicator.
    LaunchedEffect(healthState.refreshing) { if (!healthState.refreshing) pullSyncing.value = false }

    // True only while a pull started by the user is still syncing.
    val refreshing = pullSyncing.value && healthState.refreshing

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            pullSyncing.value = true
            sync()
        },
        modifier = Modifier.fillMaxSize(),
    ) {
    // Keyed on the displayed day, so the gesture detector restarts after each day change.
    Box(Modifier.fillMaxSize().pointerInput(selectedEpochDay) {
        detectHorizontalDragGestures(
            onDragStart = { swipeAccum[0] = 0f },
            onDragEnd = {
                val step = when {
                    // Positive drag amounts move right; the sign is reversed so that a rightward
                    // swipe goes back in time.
                    swipeAccum[0] > swipeThreshold -> -1L   // swipe right → earlier day
                    swipeAccum[0] < -swipeThreshold -> 1L   // swipe left → next day
                    else -> 0L
                }
                if (step != 0L) {
                    val nd = LocalDate.ofEpochDay(selectedEpochDay + step)
                    // Never moves past today; earlier days have no lower bound.
                    if (!nd.isAfter(today)) selectedEpochDay = nd.toEpochDay()
                }
                swipeAccum[0] = 0f
            },
            onDragCancel = { swipeAccum[0] = 0f },
            onHorizontalDrag = { _, dragAmount -> swipeAccum[0] += dragAmount },
        )
    }) {
    com.braretix.coachsante.ui.GlassAtmosphere(atm, Modifier.matchParentSize())
    ScrollContent(
        container = container,
        bottomPadding = bottomPadding,
        modifier = Modifier,
        header = {
            HomeHeader(
                state = healthState,
                watchName = if (settings?.demoMode == true) "Montre Sync" else null,
                watchConfirmed = watchConfirmed,
                score = s.total,
                companion = companion,
                whoop = d?.scoreWhoop,
                apple = d?.scoreApple,
                day = selectedDate,
                daysMissing = watchGap.daysMissing,
                nextCheckIn = watchGap.nextCheckIn,
                now = now,
                syncing = healthState.refreshing,
                onSync = sync,
                onOpenSettings = nav.onOpenSettings,
                onOpenCalendar = { showCalendar = true },
                onPrevDay = { selectedEpochDay -= 1 },
                onNextDay = {
                    val next = LocalDate.ofEpochDay(selectedEpochDay + 1)
                    if (!next.isAfter(today)) selectedEpochDay = next.toEpochDay()
                },
            )
        },
        overlays = {
            // Floating assistant, shown when the ASSISTANT section is enabled and the welcome bubble is done.
            if (layout.any { it.first == HomeSection.ASSISTANT && it.second } && HomeBubbleMemory.done) {
                Box(
                    Modifier.fillMaxSize().padding(bottom = bottomPadding),
                    contentAlignment = Alignment.BottomEnd,
                ) {
                    // The bottom offset is smaller when the navigation bar is hidden: 90 dp
                    // instead of 150 dp.
                    insight(Modifier.padding(end = 16.dp, bottom = (if (nav.navHidden) 90 else 150).dp))
                }
            }
            // Insight echo pinned above the nav; opening it reopens the bubble when the assistant is available.
            InsightEcho(echo, Modifier.align(Alignment.BottomCenter).padding(horizontal = 22.dp, vertical = (bottomPadding + 76.dp)), onOpen = if (layout.any { it.first == HomeSection.ASSISTANT && it.second } && HomeBubbleMemory.done) ({ bubbleOpen.value = true }) else null)
        },
    ) { sectionRenderer(it, s, d, selectedDate, companion, hour, planned, readiness, plannedEffort, nav, onWatchLiveChange = nav.onWatchLiveChange, echo = echo) }
    } // Box swipe day
    } // PullToRefreshBox
}
