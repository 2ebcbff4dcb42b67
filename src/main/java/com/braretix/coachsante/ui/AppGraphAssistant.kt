/*
 * Registers the app's Compose navigation destinations and the helpers that build their navigation
 * callbacks. appGraph maps each route string to a screen and passes it lambdas that call
 * nav.navigate or popBackStack. The home and activity destinations also embed an AssistantBody
 * with a new AssistantViewModel built from container fields. The assistant-related callbacks go
 * through askIn, openPointIn and openNudgeIn: openNudgeIn either opens the sleep screens or calls
 * askIn, which writes pending-question keys into the copilot DataStore inside container.scope and
 * then switches tab with navigateTab. Most day arguments are strings formatted with
 * Routes.DAY_FMT, but the energy route carries an epoch-day count instead.
 */
package com.braretix.coachsante.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.ui.screens.FirstRunScreen
import com.braretix.coachsante.ui.screens.HomeNav
import com.braretix.coachsante.ui.screens.HomeScreen
import com.braretix.coachsante.ui.screens.HomeSection
import com.braretix.coachsante.ui.screens.PermissionsScreen

import java.time.LocalDate

import kotlinx.coroutines.launch

/**
 * Navigation graph of the app's screens. Metric keys are routed to their dedicated screen when
 * one exists, otherwise to the generic detail route.
 */
fun NavGraphBuilder.appGraph(container: AppContainer, nav: NavHostController, sheets: Sheets) {
    // Shared callbacks reused by several destinations below, so each screen receives the same
    // back, alarm and timeline behaviour.
    val back: () -> Unit = { nav.popBackStack() }
    val toAlarm: () -> Unit = { nav.navigate("alarm") }
    val toInsights: () -> Unit = { nav.navigate("insights") }
    val toTimeline: (LocalDate) -> Unit = { nav.navigate(Routes.timeline(it)) }
    // Sleep nudges are routed under the "sommeil" tab key, which openNudgeIn checks as a marker
    // prefix.
    val openSleepNudge: (String, String) -> Unit = { marker, text ->
        openNudgeIn(container, nav, "sommeil", "Sommeil", marker, text)
    }
    val toActivityDetail: (String, LocalDate) -> Unit = { k, d -> nav.navigate(Routes.activityDetail(k, d)) }

    // The first callback pushes whatever route the onboarding screen asks for. The second starts
    // runFirstRunSetup in container.scope without waiting for it, then goes home.
    composable("onboarding") { FirstRunScreen(container,
        { route -> nav.navigate(route) },
        { container.scope.launch { container.runFirstRunSetup() }
          // Popping inclusively removes onboarding from the back stack, so pressing back on home
          // does not return to it.
          nav.navigate("home") { popUpTo("onboarding") { inclusive = true } } }) }
    composable("permissions") { PermissionsScreen(container, back) }
    composable("home") {
        // Section names follow the HomeSection enum order. Until the stored layout emits, every
        // section shows as visible in that order.
        val allSections = HomeSection.entries.map { it.name }
        // remember is keyed on container.space, so the layout flow is built again only when the
        // space changes, not on every recomposition.
        val order by remember(container.space) { container.space.homeLayout.observe(allSections) }
            .collectAsStateWithLifecycle(initialValue = allSections.map { it to true })
        // Drops stored section names that no longer match a HomeSection.
        val layout = order.mapNotNull { (name, visible) ->
            HomeSection.entries.find { it.name == name }?.let { it to visible }
        }
        // Home receives the filtered (section, visible) pairs as its order. The trailing lambda
        // receives a modifier and renders the assistant inside the screen.
        HomeScreen(container, BOTTOM_CHROME, HomeNav(
            onNudge   = openPointIn(container, nav, "accueil", "Accueil"),
            onSettings = { nav.navigate("settings") },
            onPermissionsTip = { nav.navigate("permissions") },
            onSources = { nav.navigate("sources") },
            onWatchCheck = { nav.navigate("watch-check") },
            onCycle = { nav.navigate("cycle") },
            onMetric = { key, end ->
                when {
                    // For example, the key "metric:steps" with an end day opens the
                    // activity-detail route for "steps" on that day.
                    key.startsWith("metric:") -> nav.navigate(Routes.activityDetail(key.removePrefix("metric:"), end))
                    // The stress route takes no day. The energy route carries the day as an
                    // epoch-day count, not the DAY_FMT string the Routes helpers use. For example,
                    // an epoch day of 20000 gives "energy/20000".
                    key == "stress" -> nav.navigate("stress")
                    key == "energy" -> nav.navigate("$key/${end.toEpochDay()}")
                    else -> nav.navigate(Routes.detail(key, end))
                }
            },
            onDay = { nav.navigate(Routes.timeline(it)) },
            onCustomize = { sheets.setCategories(true) },
            onReorderSections = { sheets.setEditHome(true) },
            onAlarms = { nav.navigate("points") },
            onOpenNight = { NightService.start(container.app); nav.navigate("alarm") },
            onTab = { r -> if (r == "activity") { navigateTab(nav, r) } else nav.navigate(r) },
            onTranslate = { q -> askIn(container, nav, "accueil", "Accueil", q, true) },
            onManageData = { nav.navigate("settings-data") },
        ), order = layout) { m ->
            AssistantBody(
                vm = AssistantViewModel(
                    app = container.app,
                    elicitations = container.elicitations,
                    copilot = container.copilot,
                    recentEvents = container.recentEvents,
                    scope = container.scope,
                    ioContext = container.ioContext,
                    mainContext = container.mainContext,
                    metricConsent = { container.ready.value.metricConsent },
                ),
                onOpenPoint = openPointIn(container, nav, "accueil", "Accueil"),
                onOpenNudge = { marker, text -> openNudgeIn(container, nav, "accueil", "Accueil", marker, text) },
                onOpenPlan = { nav.navigate("points") },
                sendPrefill = false,
                modifier = m,
            )
        }
    }
    // The settings screen gets the same permissions-refresh callback as sources. Opening the night
    // screen from settings goes to the alarm route.
    composable("settings") { SettingsScreen(container, Modifier, mainNavEntry = true,
        onBack = { nav.popBackStack() }, onOpenSource = { r -> nav.navigate(r) },
        onPermissionsTip = { nav.navigate("permissions") }, onOpenNight = toAlarm,
        onRefresh = permissionsRefresh(), onOpenCycle = { nav.navigate("cycle") }) }
    // After data is cleared, settings is pushed as a new entry rather than popped back to.
    composable("settings-data") { DataLifecycleScreen(container, Modifier,
        onBack = { nav.popBackStack() }, onCleared = { nav.navigate("settings") }) }
    // Each point is opened by id through the point-detail route. Reminder settings open the
    // general settings screen.
    composable("points") { AlarmPointsScreen(container,
        onBack   = { nav.popBackStack() },
        onCreate = { nav.navigate("new-point") },
        onOpen   = { id -> nav.navigate("point-detail/$id") },
        onOpenRemindersSettings = { nav.navigate("settings") }) }
    // A null id puts the editor in creation mode. Saving pops back to the points list and keeps
    // that list on top.
    composable("new-point") { PointEditorScreen(container, null,
        onBack  = { nav.popBackStack() },
        onSaved = { nav.popBackStack("points", inclusive = false) },
        onRemoved = { nav.popBackStack() }) }
    // If the id argument is missing, the destination renders nothing.
    composable("point-detail/{id}") { bs ->
        val id = bs.arguments?.getString("id") ?: return@composable
        PointDetailScreen(container, id,
            onBack = { nav.popBackStack() },
            onEdit = { nav.navigate("edit-point/$id") },
            onRemoved = { nav.popBackStack() }) }
    // popBackStack("points") returns false when the points list is not on the stack. Saving then
    // falls back to a single pop, and removal pops the point-detail entry inclusively so the
    // removed point's detail is not shown again.
    composable("edit-point/{id}") { bs ->
        PointEditorScreen(container, bs.arguments?.getString("id"),
            onBack = { nav.popBackStack() },
            onSaved = { if (!nav.popBackStack("points", inclusive = false)) nav.popBackStack() },
            onRemoved = { if (!nav.popBackStack("points", inclusive = false)) nav.popBackStack("point-detail/{id}", inclusive = true) }) }
    composable("alarm") { AlarmScreen(container,
        onBack  = { nav.popBackStack() },
        onEdit  = { id -> nav.navigate("night-edit/$id") },
        onNew   = { nav.navigate("night-new") },
        onOpenRemindersSettings = { nav.navigate("settings") },
        onOpenPoints = { nav.navigate("points") },
        onPoint = { id -> nav.navigate("point-detail/$id") }) }
    // -1L marks a new night. night-edit also uses this value when its id argument is absent.
    composable("night-new") { NightEditScreen(container, -1L,
        onBack  = { nav.popBackStack() },
        onDeleted = { nav.popBackStack() }) }
    // Declaring LongType makes the path segment arrive as a Long, which getLong then reads.
    composable("night-edit/{id}",
        arguments = listOf(navArgument("id") { type = NavType.LongType })) { bs ->
        NightEditScreen(container, bs.arguments?.getLong("id") ?: -1L,
            onBack  = { nav.popBackStack() },
            onDeleted = { nav.popBackStack() }) }
    // The activity tab mirrors home: point taps, translation and nudges use the "activity" tab key
    // and the "Activité" title, and metric taps go straight to activity detail.
    composable("activity") {
        ActivityScreen(container,
            onX = openPointIn(container, nav, "activity", "Activité"),
            onTab = { r -> navigateTab(nav, r) },
            onMetric = toActivityDetail,
            onDay = toTimeline,
            // Opens the metric picker sheet.
            onCustomize = { sheets.setCategories(true) },
            onAlarms = { nav.navigate("points") },
            onTranslate = { q -> askIn(container, nav, "activity", "Activité", q, true) },
        ) { m ->
            AssistantBody(
                vm = AssistantViewModel(
                    app = container.app,
                    elicitations = container.elicitations,
                    copilot = container.copilot,
                    recentEvents = container.recentEvents,
                    scope = container.scope,
                    ioContext = container.ioContext,
                    mainContext = container.mainContext,
                    metricConsent = { container.ready.value.metricConsent },
                ),
                onOpenPoint = openPointIn(container, nav, "activity", "Activité"),
                onOpenNudge = { marker, text -> openNudgeIn(container, nav, "activity", "Activité", marker, text) },
                onOpenPlan = { nav.navigate("points") },
                sendPrefill = false,
                modifier = m,
            )
        }
    }
    // Sources can open the sleep debug screen, a sleep record's detail by id, or the management
    // screen of one source key.
    composable("sources") { SourcesScreen(container,
        onBack = { nav.popBackStack() },
        onPermissionsTip = { nav.navigate("permissions") },
        onSleepDebug = { nav.navigate("sleep-debug") },
        onSleepDetail = { id -> nav.navigate("sleep-detail/$id") },
        onRefresh = permissionsRefresh(),
        onManage = { k -> nav.navigate("sources-manage/$k") }) }
    composable("sleep-debug") { SleepDebugScreen(container,
        onBack = { nav.popBackStack() }) }
    // If the key argument is missing, the destination renders nothing.
    composable("sources-manage/{key}") { bs ->
        val k = bs.arguments?.getString("key") ?: return@composable
        // A raw key opens the generic chart detail, ending on today's date at the moment of the
        // tap.
        SourceManageScreen(container, k,
            onBack = { nav.popBackStack() },
            onOpenRaw = { raw -> nav.navigate(Routes.detail(raw, java.time.LocalDate.now())) }) }
    composable("watch-check") { WatchCheckScreen(container,
        onBack = { nav.popBackStack() },
        onOpenSample = { id -> nav.navigate("watch-sample/$id") }) }
    // The id is declared as LongType. The fallback return happens only when the arguments bundle
    // itself is null.
    composable("watch-sample/{id}",
        arguments = listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.LongType })) { bs ->
        WatchSampleScreen(container, bs.arguments?.getLong("id") ?: return@composable,
            onBack = { nav.popBackStack() }) }
    composable("sleep-detail/{id}",
        arguments = listOf(androidx.navigation.navArgument("id") { type = androidx.navigation.NavType.LongType })) { bs ->
        SleepDetailScreen(container, bs.arguments?.getLong("id") ?: return@composable,
            onBack = { nav.popBackStack() }) }
    composable("cycle") { CycleScreen(container, onBack = { nav.popBackStack() }) }
    composable("insights") { InsightsScreen(container, onBack = { nav.popBackStack() }) }
    // Full-day timeline for the day passed in the route.
    composable(Routes.TIMELINE,
        arguments = listOf(navArgument(Routes.A_DAY) { type = NavType.StringType })) { bs ->
        val day = java.time.LocalDate.parse(bs.arguments?.getString(Routes.A_DAY), Routes.DAY_FMT)
        // Reopening another day pushes a new timeline entry, so each day picked adds one step to
        // the back stack.
        DayTimelineScreen(container, day, false, onBack = { nav.popBackStack() },
            onReopen = { d -> nav.navigate(Routes.timeline(d)) },
            onPoint = { id -> nav.navigate("point-detail/$id") })
    }
    // Dedicated detail for screen time.
    composable(Routes.SCREEN_USAGE,
        arguments = listOf(navArgument(Routes.A_END) { type = NavType.StringType })) { bs ->
        val end = java.time.LocalDate.parse(bs.arguments?.getString(Routes.A_END), Routes.DAY_FMT)
        // Picking a day pushes a new screen-usage entry that ends on that day.
        ScreenUsageScreen(container, end, false, onBack = { nav.popBackStack() },
            onPick = { e -> nav.navigate(Routes.screenUsage(e)) })
    }
    // Dedicated detail for an activity metric.
    composable(Routes.ACTIVITY_DETAIL,
        arguments = listOf(navArgument(Routes.A_KEY) { type = NavType.StringType },
                           navArgument(Routes.A_END) { type = NavType.StringType })) { bs ->
        val key = bs.arguments?.getString(Routes.A_KEY) ?: return@composable
        val end = java.time.LocalDate.parse(bs.arguments?.getString(Routes.A_END), Routes.DAY_FMT)
        // Picking a day keeps the same metric key and changes only the end day of the route.
        ActivityDetailScreen(container, key, end, false,
            onBack = { nav.popBackStack() },
            onPick = { e -> nav.navigate(Routes.activityDetail(key, e)) },
            onPoint = { id -> nav.navigate("point-detail/$id") })
    }
    // Nutrition overview, with no route arguments.
    composable(Routes.NUTRITION) {
        NutritionScreen(container, onBack = { nav.popBackStack() })
    }
    composable(Routes.NUTRITION_DAY,
        arguments = listOf(navArgument(Routes.A_DAY) { type = NavType.StringType })) { bs ->
        val day = java.time.LocalDate.parse(bs.arguments?.getString(Routes.A_DAY), Routes.DAY_FMT)
        // Each picked day pushes a new nutrition-day entry.
        NutritionDayScreen(container, day, onBack = { nav.popBackStack() },
            onPick = { d -> nav.navigate(Routes.nutritionDay(d)) })
    }
    // The generic chart detail that any metric key without a dedicated screen falls back to. A new
    // pick keeps the key and moves the end day.
    composable(Routes.DETAIL,
        arguments = listOf(navArgument(Routes.A_KEY) { type = NavType.StringType },
                           navArgument(Routes.A_END) { type = NavType.StringType })) { bs ->
        val key = bs.arguments?.getString(Routes.A_KEY) ?: return@composable
        val end = java.time.LocalDate.parse(bs.arguments?.getString(Routes.A_END), Routes.DAY_FMT)
        // onMetric routes the same way as home's onMetric: activity keys go to their screen
        // without the prefix, stress opens its screen, energy takes an epoch day, and everything else goes to the
        // generic detail.
        ChartDetailScreen(container, key, end, metricColor(key), false,
            onBack = { nav.popBackStack() },
            onMetric = { k, e -> if (k.startsWith(ACTIVITY_PREFIX)) nav.navigate(Routes.activityDetail(k.removePrefix(ACTIVITY_PREFIX), e)) else if (k == "stress") nav.navigate("stress") else if (k == "energy") nav.navigate("$k/${e.toEpochDay()}") else nav.navigate(Routes.detail(k, e)) },
            onPick = { e -> nav.navigate(Routes.detail(key, e)) },
            onPoint = { id -> nav.navigate("point-detail/$id") })
    }
    // Picking a day opens the generic detail for the "weight_kg" key.
    composable("weight") {
        WeightScreen(container, onBack = { nav.popBackStack() },
            onPick = { e -> nav.navigate(Routes.detail("weight_kg", e)) })
    }
    // Picking a day opens the generic detail for the "bp_systolic" key, not a
    // blood-pressure-specific route.
    composable(Routes.BLOOD_PRESSURE) {
        BloodPressureScreen(container, onBack = { nav.popBackStack() },
            onPick = { e -> nav.navigate(Routes.detail("bp_systolic", e)) })
    }
    // Stress: tapping a day opens that day's timeline.
    composable("stress") {
        StressScreen(container, onBack = { nav.popBackStack() },
            onPick = { e -> nav.navigate(Routes.timeline(e)) })
    }
    // No arguments are declared here, so A_END is read with the default string type and holds an
    // epoch-day count.
    composable(Routes.ENERGY_RESERVE) { bs ->
        val end = java.time.LocalDate.ofEpochDay(bs.arguments?.getString(Routes.A_END)?.toLong() ?: return@composable)
        // Picking a day rebuilds the route from its epoch-day count, the same form the home and
        // chart-detail onMetric branches use.
        EnergyReserveScreen(container, end, onBack = { nav.popBackStack() },
            onPick = { e -> nav.navigate("energy/${e.toEpochDay()}") })
    }
    // Logged-meal detail, also reachable through a deep link.
    composable("food/{mealId}",
        arguments = listOf(navArgument("mealId") { type = NavType.StringType }),
        deepLinks = listOf(navDeepLink { uriPattern = "coachsante://food/{mealId}" })) { bs ->
        val id = bs.arguments?.getString("mealId") ?: return@composable
        // The meal id is passed through as a string, whether it came from in-app navigation or
        // from the deep-link URI.
        FoodMealScreen(container, id, onBack = { nav.popBackStack() })
    }
}

/**
 * Returns to a bottom-nav tab, clearing the Activity panel flag when needed, then opens the
 * timeline of the given day.
 */
internal fun reopenTimelineIn(nav: NavHostController, openPanel: String?, tabRoute: String): (LocalDate) -> Unit = { day ->
    if (tabRoute == "activity") {
        // navigateTab runs first, so the saved-state write below goes to whichever entry is
        // current once the tab is shown.
        navigateTab(nav, tabRoute)
        // Only the CUSTOM panel is cleared. For any other panel value, the stored PANEL_KEY is
        // left as it is.
        if (openPanel == ActivityScreen.CUSTOM) {
            nav.currentBackStackEntry?.savedStateHandle?.set(ActivityScreen.PANEL_KEY, null)
        }
    } else nav.navigate(tabRoute)
    nav.navigate(Routes.timeline(day))
}

/** Opens the detail of a point. */
internal fun openPioche(nav: NavHostController): (Long) -> Unit = { id ->
    nav.navigate("point-detail/$id")
}

/**
 * Stores a pending question for the assistant (with its tab and whether it is sent
 * automatically), then navigates to the tab.
 */
fun askIn(container: AppContainer, nav: NavHostController,
          key: String, title: String, question: String, send: Boolean) {
    // The DataStore write and the tab switch both happen inside a coroutine after askIn returns.
    // The switch follows the write in order. If the copilot or its dataStore is null, the write is
    // skipped, but the tab still opens.
    container.scope.launch {
        container.copilot?.dataStore?.edit { d ->
            d[com.braretix.coachsante.ui.screens.assistant.KEY_PENDING_ASK_TAB] = key
            // Both branches store the same question. Only KEY_PENDING_ASK_SEND differs, and it
            // always equals send.
            if (!send) {
                d[com.braretix.coachsante.ui.screens.assistant.KEY_PENDING_ASK] = question
                d[com.braretix.coachsante.ui.screens.assistant.KEY_PENDING_ASK_SEND] = false
            } else {
                d[com.braretix.coachsante.ui.screens.assistant.KEY_PENDING_ASK] = question
                d[com.braretix.coachsante.ui.screens.assistant.KEY_PENDING_ASK_SEND] = true
            }
            // copilotActivePanel can return null for a tab key. In that case KEY_PANEL keeps
            // whatever value it held before.
            com.braretix.coachsante.ui.screens.assistant.copilotActivePanel(key)?.let { activePanel ->
                d[com.braretix.coachsante.ui.screens.assistant.KEY_PANEL] = activePanel
            }
        }
        // The tab navigated to is the same key stored in KEY_PENDING_ASK_TAB above.
        navigateTab(nav, key)
    }
}

/**
 * Returns a callback that treats three DayMetricsBuilder event ids as redirects and opens every
 * other id as a point detail.
 */
fun openPointIn(container: AppContainer, nav: NavHostController,
                key: String, title: String): (Long) -> Unit = { id ->
    when (id) {
        // The trend lists only the sensor chart metrics that visibleFor keeps under the current
        // metric consent, passed to the trend route by name.
        com.braretix.coachsante.ui.screens.DayMetricsBuilder.EVENT_TAP_TRENDS -> {
            // Trend of the consented sensor chart metrics.
            val keys = com.braretix.coachsante.ui.screens.SENSOR_CHART_METRIC_KEYS.visibleFor(
                container.ready.value.metricConsent)
            nav.navigate(com.braretix.coachsante.ui.nav.activityTrendRoute(
                keys.map { it.name }))
        }
        // The health event switches to the home tab instead of opening a detail.
        com.braretix.coachsante.ui.screens.DayMetricsBuilder.EVENT_TAP_HEALTH ->
            navigateTab(nav, "home")
        // Representative environment repository keys are translated to chart names through
        // MetricCatalog before building the trend route.
        com.braretix.coachsante.ui.screens.DayMetricsBuilder.EVENT_TAP_SENSORS -> {
            // Trend of the representative environment sensors, by chart name.
            val names = com.braretix.coachsante.ui.screens.DayMetricsBuilder
                .sensorEnvironmentRepresentatives(container.ready.value.metricConsent)
                .map { repoKey -> com.braretix.coachsante.data.MetricCatalog.def(repoKey).chartName }
            nav.navigate(com.braretix.coachsante.ui.nav.activityTrendRoute(names))
        }
        else -> nav.navigate("point-detail/$id")
    }
}

/**
 * Opens an assistant nudge: sleep markers lead to the sleep screens, any other marker
 * prefills a question for the assistant without sending it.
 */
fun openNudgeIn(container: AppContainer, nav: NavHostController, key: String, title: String, marker: String, text: String) {
    // A marker beginning with "sommeil" that is neither a night marker nor
    // DAY_EVENT_MARKER_SOMMEIL does nothing, and askIn is not called.
    if (marker.startsWith("sommeil")) {
        // A marker naming a night opens that night's detail; the day marker opens the sleep timeline.
        val parsed = com.braretix.coachsante.ui.screens.assistant.parseSleepNightMarker(marker)
        if (parsed != null) {
            // The parsed night's ISO date and the nudge text go to the sleep detail, tagged with
            // the SOMMEIL_GRANDS bubble.
            com.braretix.coachsante.ui.screens.assistant.openSleepDetail(nav, parsed.nuitIsoDate, text, com.braretix.coachsante.ui.screens.assistant.InsightBubble.SOMMEIL_GRANDS)
        } else if (marker == com.braretix.coachsante.ui.screens.assistant.DAY_EVENT_MARKER_SOMMEIL) {
            // The day-level sleep marker opens the sleep timeline with the text, tagged with the
            // BILAN_DORMI bubble.
            com.braretix.coachsante.ui.screens.assistant.openSleepTimeline(container, nav, text, com.braretix.coachsante.ui.screens.assistant.InsightBubble.BILAN_DORMI)
        }
    } else {
        // Detailed and Summary markers both resolve to today's date. A marker that
        // parseNudgeMarker does not recognise gives null, so no day is attached.
        val jNum = when (com.braretix.coachsante.ui.screens.assistant.parseNudgeMarker(marker)) {
            is com.braretix.coachsante.ui.screens.assistant.NudgeMarker.Detailed -> container.clock.today()
            is com.braretix.coachsante.ui.screens.assistant.NudgeMarker.Summary -> container.clock.today()
            null -> null
        }
        // The prefill is built from the nudge text, the optional day and today's date from the
        // container clock.
        val prefill = com.braretix.coachsante.ui.screens.assistant.presenterWithText(text, jNum, container.clock.today())
        // send = false stores the question as a prefill only, so the assistant does not send it on
        // its own.
        askIn(container, nav, key, title, prefill, send = false)
    }
}
