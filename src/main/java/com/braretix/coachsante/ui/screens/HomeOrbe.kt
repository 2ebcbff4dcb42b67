/*
 * Builds the orbe home screen in Jetpack Compose, from the top-level screen down to the drawing of
 * individual rings and timelines. OrbeHomeScreen collects the health state, settings, routines,
 * session history and watch confirmation as lifecycle-aware state. It derives the displayed date,
 * the planned sessions and readiness, then hands values and shared holders to
 * OrbeHomeRefreshContent inside a pull-to-refresh box. The shared holders are the saved epoch day,
 * the calendar flag, the insight echo and the bubble flag, so children write the same state the
 * screen created. orbePageContent emits keyed lazy-list items in a fixed order, followed by the
 * sections the user enabled. Plain helpers such as homeMood, plannedBedtime and recoveryWord turn
 * scores and times into moods, instants and words, while DrawScope helpers paint the score rings,
 * the sun course and the day timeline.
 */
package com.braretix.coachsante.ui.screens

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.BuddyMood
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.HealthConnectClient
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.data.prefs.EnergyStyle
import com.braretix.coachsante.data.prefs.MonitorStyle
import com.braretix.coachsante.data.prefs.StressStyle
import com.braretix.coachsante.notify.IllnessPlateOrbe
import com.braretix.coachsante.notify.rememberIllness
import com.braretix.coachsante.onboarding.WatchModel
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.EnergyBank
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.scoring.PlannedToday
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.scoring.ReadinessLevel
import com.braretix.coachsante.scoring.SeeDoctor
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.strength.SkippedSessions
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyPoke
import com.braretix.coachsante.ui.components.CalibrationState
import com.braretix.coachsante.ui.components.OrbeBuddy
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.components.nextPoke
import com.braretix.coachsante.ui.components.rememberCompanionMood
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.GlassPill
import com.braretix.coachsante.ui.orbe.HomeBubbleMemory
import com.braretix.coachsante.ui.orbe.InsightEcho
import com.braretix.coachsante.ui.orbe.LocalInsightEcho
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.orbe.OrbeTabHeader
import com.braretix.coachsante.ui.orbe.SpeechBubble
import com.braretix.coachsante.ui.orbe.drawOrbeArc
import com.braretix.coachsante.ui.rememberDemoToggle
import com.braretix.coachsante.ui.rememberMergeSync
import com.braretix.coachsante.ui.rememberPlannedEffort
import com.braretix.coachsante.ui.screens.activity.WeatherSheet
import com.braretix.coachsante.ui.screens.activity.weatherIcon
import com.braretix.coachsante.ui.screens.goals.GoalsPlateOrbe
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.localShare
import com.braretix.coachsante.ui.share.shareRoute
import com.braretix.coachsante.ui.theme.LocalReduceMotion
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.Sora
import com.braretix.coachsante.weather.DayWeather
import com.braretix.coachsante.weather.WeatherCache
import java.time.Instant
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Formats the header kicker as weekday name, day number and month name with French names; those
 * names come out lowercase, which is why OrbeHomeContent capitalises the first character after
 * formatting.
 */
val kickerFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

// Humeur du compagnon : le soir, selon le temps restant avant le coucher ; sinon selon la récupération et le sommeil.
fun homeMood(rec: Int?, hour: Int, minute: Int = 0, sinceWakeMin: Long? = null, sleep: Int? = null, minToBed: Long? = null): BuddyMood {
    // A night counts as poor when recovery is below 34 or sleep below 50; a null score never makes
    // it poor, so missing data falls through to the friendlier moods.
    val poor = (rec != null && rec < 34) || (sleep != null && sleep < 50)
    // Minutes since midnight, used only to tell the first half hour after midnight apart from the
    // rest of the small hours.
    val day = hour * 60 + minute
    // The evening mood takes precedence; null means no evening mood applies and the day rules
    // below decide.
    val evening = when {
        // From 05:00 to 13:59 there is never an evening mood, even when a bedtime is known.
        hour in 5..13 -> null
        // With a known time to bed, the thresholds are checked in order: 40 minutes past bedtime
        // (−40) gives SLEEP, 60 minutes before gives NODDING, 120 gives YAWNING, and more than
        // three hours ahead gives no evening mood.
        minToBed != null -> when {
            minToBed <= -30  -> BuddyMood.SLEEP
            minToBed <= 75   -> BuddyMood.NODDING
            minToBed <= 180  -> BuddyMood.YAWNING
            else             -> null
        }
        // Without a bedtime, 00:30 to 04:59 gives SLEEP; 23:00 to 00:29 reaches the else branch
        // below and gives NODDING.
        day >= 30 && hour < 5 -> BuddyMood.SLEEP
        // Only hours 14 to 22 reach this test, so the buddy yawns from 21:00 and has no evening
        // mood in the afternoon.
        hour in 5..22 -> if (hour >= 21) BuddyMood.YAWNING else null
        else -> BuddyMood.NODDING
    }
    // Day rules, checked in order. Example: rec 30 at 10:00 with sinceWakeMin 15 gives TIRED; the
    // same without a wake time gives DROWSY; at 15:00 it gives NEUTRAL. Rec 70 with sleep 65 or
    // unknown gives PLAYFUL, and rec 50 gives HAPPY.
    return evening ?: when {
        // Still reached before 05:00 when a bedtime is known but more than three hours away, so
        // the small hours end in SLEEP whatever the scores.
        hour < 5 -> BuddyMood.SLEEP
        // A sinceWakeMin outside 0..29, negative values included, never selects TIRED.
        poor && sinceWakeMin != null && sinceWakeMin in 0..29 -> BuddyMood.TIRED
        poor && hour < 13 -> BuddyMood.DROWSY
        poor -> BuddyMood.NEUTRAL
        rec != null && rec >= 67 && (sleep == null || sleep >= 60) -> BuddyMood.PLAYFUL
        else -> BuddyMood.HAPPY
    }
}

/**
 * Heure de coucher planifiée : réveil du jour plus la veille restante selon le
 * besoin de sommeil, sinon médiane circulaire des endormissements des quatorze
 * derniers jours (au moins trois nuits).
 */
fun plannedBedtime(state: HealthState, date: LocalDate): Long? {
    // When the date has a recorded night, the bedtime comes from that night's wake time and the
    // return inside the let skips the history fallback.
    val current = state.day(date)?.sleep
    current?.let {
        // Sleep need in minutes, 480 when the date has no score. Example: wake at 07:00 with need
        // 480 gives 07:00 plus (1440 − 480) minutes, that is 23:00.
        val need = state.score(date)?.sleepNeed?.totalMin ?: 480
        return it.wake + (1440 - need) * 60_000L
    }
    // Fallback: onset times as minutes of the day, taken from up to 14 history days that have a
    // night.
    val onsets = state.history(date, 14).mapNotNull { it.sleep }
        .map { F.minuteOfDay(it.onset) }
    // Fewer than three onsets, or a median that cannot be computed, yields null, meaning no
    // planned bedtime.
    if (onsets.size < 3) return null
    val median = TonightPlan.circularMedian(onsets) ?: return null
    // A median before noon is an after-midnight bedtime and belongs to the next calendar day: a
    // median of 30 gives 00:30 the day after, while 1380 gives 23:00 on the date itself.
    val bedtimeDate = if (median < 12 * 60) date.plusDays(1) else date
    // Built in the system time zone, so the epoch milliseconds match the time shown on the device
    // clock.
    return bedtimeDate.atStartOfDay(ZoneId.systemDefault()).plusMinutes(median.toLong()).toInstant().toEpochMilli()
}

/**
 * Root of the home screen. It gathers every flow it needs as lifecycle-aware state and derives
 * what depends on the displayed date. It runs the welcome-bubble timers and passes several holders
 * rather than values, so each value is read inside the child that uses it. PullToRefreshBox
 * requires the experimental Material 3 opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun OrbeHomeScreen(
    container: AppContainer,
    bottomPadding: Dp,
    nav: HomeNav,
    layout: List<Pair<HomeSection, Boolean>>,
    insight: @Composable (Modifier) -> Unit,
) {
    // Date affichée : aujourd'hui par défaut, modifiable via le calendrier.
    val epochDay = rememberSaveable { mutableLongStateOf(LogicalDay.today().toEpochDay()) }
    // Delegated view of the saveable holder. Writing it, directly from the calendar or through
    // epochDay from the return button, changes the displayed date, and rememberSaveable keeps it
    // across configuration changes.
    var selectedEpochDay by epochDay
    val selectedDate = LocalDate.ofEpochDay(selectedEpochDay)
    // Read on each recomposition; the minute ticker below recomposes this screen, so a day change
    // is seen at most about a minute late.
    val today = LogicalDay.today()
    // Wall-clock ticker: it starts with the current time and updates once a minute while the
    // screen is composed; leaving the composition cancels the producer and ends the loop.
    val nowState = produceState(initialValue = System.currentTimeMillis()) {
        while (true) {
            delay(60_000)
            value = System.currentTimeMillis()
        }
    }
    val now by nowState
    // Hour and minute are re-read from the device clock whenever the ticker value changes, not
    // derived from now itself.
    val hour = remember(now) { java.time.LocalTime.now().hour }
    val minute = remember(now) { java.time.LocalTime.now().minute }
    // Null until settings are first emitted; consumers fall back to defaults in that case.
    val settingsState = container.settings.settings.collectAsStateWithLifecycle(initialValue = null)
    val demoSwitch = rememberDemoToggle(container)
    val watchConfirmedState = WatchCheck.confirmed.collectAsStateWithLifecycle()

    // The holder itself is passed down to the content, while healthState below reads its value for
    // this screen's own derivations.
    val healthStateHolder = container.health.state.collectAsStateWithLifecycle()
    val healthState by healthStateHolder
    // Missing-data moment: recomputed when the health state is updated.
    val watchGap = remember(healthState.updatedAt) { MissingData.of(healthState, today) }
    // One merged sync pull.
    val sync = rememberMergeSync(container)
    val companion = rememberCompanionMood(container)
    // Calendar sheet to switch the displayed date.
    val calendarOpen = remember { mutableStateOf(false) }
    var showCalendar by calendarOpen
    // Composed only while the flag is true; picking a date writes the saved epoch day, and
    // dismissing clears the flag.
    if (showCalendar) {
        CalendarSheet(
            container = container,
            state = healthState,
            selected = selectedDate,
            onPick = { d -> selectedEpochDay = d.toEpochDay() },
            onDismiss = { showCalendar = false },
        )
    }
    // Sessions planned for the displayed date, derived from routines, history and skipped slots.
    val routinesFlow = remember(container.space) { container.space.strength.observeRoutines() }
    val routines by routinesFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val historyFlow = remember(container.space) { container.space.strength.observeHistory() }
    val history by historyFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val skippedOverrides by SkippedSessions.current.collectAsStateWithLifecycle()
    // Recomputed only when routines, history, the displayed date or the skipped-session overrides
    // change.
    val planned = remember(routines, history, selectedDate, skippedOverrides) {
        TodayCoach.planned(routines, history, selectedDate, skippedOverrides)
    }
    // Keyed on updatedAt rather than the state object, so readiness is recomputed on every reload
    // of health data as well as on plan or date changes.
    val readiness = remember(healthState.updatedAt, planned, selectedDate) {
        TodayCoach.readiness(healthState, selectedDate, planned)
    }
    val plannedEffort = rememberPlannedEffort(container, selectedDate, healthState)
    // Scores and metrics of the displayed date; either is null when the state has nothing for it.
    val s = healthState.score(selectedDate)
    val d = healthState.day(selectedDate)
    // The hourly atmosphere applies only to today; any other date uses the fixed daytime look.
    val atm = if (selectedDate == today) Atmosphere.ofHour(hour) else Atmosphere.JOUR
    // Swipe accumulator (day navigation), insight echo and welcome bubble.
    val swipeAccum = remember { floatArrayOf(0f) }
    // Shared between the hidden insight composition, which writes the echo, and the score item,
    // which shows it in the speech bubble.
    val echo = remember { mutableStateOf<InsightEcho?>(null) }
    // The welcome bubble shows only while HomeBubbleMemory is not done and the INSIGHT section is enabled.
    val bubbleOpen = remember { mutableStateOf(!HomeBubbleMemory.done && layout.any { it.first == HomeSection.INSIGHT && it.second }) }
    // Lifetime of the welcome bubble: once the insight has been delivered (echo.thinking=false),
    // it evaporates after 10 s; a 25 s outlet prevents staying stuck if nothing arrives.
    val echoReady = echo.value.let { it != null && !it.thinking }
    LaunchedEffect(echoReady) {
        if (bubbleOpen.value && echoReady) {
            delay(10_000)
            bubbleOpen.value = false
            // Because bubbleOpen reads HomeBubbleMemory.done only at creation, setting it here
            // keeps the bubble closed the next time the screen is composed.
            HomeBubbleMemory.done = true
        }
    }
    // Runs once per composition of the screen. The 25 s timer checks bubbleOpen only before
    // waiting, then sets the same closed values again, even if the 10 s timer already did.
    LaunchedEffect(Unit) {
        if (bubbleOpen.value) {
            delay(25_000)
            bubbleOpen.value = false
            HomeBubbleMemory.done = true
        }
    }

    // Horizontal drag distance in pixels that counts as a day swipe, converted from 72 dp with the
    // current density.
    val swipeThreshold = with(LocalDensity.current) { 72.dp.toPx() }
    // Tracks a pull started by the user; the indicator shows only while that pull is syncing.
    val pullSyncing = remember { mutableStateOf(false) }
    // Clearing the pull flag whenever refreshing stops keeps a later background refresh from
    // showing the pull indicator.
    LaunchedEffect(healthState.refreshing) { if (!healthState.refreshing) pullSyncing.value = false }

    // Example: a sync started elsewhere sets refreshing but leaves pullSyncing false, so no
    // indicator shows; a pull sets both, and the indicator stays until refreshing ends.
    val refreshing = pullSyncing.value && healthState.refreshing

    // onRefresh marks the pull first, then requests the merged sync.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            pullSyncing.value = true
            sync()
        },
        modifier = Modifier.fillMaxSize(),
    ) {
    // Arguments are positional, so their order must follow the parameter order of
    // OrbeHomeRefreshContent. The holders among them (epochDay, nowState, calendarOpen, echo,
    // bubbleOpen) carry writes back to the state created above.
    OrbeHomeRefreshContent(
        atm, swipeAccum, swipeThreshold, epochDay, bottomPadding, s, selectedDate, today, companion, insight, d,
        watchGap, watchConfirmedState, nav, container, healthStateHolder, sync, settingsState, demoSwitch, layout,
        hour, planned, readiness, plannedEffort, nowState, calendarOpen, echo, bubbleOpen,
    )
    } // PullToRefreshBox
}

// Colonne du jour : en-tête (salutation, date, actions), pastille de statut et sa feuille.
@Composable
internal fun OrbeHomeContent(
    container: AppContainer, date: LocalDate, today: LocalDate,
    epochDay: MutableLongState, calendarOpen: MutableState<Boolean>,
    healthState: State<HealthState>, nowState: State<Long>, settingsState: State<AppSettings?>,
    nav: HomeNav, sync: () -> Unit,
) {
    // Header column for the displayed date. It reads holders, so the minute ticker and settings
    // updates reach it. Tapping the kicker opens the calendar through the shared flag, and the
    // return button rewrites the saved epoch day.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        // Le jour affiché (ou l'heure courante) selon le contexte
        val kicker = (if (date == today) "${kickerFmt.format(date)} · " + F.time(nowState.value) else Fmt2.dayKicker(date, today))
            .replaceFirstChar { it.uppercase() }
        // Greeting with the profile first name, or plain 'Bonjour' while settings are null or the
        // name is missing.
        val displayName = settingsState.value?.profile?.firstName?.let { "Bonjour ${it}" } ?: "Bonjour"
        OrbeTabHeader(
            kicker = kicker, displayName = displayName,
            onKickerClick = { calendarOpen.value = true }, modifier = Modifier.tourTarget("home.title"),
        ) {
            // Shown only away from today; writing the epoch day switches the whole screen back.
            if (date != today) GlassButton(Lucide.rotateCcw, "Revenir à aujourd'hui", {
                epochDay.longValue = today.toEpochDay()
            }, size = 38.dp)
            val share = localShare.current
            GlassButton(Lucide.share2, "Partager ma journée", { share(shareRoute(ShareKind.HOME, date)) }, size = 38.dp)
            OrbeWeatherPill(container, date)
            Box(
                Modifier.tourTarget("home.profile").size(38.dp).clip(CircleShape)
                    .background(O.glass).border(
                        1.dp,
                        O.borderStrong,
                        CircleShape,
                    ).coachClickable(onClick = nav.settings),
                contentAlignment = Alignment.Center,
            ) {
                // (la photo de profil ; à défaut, l'initiale)
                val photoPath = settingsState.value?.profile?.photoPath
                // Decoding restarts whenever the photo path changes. A null or blank path gives
                // null, and so does a file BitmapFactory.decodeFile cannot decode; null shows the
                // initial, or 'T' when there is no first name.
                val photo by produceState<Bitmap?>(null, photoPath) {
                    value = photoPath?.takeIf { it.isNotBlank() }?.let { BitmapFactory.decodeFile(it) }
                }
                val bitmap = photo
                if (bitmap != null) {
                    Image(bitmap.asImageBitmap(), "Photo de profil", Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                } else Text(
                    (settingsState.value?.profile?.firstName?.firstOrNull() ?: 'T').uppercase(), style = OType.numberSmall,
                )
            }
        }
        // Ligne statut + dernière donnée reçue
        val statusOpen = remember { mutableStateOf(false) }
        // Status currently in force. Null shows the normal dot and 'Actif'; otherwise the warning
        // dot and the status kind's label.
        val blocker = healthState.value.statusNow()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.tourTarget("home.status")) {
                GlassPill(onClick = { statusOpen.value = true }, height = 26.dp, contentDescription = "Statut") {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(if (blocker == null) O.normal else O.warn))
                    Text(blocker?.kind?.label ?: "Actif", style = OType.micro.copy(color = O.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
                    Icon(Lucide.chevronDown, null, Modifier.size(12.dp), O.text2)
                }
            }
            // The freshness line is shown only for today.
            if (date == today) LastDataLine(healthState.value, nowState.value, onRefresh = { sync() })
        }
        // The sheet reports a chosen kind, area and end time; applying the status and rescoring is
        // launched in container.scope rather than in a scope of this composable.
        if (statusOpen.value) StatusSheet(blocker, { kind, area, until ->
            container.scope.launch { applyStatusAndRescore(container, kind, until, area) } },
            onDismiss = { statusOpen.value = false },
        )
    }
}


/**
 * Contenu de la page d'accueil Orbe : en-tête, tuiles, bannières du jour,
 * puis les sections activées dans la mise en page, et les boutons de pied.
 */
internal fun LazyListScope.orbePageContent(
    date: LocalDate,
    today: LocalDate,
    container: AppContainer,
    nav: HomeNav,
    sync: () -> Unit,
    scores: DayScores?,
    layout: List<Pair<HomeSection, Boolean>>,
    hour: Int,
    companion: BuddyMood,
    echo: MutableState<InsightEcho?>,
    bubbleHolder: MutableState<Boolean>,
    insight: @Composable (Modifier) -> Unit,
    metrics: DayMetrics?,
    watchGap: MissingData.Gap,
    watchConfirmedHolder: State<WatchCheck.Confirmed?>,
    stateHolder: State<HealthState>,
    settingsHolder: State<AppSettings?>,
    demoSwitch: (Boolean) -> Unit,
    planned: List<PlannedToday>,
    readiness: Readiness,
    plannedEffort: PlannedEffort?,
    nowHolder: State<Long>
) {
    // Items are emitted in a fixed order: hero, tiles, today-only blocks, alerts, banners,
    // calibration and the evening row, then each enabled section in layout order, with the buttons
    // last. Every key must be unique within the list.
    item(key = "hero") { orbeScoreItem(scores, date, today, companion, echo, bubbleHolder, insight) }
    item(key = "tiles") {
        HomeTilesItem(metrics, watchGap, scores, nav, date, watchConfirmedHolder)
    }

    // Rapport du jour, en vue jour seulement.
    if (date == today) {
        item(key = "report") { ReportItem(container, nav) }
    }

    // Attente de la montre, sauf si l'écoute est confirmée sans sommeil.
    if (date == today && watchConfirmedHolder.value.let { it == null || it.sleep } == true) {
        item(key = "watchwait") { WatchItem(container, date) }
    }

    // File unifiée des alertes (démo, FC max manquante, montre à vérifier).
    orbeAlerts(
        state = stateHolder.value,
        demo = container.demo,
        nav = nav,
        onSync = sync,
        hrMaxMissing = settingsHolder.value?.profile?.hrMax == null,
        onDemoOff = { demoSwitch(false) },
        // Écoute confirmée sans sommeil obtenu.
        noSleepExpected = watchConfirmedHolder.value.let { it != null && !it.sleep } ?: false
    )

    // Bannière de données manquantes : vue jour, hors démo, avec permission.
    val caisseState = stateHolder.value
    // Needs real data and a granted permission; without permission the 'noperm' alert from
    // orbeAlerts takes the banner's place.
    if (!container.demo && date == today && !caisseState.noPermission) {
        item(key = "missing") {
            MissingDataItem(container, today, nav, stateHolder, settingsHolder)
        }
    }
    // Rappel « À voir avec ton médecin » quand il est dû.
    if (date == today && SeeDoctor.due(stateHolder.value, today)) {
        item(key = "doctor") { SeeDoctorPlate(container) }
    }
    if (date == today) {
        item(key = "illness") {
            illnessItem(
                today = today,
                container = container,
                nav = nav,
                state = stateHolder,
            )
        }
    }

    // A provisional score shows calibration progress out of 7 days.
    if (scores != null && scores.provisional) {
        item(key = "calib") {
            CalibrationState(scores.calibrationDays, 7, "ton score personnel", Modifier.fillMaxWidth())
        }
    }

    // The bedtime row depends on its layout flag but is placed here, above the sections, from
    // 19:00 to 03:59 of the current hour; the BEDTIME case in the loop is empty, so the row is not
    // emitted twice.
    if (layout.any { it.first == HomeSection.BEDTIME && it.second } && date == today && (hour >= 19 || hour < 4)) {
        item(key = "bed") {
            OrbeRow(
                title = "Je vais dormir",
                icon = Lucide.moon,
                tint = O.sleepSoft,
                caption = "Lance le suivi de nuit et l'alarme",
                onClick = nav.bedtime,
                chevron = true
            )
        }
    }

    // Only enabled sections, in the user's order; each case emits its own keyed items.
    for (s in layout.filter { it.second }) {
        when (s.first) {
            // Pairs with the score item: while the bubble is open the insight is composed
            // invisibly there to feed the echo. This visible copy grows in over 450 ms once the
            // bubble closes.
            HomeSection.INSIGHT -> item(key = "insight") {
                // Apparaît quand la bulle n'est plus affichée.
                val bubbleVisible = bubbleHolder.value
                AnimatedVisibility(
                    visible = !bubbleVisible,
                    enter = fadeIn(tween(450)) + expandVertically(tween(450))
                ) { insight(Modifier) }
            }
            HomeSection.STRESS -> {
                item(key = "stressH") { stressEnergyItem(container, nav, settingsHolder) }
                item(key = "stress") { energyAndStressCards(date, stateHolder, metrics, today, nav, settingsHolder) }
            }
            HomeSection.RINGS -> {
                // Banc d'effort : en pause ou malade, le bandeau « pas de séance » prime.
                val currentStatus = StatusTimeline
                    .forDay(stateHolder.value.statusPeriods, date, stateHolder.value.clock)
                val kind = currentStatus?.kind
                // SICK or PAUSED replaces the day plate with an explanatory row. Otherwise a
                // non-empty plan for today shows the plate, and past days show neither. Both
                // branches use the key 'today', which stays unique because only one runs.
                val pausedToday = kind == StatusKind.PAUSED || kind == StatusKind.SICK
                if (planned.isNotEmpty() && date == today && pausedToday) {
                    item(key = "today") {
                        OrbeRow(
                            title = if (kind == StatusKind.SICK) "Malade aujourd'hui" else "En pause aujourd'hui",
                            icon = Lucide.pause,
                            tint = O.above,
                            caption = "${planned.joinToString { it.name }} : pas de séance " +
                                "aujourd'hui, objectifs d'effort gelés. Statut modifiable en " +
                                "haut de l'accueil."
                        )
                    }
                } else if (planned.isNotEmpty() && date == today) {
                    item(key = "today") {
                        todayPlateItem(
                            container = container,
                            date = date,
                            planned = planned,
                            readiness = readiness,
                            plannedEffort = plannedEffort,
                            nav = nav
                        )
                    }
                }

                // The sun card is emitted for any date; it renders nothing when the date has no
                // night.
                item(key = "sun") { sunCourseItem(date, nav, stateHolder, nowHolder) }
                // Objectifs (vue jour seulement).
                if (date == today) {
                    item(key = "goals") { goalsItem(container, nav) }
                }
                // Cycle (vue jour seulement).
                if (date == today) {
                    item(key = "cycle") { cycleItem(container, nav) }
                }
            }
            HomeSection.MONITOR -> {
                item(key = "monitorH") { signalsSection(container, nav, settingsHolder) }
                item(key = "monitor") { orbeVitalsItem(date, container, stateHolder, nav, settingsHolder) }
                item(key = "watchExtras") { orbeWatchExtrasItem(date, stateHolder) }
            }
            // Sous-titre + « Tout voir » → écran Timeline dédié.
            HomeSection.TIMELINE -> {
                item(key = "timelineH") {
                    OrbeSectionTitle(
                        title = "Ta journée",
                        actionLabel = "Tout voir",
                        onAction = { nav.timeline(date) }
                    )
                }
                item(key = "timeline") { orbeDayTimelineItem(date, stateHolder) }
            }
            // Rendu plus haut, le soir seulement.
            HomeSection.BEDTIME -> {}
        }
    }


    // Two equal-width ghost buttons end the page: edit the home layout and open the categories.
    item(key = "buttons") {
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OrbeGhostButton("Modifier l'accueil", nav.editHome, Modifier.weight(1f), height = 46.dp)
            OrbeGhostButton("Catégories", nav.categories, Modifier.weight(1f), height = 46.dp)
        }
    }
}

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
    Box(
        Modifier.fillMaxWidth().tourTarget("home.scores"),
        contentAlignment = Alignment.Center,
    ) {
        // For a past day, homeMood gets hour 14 and no wake time or bedtime, so no evening mood,
        // TIRED or DROWSY can be chosen. Recovery 30 gives NEUTRAL, recovery 70 with sleep 65
        // gives PLAYFUL, else HAPPY. Only today's rings animate in.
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
        // Composing the insight here only while the bubble is open leaves one live insight at a
        // time, since the INSIGHT item shows its own copy only after the bubble closes.
        if (bubbleShown.value) {
            // Écho muet : le bloc d'insight est composé dans une boîte de
            // taille nulle et ne fait que poser l'écho.
            Box(Modifier.size(0.dp), contentAlignment = Alignment.TopStart) {
                CompositionLocalProvider(LocalInsightEcho provides echo) {
                    insight(Modifier)
                }
            }
        }
        // Read once, so the visibility check and the content use the same value.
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
            // The content lambda can still run while exiting, so it guards against a null echo.
            echoValue?.let { SpeechBubble(it) }
        }
    }
}

/**
 * ② Trois tuiles compactes : sommeil · récupération · effort.
 * Sommeil et Récup sont masquées ensemble, Effort séparément, selon l'état de la montre.
 */
@Composable
private fun LazyItemScope.HomeTilesItem(
    dayMetrics: DayMetrics?,
    watchGap: MissingData.Gap,
    dayScores: DayScores?,
    nav: HomeNav,
    date: LocalDate?,
    watchConfirmed: State<WatchCheck.Confirmed?>,
) {
    // ── ② Représentations compactes ──────────────────────────────────────
    Row(
        Modifier
            .tourTarget("home.tiles"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Nightly summary used for the sleep subtitle and for the recovery tile's waiting
        // fallback.
        val sleepSummary = dayMetrics?.sleep
        // Sleep and recovery share this one flag and are shown or hidden together; effort has its
        // own check below.
        val hide = WatchCheck.hideSleep(watchGap, watchConfirmed.value)
        if (!hide) HomeTile(
            label = "Sommeil",
            value = dayScores?.sleep,
            labelColor = O.sleepSoft,
            sub = sleepSummary?.let {
                // The subtitle sets the asleep duration against the need, which defaults to 480
                // minutes without a score.
                val need = dayScores?.sleepNeed?.totalMin ?: 480
                "${F.hm(it.asleepMin)} / ${F.hm(need)}"
            },
            subColor = O.text3,
            modifier = Modifier.weight(1f),
            onClick = remember(nav, date) { { nav.detail("sleep", date!!) } },
        )
        // Subtitle precedence: the recovery word when scored; otherwise 'en attente' only if no
        // night arrived either. A night without a score gives no subtitle and the shorter tile.
        val recovery = dayScores?.recovery
        if (!hide) HomeTile(
            label = "Récup",
            value = recovery,
            labelColor = O.recoverySoft,
            sub = recovery?.let(::recoveryWord)
                ?: if (sleepSummary == null) "en attente" else null,
            subColor = if (recovery != null && recovery < 34) {
                // Below 34, the same limit homeMood uses for a poor recovery, the subtitle takes
                // the alert tint.
                O.accent(0xFFFF9A9A)
            } else O.text3,
            modifier = Modifier.weight(1f),
            onClick = remember(nav, date) { { nav.detail("recovery", date!!) } },
        )
        // Subtitle: a target 40..60 reads 'cible 40–60'; without a target, 'jour de repos' on a
        // rest day, else none.
        val effort = dayScores?.effort
        if (!WatchCheck.hideEffort(watchGap, watchConfirmed.value)) HomeTile(
            label = "Effort",
            value = effort,
            labelColor = O.effortSoft,
            sub = dayScores?.effortTarget?.let { "cible ${it.first}–${it.last}" }
                ?: if (dayScores?.restDay == true) "jour de repos" else null,
            subColor = O.text3,
            modifier = Modifier.weight(1f),
            onClick = remember(nav, date) { { nav.detail("effort", date!!) } },
        )
    }
}

/** ③ CTA — le point d'entrée du bilan. */
@Composable
private fun LazyItemScope.ReportItem(container: AppContainer, nav: HomeNav) {
    // The callback is remembered per nav, so the row keeps the same lambda across recompositions.
    ReportHomeRow(container, remember(nav) { { nav.navigate("bilan") } })
}

/** ③½ — la ligne d'attente de la montre. */
@Composable
private fun LazyItemScope.WatchItem(container: AppContainer, date: LocalDate?) {
    WatchWaitingLine(container, date!!)
}

/** ④ — section manquante : la carte Health Connect. */
@Composable
private fun LazyItemScope.MissingDataItem(
    container: AppContainer,
    today: LocalDate,
    nav: HomeNav,
    stateDelegate: State<com.braretix.coachsante.data.HealthState>,
    settingsDelegate: State<com.braretix.coachsante.data.prefs.AppSettings?>,
) {
    // ── ④ Section manquante : explique + propose la RAZ Health Connect ──
    val healthCtx = LocalContext.current
    // This card's own demo toggle; onDemo switches demo mode on.
    val demoOn = rememberDemoToggle(container)
    MissingDataCard(
        state = stateDelegate.value,
        today = today,
        watch = WatchModel.parse(settingsDelegate.value?.primaryWatch),
        onOpenHc = remember(healthCtx) { { openHealthConnectManage(healthCtx) } },
        onWatchCheck = nav.watchCheck,
        onDemo = remember(demoOn) { { demoOn(true) } },
    )
}

private fun openHealthConnectManage(ctx: Context) {
    // Ouvre la gestion des données Health Connect ; un échec est ignoré.
    runCatching {
        ctx.startActivity(HealthConnectClient.getHealthConnectManageDataIntent(ctx))
    }
}

/**
 * L'assiette maladie orbe : évaluation dérivée de l'état de santé du jour, avec relance
 * en arrière-plan et question au coach ; signale si le statut actuel est « malade ».
 */
@Composable
private fun LazyItemScope.illnessItem(today: LocalDate, container: AppContainer, nav: HomeNav, state: State<HealthState>) {
      // The assessment is recomputed from the current state value and today's date.
      val illness = rememberIllness(state.value, today)
      IllnessPlateOrbe(
          assessment = illness,
          onSick = { container.scope.launch { markSickAndRescore(container) } },
          onAsk = { nav.ask(illness.askQuestion()) },
          sickAlready = state.value.statusNow()?.kind == StatusKind.SICK,
      )
  }

/** L'assiette « Jour » : ce que le plan prévoit, la forme, l'effort et le maintien actif du jour. */
@Composable
private fun LazyItemScope.todayPlateItem(
      container: AppContainer,
      date: LocalDate,
      planned: List<PlannedToday>,
      readiness: Readiness,
      plannedEffort: PlannedEffort?,
      nav: HomeNav,
  ) {
      // Observes the key-value entry for the date's stay key, remembered per space and date. Only
      // the exact string '1' counts as staying active, and null before the first emission counts
      // as not active.
      val stayActive = (container.space.let { space ->
          androidx.compose.runtime.remember(space, date) { container.db.kv().observe(TodayCoach.stayKey(date)) }
      }.collectAsStateWithLifecycle(initialValue = null).value == "1")
      // Tapping the plate opens the activity screen.
      TodayPlate(planned, readiness, plannedEffort, stayActive) { nav.navigate("activity") }
  }

/** La carte de la course du soleil ; un tap ouvre le détail énergie. */
@Composable
private fun LazyItemScope.sunCourseItem(date: LocalDate, nav: HomeNav, state: State<HealthState>, now: State<Long>) {
      SunCourseCard(state.value, date, now.value) { nav.detail("energy", date) }
  }

/** L'assiette des objectifs ; un tap ouvre l'écran des objectifs. */
@Composable
private fun LazyItemScope.goalsItem(container: AppContainer, nav: HomeNav) {
      GoalsPlateOrbe(container, { nav.navigate("goals") })
  }

/** L'assiette du cycle. */
@Composable
private fun LazyItemScope.cycleItem(container: AppContainer, nav: HomeNav) {
      CyclePlate(container, onOpen = nav.cycle)
  }

/** Le bloc stress et énergie : titre de section dont l'engrenage ouvre la feuille de
 *  réglage des styles de stress et d'énergie. */
@Composable
private fun LazyItemScope.stressEnergyItem(
      container: AppContainer,
      nav: HomeNav,
      settingsState: State<AppSettings?>,
  ) {
      // Sheet flag local to this item: the gear sets it, and both dismissing and going to settings
      // clear it.
      var gearOpen by remember { mutableStateOf(false) }
      val gear = Lucide.gear
      OrbeSectionTitle(
          title = "Stress et énergie",
          icon = gear,
          gearDescription = "Réglages de Stress et énergie",
          onGear = { gearOpen = true },
      )
      if (gearOpen) {
          val settings = settingsState.value
          // WAVE and ORB are the defaults while settings are null; each pick is saved on
          // container.scope.
          StressEnergySettingsSheet(
              stressStyle = settings?.stressStyle ?: StressStyle.WAVE,
              energyStyle = settings?.energyStyle ?: EnergyStyle.ORB,
              onStressStyle = { s -> container.scope.launch { setStressStyle(container, s) } },
              onEnergyStyle = { s -> container.scope.launch { setEnergyStyle(container, s) } },
              onSettingsNav = { gearOpen = false; nav.navigate("settings") },
              onDismiss = { gearOpen = false },
          )
      }
  }

@Composable
private fun LazyItemScope.signalsSection(
    container: AppContainer,
    nav: HomeNav,
    settingsState: State<AppSettings?>,
) {
    // Same pattern as the stress header: a local flag, TREND as default, picks saved on
    // container.scope, and editing the home layout closes the sheet before navigating.
    var gearOpen by remember { mutableStateOf(false) }
    OrbeSectionTitle(
        title = "Tes signaux",
        action = Lucide.Gear,
        onAction = { gearOpen = true },
        aLabel = "Réglages de Tes signaux",
    )
    if (gearOpen) {
        SignalsSettingsSheet(
            current = settingsState.value?.monitorStyle ?: MonitorStyle.TREND,
            onPick = { st -> container.scope.launch { setMonitorStyle(container, st) } },
            onEditHome = { gearOpen = false; nav.editHome() },
            onDismiss = { gearOpen = false },
        )
    }
}

/**
 * Reads the health state here and computes the energy bank for the displayed date, recomputed only
 * on a reload (updatedAt) or a date change. Both cards open their detail screen for that date.
 */
@Composable
private fun LazyItemScope.energyAndStressCards(
    date: LocalDate,
    state: State<HealthState>,
    d: DayMetrics?,
    today: LocalDate,
    nav: HomeNav,
    settingsState: State<AppSettings?>,
) {
    // Énergie (EnergyBank recalculé à partir de l'état exposé)
    val s = state.value
    val bank = remember(s.updatedAt, date) {
        EnergyBank.compute(
            days = s.days,
            scores = s.scores,
            target = date,
            zone = ZoneId.systemDefault(),
        )
    }

    val settings = settingsState.value
    val stressStyle = settings?.stressStyle ?: StressStyle.WAVE
    val energyStyle = settings?.energyStyle ?: EnergyStyle.ORB

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        StressStyledCard(
            style = stressStyle,
            metrics = d,
            currentDate = date,
            isToday = date == today,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(nav, date) { { nav.detail("stress", date) } },
        )

        EnergyStyledCard(
            style = energyStyle,
            bank = bank,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(nav, date) { { nav.detail("energy", date) } },
        )
    }
}

/** Referme la bottom-sheet Réglages ET ouvre l'éditeur de l'accueil. */
private fun closeSettingsAndEditHome(nav: HomeNav, gearOpen: MutableState<Boolean>) {
    // Clearing the flag before navigating removes the sheet before the editor opens.
    gearOpen.value = false
    nav.editHome()
}

/**
 * Shows the vitals block, a manual-entry dialog and a line listing the day's measures that are not
 * visible. manualMetric holds the key being entered; closing the dialog resets it to null, which
 * removes the dialog.
 */
@Composable
private fun LazyItemScope.orbeVitalsItem(
    date: LocalDate,
    container: AppContainer,
    state: State<HealthState>,
    nav: HomeNav,
    settings: State<AppSettings?>
) {
    var manualMetric by remember { mutableStateOf<String?>(null) }
    manualMetric?.let { key -> ManualMetricDialog(container, date, key) { manualMetric = null } }
    // st is keyed on the reload time and the date; shown and missing key on st and the
    // forced-measure set, so toggling a forced measure recomputes them without a reload.
    val st = remember(state.value.updatedAt, date) { vitals(state.value, date) }
    val forcedSet by Measures.forced.collectAsStateWithLifecycle()
    // Recomputed whenever the forced measures change.
    val shown = remember(st, forcedSet) { vitals(state.value, date) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SignalsBlock(
            style = settings.value?.monitorStyle ?: MonitorStyle.TREND,
            rows = shown,
            onManual = { manualMetric = it },
            onTile = { key -> nav.detail("metric:$key", date) }
        )
        // Measures of the day's vitals that are not visible.
        val missing = remember(st, forcedSet) {
            // Every vital of the day that maps to a measure, minus those Measures.visible reports
            // as visible; vitals without a measure are dropped by mapNotNull.
            allVitals(state.value, date).mapNotNull { vitalMeasure(it.key) }
                .filterNot { Measures.visible(state.value, it) }
        }
        MissingMeasuresLine(missing, nav.data)
    }
}

/**
 * Reads the state value here, so the wrapped composable receives a plain value.
 */
@Composable
private fun LazyItemScope.orbeWatchExtrasItem(
    date: LocalDate,
    state: State<HealthState>
) { WatchExtrasOrbe(state.value, date) }

/**
 * Same wrapper pattern as the watch extras: the state value is read here and passed on with the
 * date.
 */
@Composable
private fun LazyItemScope.orbeDayTimelineItem(
    date: LocalDate,
    state: State<HealthState>
) { OrbeDayTimeline(state.value, date) }

/**
 * Bands are checked from the top: 85 and up, 67–84, 34–66, 20–33, below 20. Example: 70 gives
 * 'bonne'. The limits 34 and 67 match the poor and playful limits of homeMood.
 */
private fun recoveryWord(s: Int) = when {
    s >= 85 -> "excellente"
    s >= 67 -> "bonne"
    s >= 34 -> "correcte"
    s >= 20 -> "basse"
    else -> "très basse"
}

// Rounded card with an uppercase label, an optional number and an optional subtitle.
@Composable
private fun HomeTile(label: String, value: Int?, labelColor: Color, sub: String?, subColor: Color, modifier: Modifier, onClick: () -> Unit) {
    // A tile with a subtitle is 62 dp tall and one without is 58 dp; a null value shows a dash.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier
            .height(if (sub != null) 62.dp else 58.dp)
            .clip(shape)
            .background(O.tileOnSky)
            .border(1.dp, O.w(0x1AFFFFFF), shape)
            .coachClickable(onClick = onClick),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label.uppercase(), style = OType.tileLabel.copy(color = labelColor))
        Text(value?.toString() ?: "—", style = OType.number)
        if (sub != null) Text(
            sub, style = OType.micro.copy(color = subColor),
            maxLines = 1,
        )
    }
}

/**
 * Draws the three score rings with the buddy inside and turns taps on the buddy into pokes with a
 * haptic tick. The sweep grows from 0 to full over 1200 ms only when animate is true and reduced
 * motion is off; otherwise progress starts at 1 and the effect does nothing.
 */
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
    // Remembered without keys, so a later change of animate or reduce does not restart the
    // animation.
    val p = remember { Animatable(if (animate && !reduce) 0f else 1f) }
    LaunchedEffect(Unit) {
        if (p.value < 1f) p.animateTo(1f, tween(1200))
    }
    Box(modifier.size(250.dp), contentAlignment = Alignment.TopCenter) {
        // Progress is read inside the draw lambda, so each animation frame redraws the canvas.
        Canvas(Modifier.size(250.dp)) { drawOrbeTriple(sleep, recovery, effort, effortTarget, p) }
        // Le buddy au centre de l'orbe — fond transparent, l'animation suffit.
        // Les taps des 2 dernières secondes sont comptés pour repérer une rafale.
        var poke by remember { mutableStateOf<BuddyPoke?>(null) }
        // A plain list rather than Compose state: it only counts taps and is never read for
        // display.
        val taps = remember { ArrayList<Long>() }
        val haptic = LocalHapticFeedback.current
        OrbeBuddy(
            mood,
            204.dp,
            Modifier.offset(y = 29.dp).pointerInput(Unit) {
                detectTapGestures { offset ->
                    val now = System.currentTimeMillis()
                    // Taps older than two seconds are dropped before adding this one, so taps.size
                    // is the burst size including this tap.
                    taps.removeAll { now - it > 2_000 }
                    taps.add(now)
                    // Position relative au centre du buddy dans l'orbe
                    // (normalisée ±1 = bord de l'illustration).
                    val nx = ((offset.x / size.width) - 0.5f) / 0.3f
                    val ny = ((offset.y / size.height) - 0.47f) / 0.3f
                    // The previous poke is passed in so nextPoke can build on it.
                    poke = nextPoke(nx, ny, poke, taps.size)
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            },
            ring = false,
            poke = poke,
            animate = true,
        )
    }
}

// Draws the three concentric rings (sleep, recovery, effort), the effort target band
// and the soft highlight of the orbe. Sizes are laid out on a 250-unit design grid.
private fun DrawScope.drawOrbeTriple(
    sleep: Int?,
    recovery: Int?,
    effort: Int?,
    effortTarget: IntRange?,
    p: Animatable<Float, AnimationVector1D>,
) {
    // k scales the 250-unit grid to the canvas; on a 500 px canvas k is 2, so the sleep ring
    // radius 112 becomes 224 px and each ring stroke 20 px.
    val k = size.width / 250f
    val rings = listOf(
        Triple(sleep, O.sleepRing, 112f),
        Triple(recovery, O.recoveryRing, 94f),
        Triple(effort, O.effortRing, 76f),
    )
    // Each ring draws its full track first, then the value arc on top.
    for ((value, colors, radius) in rings) {
        drawOrbeArc(radius * k, k * 10f, 1f, SolidColor(O.track), false, false)
        // A null value counts as 0; the fraction is clamped to 0..1 and scaled by the intro
        // progress.
        val sweep = ((value ?: 0) / 100f).coerceIn(0f, 1f) * p.value
        // Arcs under 0.004 of the dial are skipped: a value of 1 at progress 0.3 gives 0.003, so
        // only the track shows.
        if (value != null && sweep > 0.004f) {
            drawOrbeArc(
                radius * k, k * 10f, sweep,
                Brush.linearGradient(colors, Offset(0f, 0f), Offset(size.width, size.height)),
                true, true, k * 3.5f,
            )
        }
    }

    if (effortTarget != null) {
        val range = effortTarget
        // Radius 85 places the band between the recovery ring (94) and the effort ring (76).
        val r = k * 85f
        val from = (range.first / 100f).coerceIn(0f, 1f)
        val to = (range.last / 100f).coerceIn(0f, 1f)
        // An empty or inverted range draws nothing.
        if (to > from) {
            val topLeft = Offset(center.x - r, center.y - r)
            val arcSize = Size(r * 2f, 2f * r)
            // The target band follows the same 280.8° dial, starting at 129.6°.
            val start = from * 280.8f + 129.6f
            // Example: target 40..60 gives from 0.4 and to 0.6, start 0.4 × 280.8 + 129.6 =
            // 241.92° and sweep 0.2 × 280.8 = 56.16° at full progress.
            val swept = (to - from) * 280.8f * p.value
            // A wide faint stroke, then a thin solid stroke over the same arc.
            drawArc(
                color = O.effortSoft.copy(alpha = 0.25f), startAngle = start, sweepAngle = swept,
                useCenter = false, topLeft = topLeft, size = arcSize,
                style = Stroke(k * 7f, cap = StrokeCap.Round),
            )
            drawArc(
                color = O.effortSoft, startAngle = start, sweepAngle = swept,
                useCenter = false, topLeft = topLeft, size = arcSize,
                style = Stroke(k * 3f, cap = StrokeCap.Round),
            )
        }
    }

    // Glow centred at (125, 200) on the grid, in the lower part of the orbe; the oval spans 100 ×
    // 36 units around it with a radial fade of radius 50.
    val c = Offset(125f * k, 200f * k)
    val brush = Brush.radialGradient(
        listOf(O.accent(0x59FFB066L), Color.Transparent),
        c,
        k * 50f,
    )
    drawOval(
        brush = brush,
        topLeft = Offset(c.x - 50f * k, c.y - 18f * k),
        size = Size(k * 100f, 36f * k),
    )
}

/**
 * Ligne « dernière synchro » : fraîcheur des données + actualisation manuelle.
 */
@Composable
private fun LastDataLine(
    state: HealthState,
    now: Long,
    onRefresh: () -> Unit,
) {
    // Newest sample time across all days. A sample more than a minute ahead of now is discarded,
    // and then the state's load time is used, but only when positive.
    val lastSample = state.days.mapNotNull { it.lastSampleAt }.maxOrNull()
        // Filet : un échantillon daté de plus d'une minute dans le futur est ignoré ;
        // on retombe alors sur l'heure de chargement.
        ?.takeIf { it <= now + 60_000 }
        ?: state.updatedAt.takeIf { it > 0 }
    // Label precedence: refreshing first, then no timestamp, then the calendar-day difference in
    // the system zone. Example: a sample at 22:15 on the previous day reads 'Actualisé hier
    // 22:15'; older ones show only day/month.
    val label = when {
        // Pendant l'actualisation, pas d'horodatage.
        state.refreshing -> "Actualisation…"
        lastSample == null -> "Pas encore de données"
        else -> {
            val z = java.time.ZoneId.systemDefault()
            val t = java.time.Instant.ofEpochMilli(lastSample).atZone(z)
            val days = java.time.LocalDate.now(z).toEpochDay() -
                t.toLocalDate().toEpochDay()
            val hm = "%02d:%02d".format(t.hour, t.minute)
            when (days) {
                0L -> "Actualisé $hm"
                1L -> "Actualisé hier $hm"
                else -> "Actualisé le ${t.dayOfMonth}/${t.monthValue}"
            }
        }
    }
    // Plus de 3 h : affiché en couleur d'alerte.
    val stale = lastSample != null && now - lastSample > 3 * 3_600_000L
    // The transition runs the whole time the line is composed, but the angle is applied to the
    // icon only while refreshing; otherwise the icon stays at 0°.
    val spin by androidx.compose.animation.core.rememberInfiniteTransition(label = "actualisation")
        .animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                androidx.compose.animation.core.tween(900, easing = androidx.compose.animation.core.LinearEasing)
            ),
            label = "tour",
        )
    // The whole row is the refresh button; its description starts with the label, so screen
    // readers also hear how old the data is.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .coachClickable(onClick = onRefresh)
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = "$label. Actualiser les données de la montre"
            },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Stale data colours both the text and the icon with the warning tint.
        Text(
            label,
            maxLines = 1,
            style = OType.micro.copy(
                color = if (stale) O.warn else O.text3,
                fontSize = 11.5.sp,
            ),
        )
        Icon(
            Lucide.RefreshCw,
            null,
            Modifier
                .size(13.dp)
                .rotate(if (state.refreshing) spin else 0f),
            tint = if (stale) O.warn else O.text2,
        )
    }
}

/** Carte « aujourd'hui » : le plan du jour, ouvrable d'un tap. */
@Composable
private fun TodayPlate(
    planned: List<PlannedToday>,
    readiness: Readiness,
    effort: PlannedEffort?,
    stayActive: Boolean = false,
    onOpen: () -> Unit = {},
) {
    OrbePlate(
        onClick = onOpen,
        radius = 28.dp,
        grain = O.accent(Color(0xFFFF9A5C)),
        contentAlignment = Alignment.TopStart,
        padding = PaddingValues(14.dp, 12.dp, 14.dp, 10.dp),
        spacing = 6.dp,
    ) { todayPlateContent(planned, stayActive, readiness, effort) }
}

@Composable
private fun ColumnScope.todayPlateContent(
    planned: List<PlannedToday>,
    stayActive: Boolean,
    readiness: Readiness,
    effort: PlannedEffort?
) {
            // ── Aujourd'hui
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 2.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                Text("Aujourd'hui", style = OType.section, modifier = Modifier.weight(1f))
                // Example: 1 gives '1 séance prévue' and 2 gives '2 séances prévues'.
                Text(
                    "${planned.size} séance${if (planned.size > 1) "s" else ""} prévue${if (planned.size > 1) "s" else ""}",
                    style = OType.caption
                )
            }

            // Per session: postponed when the user did not choose to stay active and readiness
            // either lists this name to postpone or rates the day INAPT. Reduced when not
            // postponed and the level is anything but GO. Example: CAREFUL with stayActive true is
            // reduced, not postponed.
            planned.forEach { s ->
                val postponedHere = !stayActive && (
                    readiness.postpone.any { it.name == s.name } || readiness.level == ReadinessLevel.INAPT)
                val reducedHere = !postponedHere && readiness.level != ReadinessLevel.GO
                val rowShape = RoundedCornerShape(18.dp)
                // Reduced rows get the tinted gradient and border; postponed and normal rows get
                // the plain ones.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .clip(rowShape)
                        .background(
                            if (reducedHere)
                                    Brush.linearGradient(listOf(O.accent(0x1A5BD68AL), O.w(0x08FFFFFFL)))
                                else SolidColor(O.w(0x08FFFFFFL))
                        )
                        .border(
                            1.dp,
                            if (reducedHere) O.accent(0x385BD68AL) else O.w(0x12FFFFFFL),
                            rowShape
                        )
                        .padding(start = 9.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // tile icône
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(13.dp))
                            .background(
                                if (postponedHere) SolidColor(O.w(0x0FFFFFFFL))
                                else Brush.linearGradient(listOf(O.accent(0x4DFF8A3DL), O.accent(0x1AFFC94AL)))
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Strength sessions get the dumbbell, every other kind the activity icon;
                        // postponed rows are greyed.
                        Icon(
                            if (s.kind == PlannedToday.Kind.STRENGTH) Lucide.dumbbell else Lucide.activity,
                            null, Modifier.size(19.dp),
                            tint = if (postponedHere) O.text3 else O.effortSoft
                        )
                    }
                    // texte
                    Column(Modifier.weight(1f)) {
                        Text(
                            s.name, maxLines = 1,
                            style = OType.bodyStrong.copy(color = if (postponedHere) O.gray(0xFFC9CBD6L) else O.text)
                        )
                        // Subtitle order: postponed; reduced while kept active and not CAREFUL,
                        // with the load percentage; any other reduced case; otherwise the planned
                        // effort, or 'Prévue' without one. So CAREFUL always reads 'Conseillée',
                        // even when kept active.
                        val (line, col) = when {
                            postponedHere -> "À reporter" to O.accent(0xFFFFC77AL)
                            reducedHere && stayActive && readiness.level != ReadinessLevel.CAREFUL ->
                                "Gardée · charges réduites (≈ ${readiness.loadPct} %)" to O.accent(0xFFFFC77AL)
                            reducedHere -> "Conseillée · charges à ${readiness.loadPct} %" to O.accent(0xFF8FE0AEL)
                            else -> (effort?.let { "Effort visé ≈ ${it.effort} %" } ?: "Prévue") to O.text2
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Reduced rows lead with a small dot and postponed rows with a warning
                            // icon; a row never gets both, since reduced excludes postponed.
                            if (reducedHere) {
                                Box(Modifier.size(6.dp).clip(CircleShape).background(O.normal))
                                Spacer(Modifier.width(6.dp))
                            }
                            if (postponedHere) {
                                Icon(Lucide.triangleAlert, null, Modifier.size(12.dp), tint = col)
                                Spacer(Modifier.width(5.dp))
                            }
                            Text(line, maxLines = 1,
                                style = OType.small.copy(color = col, fontWeight = FontWeight.SemiBold))
                        }
                    }
                    // meta droite
                    Column(horizontalAlignment = Alignment.End) {
                        // Postponed sessions show their type struck through; the set count appears
                        // only when positive.
                        Text(
                            if (s.kind == PlannedToday.Kind.STRENGTH) "Muscu" else "Cardio",
                            style = OType.numberSmall.copy(
                                color = if (postponedHere) O.text3 else O.text,
                                textDecoration = if (postponedHere) TextDecoration.LineThrough else null
                            )
                        )
                        if (s.sets > 0) Text("${s.sets} séries", style = OType.micro)
                    }
                }
            }

}

/** Course du soleil : réveil → coucher prévu (le coucher dérive du besoin de sommeil),
 *  soleil le long de la course, teinte selon l'Energy Bank,
 *  marques d'efforts positionnées le long de la course. */
@Composable
fun SunCourseCard(state: HealthState, date: LocalDate, now: Long, onClick: () -> Unit) {
    val zone = ZoneId.systemDefault()
    // Without a night for the date the card renders nothing, so the lazy item stays empty.
    val sleep = state.day(date)?.sleep ?: return
    val needMin = state.score(date)?.sleepNeed?.totalMin ?: 480
    val wake = sleep.wake
    // Same rule as the first branch of plannedBedtime: wake time plus the waking window left after
    // the sleep need.
    val bedtime = wake + (24 * 60 - needMin) * 60_000L
    val isToday = date == LogicalDay.today()
    val irisHex = state.updatedAt
    // Recomputed when the state is reloaded or the date changes; null when the bank yields
    // nothing.
    val energy = remember(irisHex, date) {
        EnergyBank.compute(state.days, state.scores, date, zone)?.current
    }
    val workouts = state.day(date)?.workouts ?: emptyList()
    // At least one millisecond, so frac never divides by zero, even if the need reaches 24 hours.
    val span = (bedtime - wake).coerceAtLeast(1L)
    // Example: wake 07:00 and bedtime 23:00 give a 16-hour span, and 15:00 maps to 0.5; times
    // outside the span clamp to 0 or 1.
    fun frac(t: Long) = ((t - wake).toFloat() / span).coerceIn(0f, 1f)
    // Past days place the sun at the bedtime end.
    val sunFrac = if (isToday) frac(now) else 1f
    // Whole minutes left, floored: 150 minutes reads 'reste 2 h 30 d'éveil'. Shown only for today
    // before bedtime.
    val remainingMin = (bedtime - now).coerceAtLeast(0L) / 60_000L
    val textMeasurer = rememberTextMeasurer()

    OrbePlate(onClick = onClick, cornerRadius = 28.dp,
              accent = O.accent(Color(0xFFFF9A5C)),
              contentAlignment = Alignment.CenterStart,
              contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 10.dp),
              spacing = 2.dp) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("La course du soleil", Modifier.weight(1f), style = OType.section)
            if (isToday && now < bedtime)
                Text(buildAnnotatedString {
                    append("reste ")
                    withStyle(SpanStyle(color = O.text,
                                        fontWeight = FontWeight.SemiBold,
                                        fontFamily = Sora)) { append("${remainingMin / 60} h ${"%02d".format(remainingMin % 60)}") }
                    append(" d'\u00e9veil")
                }, style = OType.caption)
        }
        Canvas(Modifier.fillMaxWidth().height(130.dp)) {
            // The horizon runs 16 px in from each edge and 6 px above the bottom; xAt maps a
            // fraction onto it.
            val left = 16f
            val right = size.width - 16f
            val cy = size.height - 6f
            fun xAt(f: Float) = left + (right - left) * f

            // horizon : réveil à gauche, coucher prévu à droite
            drawLine(O.text.copy(alpha = 0.3f), Offset(left, cy), Offset(right, cy), strokeWidth = 3f)

            // efforts réels, placés à leur heure le long de la journée éveillée
            workouts.forEach { w ->
                val x = xAt(frac(w.start))
                // Workouts before waking or after bedtime are pinned to the ends by the clamp in
                // frac.
                drawLine(O.text, Offset(x, cy - 6f), Offset(x, cy + 6f), strokeWidth = 2f, cap = StrokeCap.Round)
            }

            // heure de réveil de la nuit
            val wakeLabel = Instant.ofEpochMilli(sleep.wake).atZone(ZoneId.systemDefault())
                .toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm"))
            // The wake time of the night is drawn at the top left, above the wake end of the
            // horizon.
            drawText(textMeasurer, wakeLabel, topLeft = Offset(left, 0f), style = OType.caption)

            // soleil à sa position, teinte selon l'Energy Bank
            val sunColor = if (energy == null) O.text
                           else O.accent(Color(0xFFFF9A5C)).copy(alpha = (energy / 100.0).toFloat().coerceIn(0.3f, 1f))
            // Sun alpha follows energy, clamped to 0.3..1: energy 20 gives 0.3 and energy 80 gives
            // 0.8; without energy, the plain text colour.
            val sun = Offset(xAt(sunFrac), cy)
            drawCircle(sunColor, 11f, sun)
            // The halo marks a sun still travelling: today and before bedtime.
            if (isToday && now < bedtime) drawCircle(sunColor, 14f, sun, alpha = 0.32f)
        }
    }
}

/**
 * Energy label, percentage and bar; a null value shows a dash and an empty bar.
 */
@Composable
private fun ColumnScope.energyPlateContent(current: Double?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Lucide.zap, null, Modifier.size(13.dp), tint = O.energy)
        Spacer(Modifier.width(6.dp))
        Text("Énergie", style = OType.small)
    }
    Text(current?.let { "${it.toInt()} %" } ?: "—", style = OType.bigNumber)
    // Progress bar: track plus a gradient fill sized to the percentage
    Box(Modifier.fillMaxWidth().padding(top = 4.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(O.w(0x1AFFFFFF)), contentAlignment = Alignment.TopStart) {
        // Fill fraction of the bar: 64.7 fills 64.7 % while the number reads 64 %, since toInt
        // truncates.
        val pct = ((current ?: 0.0) / 100.0).toFloat().coerceIn(0f, 1f)
        Box(Modifier.fillMaxWidth(pct).height(6.dp).clip(RoundedCornerShape(3.dp))
            .background(Brush.horizontalGradient(listOf(O.accent(0xFFFF8A3D), O.energy))))
    }
}

/**
 * Maps each Status to a colour: the three good states share one, and WARN and LOW share another.
 * As a when expression without an else it must cover every Status, so a new value needs a branch
 * here.
 */
fun orbeStatusColor(s: Status): Color = when (s) {
    Status.NORMAL, Status.GOOD_LOW, Status.GOOD_HIGH -> O.normal
    Status.WARN, Status.LOW -> O.warn
    Status.ALERT -> O.alert
    Status.ABOVE -> O.above
    Status.NEUTRAL -> O.text3
}

/**
 * Summary line, a 24-hour bar with sleep, naps and workouts, a 'now' marker, and up to five events
 * listed by start time.
 */
@Composable
fun OrbeDayTimeline(state: HealthState, date: LocalDate) {
    val day = state.day(date)
    val zone = ZoneId.systemDefault()
    // Start of the calendar date in the system zone; every position is measured in hours from
    // here.
    val dayStart = date.atStartOfDay(zone).toInstant().toEpochMilli()

    // Hours elapsed since the start of the day.
    fun hour(dayStart: Long, ms: Long): Float = (ms - dayStart) / 3_600_000f

    // Sleep and naps are flagged as sleep and drawn in the sleep colour; workouts show kcal when
    // known, otherwise their duration.
    val events = buildList {
        day?.sleep?.let { add(Ev(it.onset, it.wake, "Sommeil", F.hm(it.asleepMin), true)) }
        day?.naps?.forEach { add(Ev(it.start, it.end, "Sieste", F.hm(it.minutes), true)) }
        day?.workouts?.forEach { add(Ev(it.start, it.end, it.typeLabel, it.kcal?.let { k -> "${F.n0(k)} kcal" } ?: F.hm(it.minutes), false)) }
    }.sortedBy { it.start }

    val sleepCol = O.sleepSoft
    val effortCol = O.effortSoft
    val track = O.border
    val nowCol = O.text
    // Read during composition, so the marker moves only when this composable recomposes.
    val now = System.currentTimeMillis()
    // The marker appears only for today and only when now falls within 24 hours of the date's
    // start.
    val showNow = date == LogicalDay.today() && hour(dayStart, now) in 0f..24f

    val shape = RoundedCornerShape(24.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(O.plate)
            .border(1.dp, O.border, shape).padding(16.dp),
    ) {
        val sleepMin = day?.sleep?.asleepMin
        // Total workout minutes; zero drops that part, and with neither part the fallback text
        // shows.
        val activityMin = day?.workouts?.sumOf { it.minutes } ?: 0
        val summaryParts = listOfNotNull(
            sleepMin?.let { F.hm(it) + " de sommeil" },
            if (activityMin > 0) F.hm(activityMin) + " d'activité" else null,
        )
        Text(
            summaryParts.joinToString(" · ").ifBlank { "Rien d'enregistré pour l'instant" },
            style = OType.small.copy(fontWeight = FontWeight.SemiBold),
        )
        // More space above the bar when the marker is drawn, since its stem and label rise above
        // it.
        Spacer(Modifier.height(if (showNow) 22.dp else 10.dp))
        val measurer = rememberTextMeasurer()
        val micro = OType.micro
        val nowLabelStyle = OType.micro.copy(fontWeight = FontWeight.SemiBold)
        Canvas(Modifier.fillMaxWidth().height(48.dp)) {
            val barTop = 24.dp.toPx(); val barH = 10.dp.toPx()
            drawRoundRect(track, Offset(0f, barTop), Size(size.width, barH), CornerRadius(barH / 2, barH / 2))
            // Hours mapped onto 0..24 and clamped: a night starting at 23:00 the evening before is
            // at −1 hour and begins at the left edge.
            fun xOf(ms: Long): Float = size.width * (hour(dayStart, ms) / 24f).coerceIn(0f, 1f)
            events.forEach { ev ->
                val x1 = xOf(ev.start); val x2 = xOf(ev.end).coerceAtLeast(x1 + 2.dp.toPx())
                // Each segment is at least 2 dp wide, so very short events stay visible.
                drawRoundRect(if (ev.sleep) sleepCol else effortCol, Offset(x1, barTop), Size(x2 - x1, barH), CornerRadius(barH / 2, barH / 2))
            }
            if (showNow) {
                val x = xOf(now)
                val stemTop = barTop - 9.dp.toPx()
                drawLine(
                    nowCol, Offset(x, stemTop), Offset(x, barTop), strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                drawCircle(nowCol, 7.dp.toPx(), Offset(x, stemTop))
                // The label starts 8 px left of the marker but never past the left edge.
                drawText(measurer, "ICI", style = nowLabelStyle, topLeft = Offset((x - 8f).coerceAtLeast(0f), 0f))
            }
            // Tick labels at 0, 12 and 24 hours, each shifted 9 px left of its position.
            listOf("0h" to 0f, "12h" to .5f, "24h" to 1f).forEach { (label, f) ->
                drawText(measurer, label, style = micro, topLeft = Offset(size.width * f - 9f, barTop + 14.dp.toPx()))
            }
        }
        if (events.isEmpty()) {
            Text("Aucun événement ce jour-là.", style = OType.caption, modifier = Modifier.padding(top = 6.dp))
        }
        // Only the first five events by start time are listed.
        events.take(5).forEach { ev ->
            Box(Modifier.fillMaxWidth().height(1.dp).background(O.border))
            Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).clip(CircleShape).background(if (ev.sleep) sleepCol else effortCol))
                Spacer(Modifier.width(10.dp))
                Text(F.time(ev.start), style = OType.small, modifier = Modifier.width(52.dp))
                Text(ev.name, style = OType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f), maxLines = 1)
                Text(ev.value, style = OType.number.copy(fontSize = 15.sp, lineHeight = 20.sp))
            }
        }
    }
}

/**
 * One timeline event: start and end in epoch milliseconds, the display name and value, and whether
 * it is drawn as sleep.
 */
private data class Ev(val start: Long, val end: Long, val name: String, val value: String, val sleep: Boolean)

/**
 * Hours between dayStart and ms; negative for times before the day starts.
 */
private fun orbeDayTimelineHour(dayStart: Long, ms: Long) =
    (ms - dayStart) / 3_600_000f

/**
 * Draws a timeline on a −1 to 24 hour axis with a taller bar, a 'maintenant' marker and labels
 * every 6 hours.
 */
private fun DrawScope.orbeDayTimelineDraw(
    track: Color, events: List<Ev>, showNow: Boolean, now: Long, nowCol: Color,
    measurer: TextMeasurer, tickStyle: TextStyle, nowStyle: TextStyle,
    dayStart: Long, sleepCol: Color, effortCol: Color,
) {
    val barH = 26.dp.toPx()
    val r = barH / 2f
    val topPad = 5.dp.toPx()
    // Axe horaire de -1 h à 24 h sur toute la largeur.
    fun hourToX(h: Float) = (((h + 1f) / 25f).coerceIn(0f, 1f)) * size.width
    // Example: hour 0 sits at 1/25 = 4 % of the width and hour 24 at the right edge; anything
    // before −1 hour clamps to the left edge.
    drawRoundRect(track, Offset.Zero, Size(size.width, barH), CornerRadius(r))
    events.forEach {
        val x1 = hourToX(orbeDayTimelineHour(dayStart, it.start))
        // Each segment is at least 4 dp wide.
        val x2 = hourToX(orbeDayTimelineHour(dayStart, it.end)).coerceAtLeast(x1 + 4.dp.toPx())
        val col = if (it.sleep) sleepCol else effortCol
        // The corner radius never exceeds half the segment width, so narrow segments keep a
        // rounded shape.
        val rr = min(r, (x2 - x1) / 2f)
        drawRoundRect(col, Offset(x1, 0f), Size(x2 - x1, barH), CornerRadius(rr))
    }
    if (showNow) {
        val x = hourToX(orbeDayTimelineHour(dayStart, now))
        drawLine(nowCol, Offset(x, -topPad), Offset(x, barH + topPad), 2.dp.toPx(), StrokeCap.Round)
        val lab = measurer.measure("maintenant", nowStyle)
        // Labels are centred on their position but clamped to stay inside the canvas.
        val lx = (x - lab.size.width / 2f).coerceIn(0f, size.width - lab.size.width)
        drawText(lab, topLeft = Offset(lx, -topPad - lab.size.height))
    }
    listOf(0, 6, 12, 18, 24).forEach { h ->
        val lab = measurer.measure("$h h", tickStyle)
        val x = hourToX(h.toFloat())
        val lx = (x - lab.size.width / 2f).coerceIn(0f, size.width - lab.size.width)
        drawText(lab, topLeft = Offset(lx, barH + 6.dp.toPx()))
    }
}

/**
 * Adds one keyed list item per active alert, in a fixed order. In demo mode only the demo alert
 * can appear, and only while the banner is not hidden.
 */
private fun LazyListScope.orbeAlerts(
    state: HealthState, demo: Boolean, nav: HomeNav, onSync: () -> Unit, hrMaxMissing: Boolean,
    onDemoOff: () -> Unit, noSleepExpected: Boolean,
) {
    // When an action text is given, it is drawn in the alert colour as the trailing part; the
    // whole row triggers the action.
    @Composable
    fun alert(text: String, color: Color, action: String?, onAction: () -> Unit) = OrbeRow(
        icon = Lucide.TriangleAlert, text = text, iconColor = color, onClick = onAction,
        trailing = action?.let {
            { Text(it, style = OType.small.copy(color = color, fontWeight = FontWeight.SemiBold)) }
        },
    )
    if (demo && !DemoBanner.hidden) item("demo") {
        alert("Données d'exemple (fictives)", O.above, "Désactiver", onDemoOff)
    }
    // Unavailable Health Connect and missing permission are separate items and can both show.
    if (!state.hcAvailable && !demo) item("nohc") {
        alert("Health Connect n'est pas disponible", O.alert, "Voir", nav.permissions)
    }
    if (state.noPermission && !demo) item("noperm") {
        alert("Aucune permission Health Connect", O.alert, "Accorder", nav.permissions)
    }
    if (!demo && hrMaxMissing) item("noage") {
        alert("Âge non renseigné : zones approximatives", O.warn, "Profil", nav.settings)
    }
    // Needs existing data, no confirmation that sleep is not expected, and the state's
    // sleepMissing check at the current time.
    if (!demo && !noSleepExpected && state.hasData && state.sleepMissing(System.currentTimeMillis())) item("nosleep") {
        alert("Aucune nuit reçue récemment", O.warn, "Synchroniser", onSync)
    }
}

// Weather pill on the orbe home screen: asks for the location permission, loads the
// cached weather then a fresh one, and opens the weather sheet on tap.
@Composable
private fun OrbeWeatherPill(container: AppContainer, date: LocalDate) {
    val weatherRepo = container.space.weather
    var weather by remember { mutableStateOf<WeatherCache?>(null) }
    // Initial value from the repository; the launcher result overwrites it.
    var hasPerm by remember { mutableStateOf(weatherRepo.hasPermission()) }
    var showSheet by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPerm = it }
    // Keyed on hasPerm: runs on entry and again after a grant, showing the cache first, then a
    // fresh value when permitted.
    LaunchedEffect(hasPerm) {
        weather = weatherRepo.cached()
        // Keep the cached value when the fresh fetch yields nothing
        if (hasPerm) weather = weatherRepo.get() ?: weather
    }
    val w = weather
    val dw = w?.day(date)
    val isToday = date == LogicalDay.today()
    // Branch order: the permission prompt only when there is neither permission nor cache; for
    // today with a current temperature, icon and temperature; otherwise the date's forecast icon;
    // with no forecast for the date there is no pill.
    when {
        !hasPerm && w == null ->
            GlassPill(onClick = { launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }, label = "Autoriser la météo") {
                Icon(weatherIcon(3), null, Modifier.size(18.dp), tint = O.text)
            }
        isToday && w?.currentTemp != null ->
            GlassPill(onClick = { showSheet = true }, label = "Météo ${F.n0(w.currentTemp!!)} degrés") { WeatherLabel(weather = w, dw = dw) }
        dw != null ->
            GlassPill(onClick = { showSheet = true }, label = "Météo") {
                Icon(weatherIcon(dw.code), null, Modifier.size(18.dp), tint = O.text)
            }
    }
    // The sheet needs weather data, so the permission prompt never opens it.
    if (showSheet && w != null) WeatherSheet(w = w, selected = date, onDismiss = { showSheet = false })
}

@Composable
private fun RowScope.WeatherLabel(weather: WeatherCache, dw: DayWeather?) {
    // Icon from the current code, then the day's code, then the fallback code 3.
    val icon = weatherIcon(weather.currentCode ?: dw?.code ?: 3)
    Icon(icon, null, Modifier.size(18.dp), tint = O.text)
    // Used only from the branch of OrbeWeatherPill that has already checked currentTemp is
    // non-null.
    Text(F.n0(weather.currentTemp!!) + "°", style = OType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium))
}

/** Content of the weather pill: weather icon followed by the day's max temperature. */
@Composable
private fun RowScope.glassPillTemperature(dw: DayWeather) {
    // Shows the day's maximum rather than the current temperature.
    Icon(weatherIcon(dw.code), null, modifier = Modifier.size(18.dp), tint = O.text)
    Text("${F.n0(dw.tMax)}°", style = OType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium))
}
