/*
 * Builds the app's Compose navigation graph. It declares each route as a string pattern with typed
 * arguments, maps it to a screen composable, and turns every screen callback into a navigate call
 * or into opening a coach conversation. The chat helpers do database work on `container.scope` and
 * then switch to the main dispatcher to navigate to the conversation id they got back. Pickers
 * pass results back by writing to the previous back stack entry's `savedStateHandle` and popping.
 * The editor below then reads that key and clears it. `RootSheets` draws the home bottom sheets
 * while flags on the shared `Sheets` object are set.
 */
package com.braretix.coachsante.ui

import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContentScope
import com.braretix.coachsante.ui.screens.strength.SessionSummaryScreen
import com.braretix.coachsante.ui.screens.strength.ExerciseDetailScreen
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.IntelligenceThreads
import com.braretix.coachsante.importer.ui.ImportFlow
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.components.BubbleReveal
import com.braretix.coachsante.ui.screens.AboutScreen
import com.braretix.coachsante.ui.screens.AccountSettingsScreen
import com.braretix.coachsante.ui.screens.AppleWatchSettingsScreen
import com.braretix.coachsante.ui.screens.AlarmScreen
import com.braretix.coachsante.ui.screens.CategoriesSheet
import com.braretix.coachsante.ui.screens.Category
import com.braretix.coachsante.ui.screens.CycleScreenOrbe
import com.braretix.coachsante.ui.screens.DataSettingsOrbe
import com.braretix.coachsante.ui.screens.DetailNav
import com.braretix.coachsante.ui.screens.DiagnosticScreen
import com.braretix.coachsante.ui.screens.DisplaySettingsScreen
import com.braretix.coachsante.ui.screens.EditHomeSheet
import com.braretix.coachsante.ui.screens.EffortDetailScreen
import com.braretix.coachsante.ui.screens.EnergyScreen
import com.braretix.coachsante.ui.screens.FileViewerScreen
import com.braretix.coachsante.ui.screens.FilesScreen
import com.braretix.coachsante.ui.screens.FollowUpEditScreen
import com.braretix.coachsante.ui.screens.FollowUpsScreen
import com.braretix.coachsante.ui.screens.HealthDevicesOrbe
import com.braretix.coachsante.ui.screens.HealthRecordsScreen
import com.braretix.coachsante.ui.screens.HomeSection
import com.braretix.coachsante.ui.screens.InsightsScreen
import com.braretix.coachsante.ui.screens.IntelligenceSettingsScreen
import com.braretix.coachsante.ui.screens.JournalScreen
import com.braretix.coachsante.ui.screens.MetricInsight
import com.braretix.coachsante.ui.screens.NotificationsSettingsScreen
import com.braretix.coachsante.ui.screens.OrbeIntelligenceScreen
import com.braretix.coachsante.ui.screens.PersonaPickerScreen
import com.braretix.coachsante.ui.screens.PointsFeedScreen
import com.braretix.coachsante.ui.screens.PointsSettingsScreen
import com.braretix.coachsante.ui.screens.PrivacySettingsScreen
import com.braretix.coachsante.ui.screens.RecoveryDetailScreen
import com.braretix.coachsante.ui.screens.SleepDetailScreen
import com.braretix.coachsante.ui.screens.SleeplessScreen
import com.braretix.coachsante.ui.screens.SourcesScreen
import com.braretix.coachsante.ui.screens.StressScreen
import com.braretix.coachsante.ui.screens.TimelineScreen
import com.braretix.coachsante.ui.screens.TodayInsight
import com.braretix.coachsante.ui.screens.WatchCheckOrbe
import com.braretix.coachsante.ui.screens.WatchSettingsScreen
import com.braretix.coachsante.ui.screens.activity.ActivityNav
import com.braretix.coachsante.ui.screens.activity.ActivityScreen
import com.braretix.coachsante.ui.screens.activity.MetricDetailScreen
import com.braretix.coachsante.ui.screens.activity.MuscleGroupsScreen
import com.braretix.coachsante.ui.screens.activity.OrbeSessionMetricScreen
import com.braretix.coachsante.ui.screens.activity.ProgramEditScreen
import com.braretix.coachsante.ui.screens.activity.ProgramScreen
import com.braretix.coachsante.ui.screens.activity.SportPickerSheet
import com.braretix.coachsante.ui.screens.activity.WorkoutDetailScreen
import com.braretix.coachsante.ui.screens.activity.WorkoutNav
import com.braretix.coachsante.ui.screens.biology.BiologyConfidenceScreen
import com.braretix.coachsante.ui.screens.biology.BiologyNav
import com.braretix.coachsante.ui.screens.biology.BiologyScreen
import com.braretix.coachsante.ui.screens.biology.BiomarkerDetailScreen
import com.braretix.coachsante.ui.screens.biology.BloodMarkerScreen
import com.braretix.coachsante.ui.screens.biology.BloodTestScreen
import com.braretix.coachsante.ui.screens.experiments.ExperimentDetailScreen
import com.braretix.coachsante.ui.screens.experiments.ExperimentsScreen
import com.braretix.coachsante.ui.screens.goals.GoalDetailScreen
import com.braretix.coachsante.ui.screens.goals.GoalsScreen
import com.braretix.coachsante.ui.screens.reportSectionNote
import com.braretix.coachsante.ui.screens.strength.CustomExerciseScreen
import com.braretix.coachsante.ui.screens.strength.ExercisePickerScreen
import com.braretix.coachsante.ui.screens.strength.LiveSessionScreen
import com.braretix.coachsante.ui.screens.strength.MyExercisesScreen
import com.braretix.coachsante.ui.screens.strength.OverloadScreen
import com.braretix.coachsante.ui.screens.strength.RoutineEditorScreen
import com.braretix.coachsante.ui.screens.strength.StrengthHubScreen
import com.braretix.coachsante.ui.screens.strength.StrengthNav
import com.braretix.coachsante.ui.screens.strength.WorkoutExercisesScreen
import com.braretix.coachsante.ui.share.ShareKind
import com.braretix.coachsante.ui.share.ShareStudioScreen
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.ui.screens.HomeScreen
import com.braretix.coachsante.ui.screens.HomeNav
import com.braretix.coachsante.ui.screens.SettingsScreen
import com.braretix.coachsante.ui.screens.SettingsNav
import com.braretix.coachsante.ui.screens.ProfileScreen
import com.braretix.coachsante.ui.screens.BudgetScreen
import com.braretix.coachsante.ui.screens.TravelSettingsScreen
import com.braretix.coachsante.ui.screens.BreaksSettingsScreen
import com.braretix.coachsante.ui.screens.CalendarSettingsScreen
import com.braretix.coachsante.ui.screens.PermissionsScreen
import com.braretix.coachsante.ui.screens.ReportScreen
import com.braretix.coachsante.ui.screens.ScreenTimeScreen
import com.braretix.coachsante.ui.screens.FirstRunScreen

/**
 * Same text as the savedStateHandle key that exercise pickers set on the previous entry, and that
 * the session, routine, program and workout-exercise editors read as a StateFlow and reset to null
 * once handled.
 */
private const val PICKED = "picked_exercise"
/**
 * Same text as the savedStateHandle key that the custom exercise screens set on the entry below
 * them, which the exercise picker then reads and clears.
 */
private const val CREATED = "created_exercise"

// ── Click "robot" depuis n'importe où → ouvre le coach sur le point donné.
fun openPointIn(
    container: AppContainer,
    nav: NavHostController,
    key: String,
    title: String,
): (Long) -> Unit = { id ->
    container.scope.launch {
        // The returned lambda can be handed to any screen as an (id) callback. Each call starts
        // its own coroutine on the container's scope, so the work is not bound to the composition
        // of the screen that was tapped.
        openPointInAndNavigate(container, id, key, title, nav)
    }
}

// ── Click de la page Intelligence → ouvre un chat contenant la note. ──
fun openNudgeIn(
    container: AppContainer,
    nav: NavHostController,
    key: String,
    title: String,
    marker: String,
    text: String,
) {
    // The seeding runs off the caller on the container's scope, and only the navigation is moved
    // to Main, because NavController must be driven from the main thread.
    container.scope.launch {
        // The conversation id returned here is the one the navigation below opens, so the chat
        // shows the note already seeded under this key and title.
        val cid = IntelligenceThreads.seedNote(container.db, key, title, marker, text)
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            navigateOpenNudgeIn(nav, title, cid)
        }
    }
}

// ── Click sur un sujet du bilan → ouvre un chat contenant le point concerné.
fun openReportSectionIn(
    container: AppContainer,
    nav: NavHostController,
    r: com.braretix.coachsante.ai.HealthReport,
    s: com.braretix.coachsante.ai.HealthReport.Section,
) {
    // The marker and text are computed on the calling thread before the coroutine starts. Only the
    // database write and the navigation happen asynchronously.
    val (marker, text) = reportSectionNote(r, s)
    container.scope.launch {
        // Every report section is seeded into the same "bilan" key with the title "Bilan",
        // whichever section was tapped. The section itself is passed to the navigation step.
        val cid = IntelligenceThreads.seedNote(container.db, "bilan", "Bilan", marker, text)
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            openReportSectionNavigate(nav, s, cid)
        }
    }
}

// ── "Discuter" depuis une page d'analyse → ouvre un chat avec la question pré-posée.
fun askIn(
    container: AppContainer,
    nav: NavHostController,
    key: String,
    title: String,
    question: String?,
    send: Boolean,
) {
    container.scope.launch {
        // The question may be null, in which case the thread is created for the page without a
        // prefilled message.
        val cid = IntelligenceThreads.newFromPage(container.db, key, title, question)
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            // `send` travels to the navigation step unchanged. Callers pass true to have the
            // question sent at once, or false to leave it prefilled for the user.
            navigateAskIn(nav, title, question, cid, send)
        }
    }
}

/** Navigation principale. */
fun NavGraphBuilder.appGraph(
    container: AppContainer,
    nav: NavHostController,
    sheets: Sheets,
) {
    // popBackStack returns a Boolean. The trailing Unit gives this lambda the () -> Unit type that
    // the screen parameters and DetailNav expect.
    val back = { nav.popBackStack(); Unit }
    // Built once per graph build and shared by every detail screen. Each target uses
    // launchSingleTop, so repeated taps do not stack copies of the top destination. The sleep
    // detail's questions go to the sleep thread.
    val detailNav = DetailNav(
        back = back,
        alarm = { nav.navigate("alarm") { launchSingleTop = true } },
        insights = { nav.navigate("insights") { launchSingleTop = true } },
        timeline = { day -> nav.navigate(Routes.timeline(day)) { launchSingleTop = true } },
        ask = { marker, text -> openNudgeIn(container, nav, "sommeil", "Sommeil", marker, text) },
        metric = { key, day -> nav.navigate(Routes.activityDetail(key, day)) { launchSingleTop = true } },
    )
    // Onboarding first-run
    composable("onboarding") {
        // Routes the first-run screen asks for are pushed as they are, without launchSingleTop.
        // The trailing lambda runs when onboarding finishes.
        FirstRunScreen(container, { route -> nav.navigate(route) }) {
            // Persisting the finished flag runs on the container's scope, because this destination
            // is removed from the stack by the navigation just after and its own composition goes
            // away.
            container.scope.launch { setOnboardingDoneAndRefresh(container) }
            nav.navigate("home") {
                // popUpTo(0) inclusive empties the whole back stack before home is pushed, so
                // pressing back on home cannot return to the onboarding pages.
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
    // Autorisations de santé
    composable("permissions") { PermissionsScreen(container, back) }
    // Accueil — destination hub principale
    composable("home") {
        // The enum names in declaration order serve both as the default passed to the stored
        // layout and as the initial value, each marked visible, shown before the first emission.
        val allSections = HomeSection.entries.map { it.name }
        // Until the stored layout arrives, every section shows in enum order.
        val order by remember(container.space) { container.space.homeLayout.observe(allSections) }
            .collectAsStateWithLifecycle(initialValue = allSections.map { it to true })
        // Drops stored section names that no longer match a HomeSection.
        val layout = order.mapNotNull { (name, visible) ->
            HomeSection.entries.find { it.name == name }?.let { it to visible }
        }
        // HomeScreen receives the filtered layout. Its last parameter is a slot that draws the AI
        // status banner and today's insight with the modifier the screen provides.
        HomeScreen(container, BOTTOM_CHROME, HomeNav(
            settings = { nav.navigate("settings") { launchSingleTop = true } },
            permissions = { nav.navigate("permissions") { launchSingleTop = true } },
            sources = { nav.navigate("sources") { launchSingleTop = true } },
            watchCheck = { nav.navigate("watch-check") { launchSingleTop = true } },
            cycle = { nav.navigate("cycle") { launchSingleTop = true } },
            detail = { kind, day ->
                when {
                    // "stress" and "energy" get their own pages; "metric:" keys open the activity detail.
                    kind == "stress" || kind == "energy" -> nav.navigate("$kind/${day.toEpochDay()}")
                    // For example, kind "metric:steps" opens the activity detail for key "steps".
                    // Kind "stress" with a day at epoch day 19800 becomes the route
                    // "stress/19800". Any other kind goes to the generic detail route.
                    kind.startsWith("metric:") -> nav.navigate(Routes.activityDetail(kind.removePrefix("metric:"), day))
                    else -> nav.navigate(Routes.detail(kind, day))
                }
            },
            timeline = { day -> nav.navigate(Routes.timeline(day)) },
            categories = { sheets.categories = true },
            editHome = { sheets.editHome = true },
            points = { nav.navigate("points") { launchSingleTop = true } },
            openPoint = openPointIn(container, nav, "accueil", "Accueil"),
            bedtime = { NightService.start(container.app); nav.navigate("alarm") { launchSingleTop = true } },
            navigate = { route -> nav.navigate(route) { launchSingleTop = true } },
            ask = { q -> askIn(container, nav, "accueil", "Accueil", q, true) },
            data = { nav.navigate("settings-data") { launchSingleTop = true } },
        ), layout) { m -> AppGraphColumn(container, nav, m) }
    }
    // Détail d'un tracker (kind + day) — drill-down depuis le Home
    detailDestVoid("detail/{kind}/{day}") { e -> detailContent(container, nav, detailNav, e) }
    // Fiche stress, fiche énergie, je ne dors pas, chronologie d'une journée, journal complet des
    // événements
    appGraph(container, nav, back)
    // Activité
    composable("activity") { e -> activityRoute(container, nav, this, e) }
    // Page programme, partagée par "program" et "program/{id}".
    val programPage: @Composable (String?) -> Unit = { programId -> programRoute(container, back, nav, programId) }
    // Partage
    composable("share/{kind}/{arg}") { e -> shareRoute(container, back, this, e) }
    // Both program routes render the same programPage lambda. This one passes a null program id.
    composable("program") { e -> programPageRoute(programPage, this, e) }
    // Same page as "program", with the id taken from the path.
    composable("program/{id}") { e -> programPageWithIdRoute(programPage, this, e) }
    // Édition d'un programme
    composable("program-edit/{id}") { e -> programEditEntry(container, back, nav, e) }
    // Détail d'une activité
    composable(
        route = "activity-detail/{key}/{day}",
        arguments = listOf(navArgument("day") { longArg() }),
    ) { e -> metricDetailEntry(container, back, nav, e) }

    // Mes exercices
    composable("my-exercises") { e -> myExercisesEntry(container, back, e) }

    // Surcharge progressive
    composable("overload") { e -> overloadEntry(container, back, nav, e) }

    // Détail d'une séance
    composable("workout/{id}") { e -> workoutDetailEntry(container, back, nav, e) }

    // Détail d'une métrique d'une séance
    composable("workout-metric/{id}/{key}") { e -> orbeSessionMetricEntry(container, back, nav, e) }

    // Exercices de la séance
    composable("workout-exercises/{id}") { e -> appGraphLambda32(container, back, nav, e) }

    // Muscles travaillés
    composable("muscles") { e -> appGraphLambda33(container, back, nav, e) }

    // Ouvre le coach sur un sujet bio (partagé par les pages bio).
    val bioNudge = { marker: String, text: String -> appGraphLambda34(container, nav, marker, text) }
    // Page Bio
    composable("biology") { e -> appGraphLambda35(container, nav, bioNudge, e) }
    // Confiance des données bio
    composable("bio-confidence") { e -> appGraphLambda36(container, back, nav, e) }
    // Bilan sanguin
    composable("blood/{id}") { e -> appGraphLambda37(container, back, e) }
    // Marqueur sanguin
    composable("blood-marker/{key}") { e -> appGraphLambda38(container, back, nav, bioNudge, e) }
    // Biomarqueur issu d'un capteur
    composable("biomarker/{key}") { e -> appGraphLambda39(container, back, bioNudge, e) }
    // Réglages et sous-pages
    composable("settings") {
        // Each settings entry pushes its sub-page without launchSingleTop, so a repeated tap can
        // stack a second copy of the same page.
        SettingsScreen(container, SettingsNav(
            back = back,
            profile = { nav.navigate("settings-profile") },
            intelligence = { nav.navigate("intelligence") },
            budget = { nav.navigate("settings-budget") },
            travel = { nav.navigate("settings-travel") },
            breaks = { nav.navigate("settings-breaks") },
            permissions = { nav.navigate("permissions") },
            sources = { nav.navigate("sources") },
            diagnostic = { nav.navigate("diagnostic") },
            alarm = { nav.navigate("alarm") },
            about = { nav.navigate("about") },
            calendar = { nav.navigate("settings-calendar") },
            account = { nav.navigate("settings-account") },
            data = { nav.navigate("settings-data") },
            // Back to home itself: navigateTab would restore the home tab's saved stack, this page on top.
            tour = { container.scope.launch { requestDiscoveryTour(container) }; nav.navigate("home") { popUpTo("home"); launchSingleTop = true } },
            apple = { nav.navigate("settings-apple") },
            watch = { nav.navigate("settings-watch") },
            points = { nav.navigate("settings-points") },
            notifications = { nav.navigate("settings-notifications") },
            display = { nav.navigate("settings-display") },
            privacy = { nav.navigate("settings-privacy") },
        ))
    }
    // Questions asked from the profile go to the "profil" thread and are sent immediately (send =
    // true).
    composable("settings-profile") {
        ProfileScreen(container, back) { q -> askIn(container, nav, "profil", "Profil", q, true) }
    }
    // These four settings pages take only the container and the shared back action.
    composable("settings-budget") { BudgetScreen(container, back) }
    composable("settings-travel") { TravelSettingsScreen(container, back) }
    composable("settings-breaks") { BreaksSettingsScreen(container, back) }
    composable("settings-calendar") { CalendarSettingsScreen(container, back) }
    // The privacy, account, notification, display and points pages go through helper functions
    // that also receive the AnimatedContentScope and the entry, which most of them do not read.
    composable("settings-privacy") { e -> privacySettingsContent(container, back, this, e) }
    composable("settings-account") { e -> accountSettingsContent(container, back, nav, this, e) }
    // Page montre, partagée par "settings-apple" et "settings-watch".
    val watchPage: @Composable () -> Unit = { watchSettingsContent(container, back, nav) }
    // "settings-apple" and "settings-watch" both invoke the single watchPage lambda defined just
    // above, so they show the same watch settings screen.
    composable("settings-apple") { e -> watchPageContent(watchPage, this, e) }
    composable("settings-watch") { e -> watchPageAliasContent(watchPage, this, e) }
    // The Apple Watch page's only extra action opens the account settings.
    composable("settings-apple-watch") { AppleWatchSettingsScreen(container, back) { nav.navigate("settings-account") } }
    composable("settings-notifications") { e -> notificationsSettingsContent(container, back, this, e) }
    composable("settings-display") { e -> displaySettingsContent(container, back, this, e) }
    composable("settings-points") { e -> pointsSettingsContent(container, back, nav, this, e) }
    // Sources de données
    composable("sources") { e -> sourcesContent(container, back, nav, this, e) }
    // Health devices and data settings are reachable from the sources and home callbacks as well
    // as from settings.
    composable("health-devices") { e -> healthDevicesContent(container, back, this, e) }
    composable("settings-data") { e -> dataSettingsContent(container, back, this, e) }
    // Cycle
    composable("cycle") { e -> cycleContent(container, back, this, e) }
    // Vérification de la montre
    composable("watch-check") { e -> watchCheckContent(container, back, this, e) }
    // Import Apple Santé
    composable("import-apple-health") { e -> importFlowContent(back, this, e) }
    // The diagnostic page is opened from settings and from the watch settings page.
    composable("diagnostic") { e -> diagnosticContent(container, back, this, e) }
    // All four query arguments are strings with defaults, so a bare "coach" matches and any
    // omitted parameter comes back as its default. For example, `from` comes back as "bio" and the
    // others as "".
    composable(
        route = "coach?from={from}&topic={topic}&conv={conv}&send={send}",
        arguments = listOf(
            navArgument("send") { type = NavType.StringType; defaultValue = "" },
            navArgument("from") { type = NavType.StringType; defaultValue = "bio" },
            navArgument("topic") { type = NavType.StringType; defaultValue = "" },
            navArgument("conv") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { bs ->
        val sendRaw = bs.arguments?.getString("send").orEmpty()
        // orEmpty turns a missing bundle into "", so the blank checks below cover both absent and
        // empty values.
        val topicRaw = bs.arguments?.getString("topic").orEmpty()
        val convRaw = bs.arguments?.getString("conv").orEmpty()
        // A non-blank send wins over topic as the message sent automatically; a topic alone is
        // only proposed. A conv of "new" is treated like a blank one.
        intelligenceChat(
            container, nav, back,
            conv = convRaw.takeIf { it.isNotBlank() && it != "new" },
            from = bs.arguments?.getString("from"),
            topic = sendRaw.ifBlank { topicRaw }.ifBlank { null },
            send = sendRaw.isNotBlank(),
        )
    }
    // Registers the chat under the "intelligence?…" query route, which takes a boolean send flag
    // and nullable strings instead of the coach route's string defaults.
    intelligenceRoute(container, back, nav)
    // Liste des suivis
    followUpsRoute(container, back, nav)
    // Follow-up editing is registered separately so both the follow-ups list and the points
    // settings can open "followup/{id}".
    followUpEditRoute(container, back)
    // Documents Orbe
    filesRoute(container, back, nav)
    // The file list opens the viewer with "orbe-file/{id}".
    fileViewerRoute(container, back)
    // Dossiers de santé
    healthRecordsRoute(container, back, nav)
    // Tableau de bord Intelligence
    composable("intelligence") { e -> intelligenceSettingsEntry(container, back, nav, this, e) }
    // Persona selection is pushed on top of the intelligence settings page.
    composable("intelligence/persona") { e -> personaPickerEntry(container, back, this, e) }
    // Points & élan
    composable("points") { e -> pointsFeedEntry(container, back, nav, this, e) }
    // The id is declared as a Long so the entry can read it with getLong.
    composable(
        route = "point/{id}",
        arguments = listOf(navArgument("id") { pointIdArgument() }),
    ) { e -> pointEntry(container, nav, this, e) }
    // k, t and b are optional nullable strings, so the route also matches a bare "notif-ask".
    composable(
        route = "notif-ask?k={k}&t={t}&b={b}",
        arguments = listOf(
            navArgument("k") { notificationKindArgument() },
            navArgument("t") { notificationTitleArgument() },
            navArgument("b") { notificationBodyArgument() },
        ),
    ) { e -> notificationEntry(container, nav, this, e) }
    // The about page needs only the back action.
    composable("about") { e -> aboutEntry(back, this, e) }
    // Module entraînement de force.
    strengthGraph(container, nav)
    // Alarmes
    composable("alarm") { e -> alarmEntry(container, back, this, e) }
    // Insights + expériences
    composable("insights") { e -> insightsEntry(container, back, nav, this, e) }
    // The experiments list is reached from the insights page and from the categories sheet.
    composable("experiments") { e -> experimentsEntry(container, back, nav, this, e) }
    // Experiment ids stay strings in the route and are read with getString.
    composable("experiment/{id}") { e -> experimentDetailEntry(container, back, nav, this, e) }
    // Objectifs
    composable("goals") { e -> goalsEntry(container, back, nav, this, e) }
    // Goal detail reads its id as a string, defaulting to "" when absent.
    composable("goal/{id}") { e -> goalDetailEntry(container, back, this, e) }
    // Bilan
    composable("bilan") {
        // A single section opens a chat seeded with that section's note. The whole report opens a
        // fresh "bilan" thread with no question and nothing sent.
        ReportScreen(
            container,
            onBack = back,
            onSection = { r, s -> openReportSectionIn(container, nav, r, s) },
            onWhole = { _ -> askIn(container, nav, "bilan", "Bilan", null, false) },
        )
    }
    // Temps d'écran
    composable("screen-time") {
        // The send flag follows the data: with non-null data the question is sent at once, and
        // with null data the chat opens under the given title with nothing sent.
        ScreenTimeScreen(container, back) { title, data -> askIn(container, nav, "ecran", title, data, data != null) }
    }
}

// Accueil : bandeau d'état IA (ouvre les réglages) + insight du jour.
@Composable
private fun AppGraphColumn(container: AppContainer, nav: NavHostController, modifier: Modifier) {
    // The banner and the insight are stacked with 12 dp between them, inside the modifier
    // HomeScreen hands to its slot.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // remember keyed on nav keeps one lambda instance across recompositions, so the banner's
        // callback parameter stays equal between frames.
        AiStatusBanner(container, remember(nav) { { nav.navigate("settings") } })
        // Insight nudges from home go to the "accueil" thread. The lambda is remembered on both
        // container and nav so its identity only changes when one of them does.
        TodayInsight(container, Modifier, remember(container, nav) {
            { mk: String, t: String -> openNudgeIn(container, nav, "accueil", "Accueil", mk, t) } })
    }
}

// Détail d'une métrique pour le jour « day » selon « kind » (effort, recovery, sinon sommeil).
@Composable
private fun AnimatedContentScope.detailContent(container: AppContainer, nav: NavHostController, detailNav: DetailNav, entry: NavBackStackEntry) {
    // The elvis only applies when the entry has no arguments bundle at all, since Bundle.getLong
    // returns 0 rather than null for a missing key. The epoch day is then turned back into a
    // LocalDate.
    val day = LocalDate.ofEpochDay(entry.arguments?.getLong("day") ?: LogicalDay.today().toEpochDay())
    // Only "effort" and "recovery" are matched explicitly. Any other kind, including "sleep" or a
    // null kind, falls through to the sleep detail.
    when (entry.arguments?.getString("kind")) {
        "effort" -> {
            openPointIn(container, nav, "effort", "Effort")
            // The detail screen calls its trailing slot with a modifier. The slot renders the
            // metric insight, whose taps seed a note into the "effort" thread.
            EffortDetailScreen(container, day, detailNav) { m ->
                val openNudge = remember(container, nav) {
                    { mk: String, t: String -> openNudgeIn(container, nav, "effort", "Effort", mk, t) } }
                // The insight key "effort" matches the thread key used for its nudges.
                MetricInsight(container, "effort", day, m, openNudge) }
        }
        "recovery" -> {
            openPointIn(container, nav, "recuperation", "Récupération")
            RecoveryDetailScreen(container, day, detailNav) { m ->
                val openNudge = remember(container, nav) {
                    { mk: String, t: String -> openNudgeIn(container, nav, "recuperation", "Récupération", mk, t) } }
                // The insight is keyed "recovery" while its nudges go to the "recuperation" thread
                // titled "Récupération". The two names differ and are not interchangeable.
                MetricInsight(container, "recovery", day, m, openNudge) }
        }
        else -> {
            openPointIn(container, nav, "sommeil", "Sommeil")
            // Prochain réveil, affiché seulement s'il sonne dans moins de 24 h.
            val nextRing = remember(container.space) { container.space.alarms.observeNextRing() }
                .collectAsStateWithLifecycle(null).value
            // The window is 24 × 3,600,000 = 86,400,000 ms. A ring 30 hours away, 108,000,000 ms,
            // fails the test and leaves the label null, while one 7 hours away passes and is
            // formatted by F.time.
            val ringLabel = nextRing?.takeIf { (it - System.currentTimeMillis()) < 24 * 3_600_000L }
                ?.let { F.time(it) }
            SleepDetailScreen(container, day, detailNav, { m ->
                val openNudge = remember(container, nav) {
                    { mk: String, t: String -> openNudgeIn(container, nav, "sommeil", "Sommeil", mk, t) } }
                // The ring label is the last argument, after the insight slot, so the sleep screen
                // can show the next alarm only when it falls within the day.
                MetricInsight(container, "sleep", day, m, openNudge) }, ringLabel)
        }
    }
}

/**
 * Declares "day" as a Long and "kind" as a String for the given pattern, so detail entries read
 * them with getLong and getString.
 */
private fun NavGraphBuilder.detailDestVoid(path: String, content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit) =
    composable(path, content = content, arguments = listOf(
        navArgument("day") { type = NavType.LongType },
        navArgument("kind") { type = NavType.StringType }
    ))

// Composable destinations for the stress, energy, sleepless, timeline and journal screens,
// with their argument readers and navigation callbacks.
fun NavGraphBuilder.appGraph(container: AppContainer, nav: NavHostController, back: () -> Unit) {
    // Each of the stress, energy and timeline routes declares its "day" argument as a Long epoch
    // day.
    composable(
        Routes.STRESS,
        arguments = listOf(navArgument("day") { type = NavType.LongType }),
    ) { e ->
        // Missing arguments fall back to the current logical day
        val date = LocalDate.ofEpochDay(e.arguments?.getLong("day") ?: LogicalDay.today().toEpochDay())
        // Nudges from the stress page go to the "accueil" thread, the same one the home page uses.
        StressScreen(container, date, back) { marker: String, text: String ->
            openNudgeIn(container, nav, "accueil", "Accueil", marker, text)
        }
    }
    composable(
        Routes.ENERGY,
        arguments = listOf(navArgument("day") { type = NavType.LongType }),
    ) { e ->
        val date = LocalDate.ofEpochDay(e.arguments?.getLong("day") ?: LogicalDay.today().toEpochDay())
        // Energy nudges also go to the "accueil" thread.
        EnergyScreen(container, date, back) { marker: String, text: String ->
            openNudgeIn(container, nav, "accueil", "Accueil", marker, text)
        }
    }
    // "choice" is read without a declared argument type and becomes "ask" when it is absent.
    composable(Routes.SLEEPLESS) { e ->
        val choice = e.arguments?.getString("choice") ?: "ask"
        SleeplessScreen(
            container,
            choice,
            {
                // Popping home inclusive before pushing home replaces any existing home entry, and
                // everything above it, with a fresh one.
                nav.navigate("home") {
                    popUpTo("home") { inclusive = true }
                }
            },
            { cid: String ->
                nav.navigate(Routes.coach("Sommeil", cid = cid)) {
                    // The coach opens directly above home, because popUpTo("home") without
                    // inclusive keeps home and removes every page above it, including this one.
                    popUpTo("home")
                }
            },
        )
    }
    composable(
        Routes.TIMELINE,
        arguments = listOf(navArgument("day") { type = NavType.LongType }),
    ) { e ->
        val date = LocalDate.ofEpochDay(e.arguments?.getLong("day") ?: LogicalDay.today().toEpochDay())
        // The callbacks are positional. In order they open a tracker detail, a workout by id, and
        // the journal tab, which ignores the date it is given.
        TimelineScreen(
            container,
            date,
            back,
            { k: String, d: LocalDate -> nav.navigate(Routes.detail(k, d)) },
            { id: String -> nav.navigate("workout/$id") },
            { _: LocalDate -> navigateTab(nav, "journal") },
        )
    }
    // The journal's single action opens the insights page.
    composable(Routes.JOURNAL) {
        JournalScreen(container) { nav.navigate("insights") }
    }
}

@Composable
private fun activityRoute(
    container: AppContainer,
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Collects every navigation action of the activity tab into one ActivityNav. Questions and
    // insight nudges go to the "activite" thread.
    ActivityScreen(
        container,
        ActivityNav(
            strength = { nav.navigate("strength") },
            live = {
                nav.navigate("session") {
                    launchSingleTop = true // pas de doublon sur la pile
                }
            },
            routine = { id -> nav.navigate(Routes.routine(id)) },
            summary = { id -> nav.navigate(Routes.summary(id)) },
            detail = { key, day ->
                nav.navigate(
                    // L'effort a son propre écran de détail ; les autres
                    // métriques passent par le détail de l'activité.
                    if (key == "effort") Routes.detail(key, day)
                    else Routes.activityDetail(key, day)
                )
            },
            muscles = { nav.navigate("muscles") },
            workout = { id -> nav.navigate("workout/$id") },
            ask = { prompt, autoSend ->
                askIn(container, nav, "activite", "Activité", prompt, autoSend)
            },
            insight = { m ->
                MetricInsight(container, "activity", LogicalDay.today(), m,
                    onOpen = { t, p -> openNudgeIn(container, nav, "activite", "Activité", t, p) })
            },
            overload = { nav.navigate("overload") },
            exercises = { nav.navigate("my-exercises") },
            program = { id ->
                nav.navigate(if (id == null) "program" else "program/$id")
            },
        ),
    )
}

@Composable
private fun programRoute(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    programId: String?,
) {
    // Opening another program pushes "program/{id}" on top of the current one, so back returns to
    // the previous program.
    ProgramScreen(
        container = container,
        programId = programId,
        onBack = back,
        onRoutine = { id -> nav.navigate(Routes.routine(id)) },
        onOpenProgram = { id -> nav.navigate("program/$id") },
        onAsk = { p -> askIn(container, nav, "activite", "Activité", p, false) },
        onEdit = { id -> nav.navigate("program-edit/$id") },
    )
}

@Composable
private fun shareRoute(
    container: AppContainer,
    back: () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Both arguments fall back rather than fail. An unknown kind becomes HOME and a missing arg
    // becomes "-".
    ShareStudioScreen(
        container = container,
        kind = runCatching {
            // valueOf throws for any name that is not an exact ShareKind constant, including the
            // empty string from orEmpty. runCatching turns that throw into HOME.
            ShareKind.valueOf(entry.arguments?.getString("kind").orEmpty())
        }.getOrDefault(ShareKind.HOME),
        argument = entry.arguments?.getString("arg") ?: "-",
        back = back,
    )
}

/**
 * The program list route takes no id. The scope and entry are accepted so the route can pass them
 * uniformly.
 */
@Composable
private fun programPageRoute(
    programPage: @Composable (String?) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) { programPage(null) }

/**
 * The id comes straight from the path segment of "program/{id}".
 */
@Composable
private fun programPageWithIdRoute(
    programPage: @Composable (String?) -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) = programPage(entry.arguments?.getString("id"))

@Composable
private fun AnimatedContentScope.programEditEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // The picker writes the chosen exercise ids into this entry's handle when it pops back here.
    val handle: SavedStateHandle = entry.savedStateHandle
    val arguments: Bundle? = entry.arguments
    val rawId: String? = arguments?.getString("id")
    // "new" means no existing program is edited
    val id: String? = if (rawId == "new") null else rawId
    // Popping first removes this editor, so the program page replaces it instead of stacking above
    // it. launchSingleTop prevents a duplicate if that program page is now on top.
    val onSelect: (String) -> Unit = { id ->
            nav.popBackStack()
            nav.navigate("program/" + id) { launchSingleTop = true }
    }
    // A sport other than STRENGTH opens the sport picker, with the name URI-encoded so spaces or
    // slashes cannot break the route. For example, "RUN" becomes "exercise-picker/RUN", while null
    // or "STRENGTH" opens the generic picker.
    val onPickExercise: (String?) -> Unit = { sport ->
            nav.navigate(
                if (sport != null && sport != "STRENGTH") "exercise-picker/" + Uri.encode(sport) else "exercise-picker"
            )
    }
    // Questions from the editor are prefilled in the "activite" thread without being sent.
    val onAsk: (String) -> Unit = { q ->
            askIn(container, nav, "activite", "Activité", q, false)
    }
    // The editor always gets a string: a missing id and "new" both reach it as "new". The picked
    // value is exposed as a StateFlow, with a callback that resets it to null.
    ProgramEditScreen(container, id ?: "new", back, onSelect, handle.getStateFlow("picked_exercise", null), { handle.set("picked_exercise", null) }, onPickExercise, onAsk)
}

/**
 * Shared by the routes whose "day" argument is a Long epoch day.
 */
private fun NavArgumentBuilder.longArg() {
    type = NavType.LongType
}

@Composable
private fun AnimatedContentScope.metricDetailEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val arguments: Bundle? = entry.arguments
    // Without an explicit key the activity detail shows "load_cardio".
    val key: String = arguments?.getString("key") ?: "load_cardio"
    // "day" is declared LongType on this route, so it arrives as an epoch day number.
    val info: Long = arguments?.getLong("day") ?: LogicalDay.today().toEpochDay()
    val localDate: LocalDate = LocalDate.ofEpochDay(info)
    MetricDetailScreen(container, key, localDate, back) { marker: String, text: String ->
        openNudgeIn(container, nav, "activite", "Activité", marker, text)
    }
}

@Composable
private fun AnimatedContentScope.myExercisesEntry(
    container: AppContainer,
    back: () -> Unit,
    entry: NavBackStackEntry,
) {
    MyExercisesScreen(container, back)
}

@Composable
private fun AnimatedContentScope.overloadEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // The overload page's only action opens a chat with the fixed prompt below.
    OverloadScreen(container, back) { overloadAskPrompt(container, nav) }
}

private fun overloadAskPrompt(
    container: AppContainer,
    nav: NavHostController,
) {
    // send = false, so this request is placed in the "activite" chat for the user to review rather
    // than sent automatically.
    askIn(container, nav, "activite", "Activité", "Fais-moi un point de suivi « surcharge progressive » toutes les deux semaines : propose-moi de combien augmenter chaque exercice, je validerai.", false)
}

@Composable
private fun AnimatedContentScope.workoutDetailEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val arguments: Bundle? = entry.arguments
    // A missing id becomes "", and the same value is reused in the exercises and metric routes
    // built below.
    val id: String = arguments?.getString("id") ?: ""
    // WorkoutNav takes its callbacks by position. In order they are back, the session's exercises,
    // an exercise, an exercise within a session, the effort detail for a day, an "activite" nudge,
    // and a session metric.
    WorkoutDetailScreen(container, id, WorkoutNav(
        back,
        { nav.navigate("workout-exercises/$id") },
        { exerciseId: String ->
            nav.navigate(Routes.exercise(exerciseId))
        },
        { exId: String, sid: String, uid: String ->
            nav.navigate(Routes.exerciseInSession(exId, sid, uid))
        },
        { d: LocalDate ->
            nav.navigate(Routes.detail("effort", d))
        },
        { marker: String, text: String ->
            openNudgeIn(container, nav, "activite", "Activité", marker, text)
        },
        { key: String ->
            nav.navigate("workout-metric/" + id + "/" + key)
        },
    ))
}

@Composable
private fun AnimatedContentScope.orbeSessionMetricEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val arguments: Bundle? = entry.arguments
    val id: String = arguments?.getString("id") ?: ""
    // A metric key left out of the route falls back to "effort".
    val key: String = arguments?.getString("key") ?: "effort"
    OrbeSessionMetricScreen(container, id, key, back) { marker: String, text: String ->
        openNudgeIn(container, nav, "activite", "Activité", marker, text)
    }
}

// Composable destinations for the strength, activity, biology and blood test screens.
@Composable
private fun AnimatedContentScope.appGraphLambda32(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    entry: NavBackStackEntry
) {
            // Exercises chosen in the picker come back through this entry's savedStateHandle,
            // because the picker writes to its previous entry, which is this one. consumePick
            // clears the value once it has been applied.
            WorkoutExercisesScreen(
                container = container,
                workoutId = entry.arguments?.getString("id") ?: "",
                picked = entry.savedStateHandle.getStateFlow("picked_exercise", null),
                consumePick = { entry.savedStateHandle["picked_exercise"] = null },
                onBack = back,
                onSearch = { nav.navigate("exercise-picker") },
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda33(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    it: NavBackStackEntry
) {
            // The load shortcut always opens today's "load_muscle" detail, whichever day the
            // muscles page shows.
            MuscleGroupsScreen(
                container = container,
                onBack = back,
                onLoad = { nav.navigate(Routes.activityDetail("load_muscle", LogicalDay.today())) },
                onNudge = { marker, text -> openNudgeIn(container, nav, "activite", "Activité", marker, text) },
            )
}

private fun appGraphLambda34(
    container: AppContainer,
    nav: NavHostController,
    marker: String,
    text: String
) {
    // Every biology screen sends its nudges to the "biologie" thread titled "Biologie".
    openNudgeIn(container, nav, "biologie", "Biologie", marker, text)
}

@Composable
private fun AnimatedContentScope.appGraphLambda35(
    container: AppContainer,
    nav: NavHostController,
    bioNudge: (String, String) -> Unit,
    it: NavBackStackEntry
) {
            // A null blood-test id opens "blood/new", the form for a new test.
            BiologyScreen(
                container = container,
                nav = BiologyNav(
                    onOpenSettings = { nav.navigate("settings") },
                    onOpenBloodTest = { id -> nav.navigate("blood/${id ?: "new"}") },
                    onOpenBloodMarker = { key -> nav.navigate("blood-marker/$key") },
                    onOpenBiomarker = { key -> nav.navigate("biomarker/$key") },
                    onOpenConfidence = { nav.navigate("bio-confidence") },
                    onExplainInCoach = bioNudge,
                ),
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda36(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    it: NavBackStackEntry
) {
            // Adding blood data from the confidence page opens the new-test form directly.
            BiologyConfidenceScreen(
                container = container,
                onBack = back,
                onAddBlood = { nav.navigate("blood/new") },
                onBloodMarker = { key -> nav.navigate("blood-marker/$key") },
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda37(
    container: AppContainer,
    back: () -> Unit,
    it: NavBackStackEntry
) {
            // "new" in the path maps to a null test id, which the screen receives as no existing
            // test.
            BloodTestScreen(
                container = container,
                testId = it.arguments?.getString("id")?.takeIf { s -> s != "new" },
                onBack = back,
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda38(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    bioNudge: (String, String) -> Unit,
    it: NavBackStackEntry
) {
            // The marker key defaults to "" when absent. Adding opens the new-test form, and
            // opening a test uses its id.
            BloodMarkerScreen(
                container = container,
                key = it.arguments?.getString("key") ?: "",
                onBack = back,
                onAdd = { nav.navigate("blood/new") },
                onOpenTest = { id -> nav.navigate("blood/$id") },
                onNudge = bioNudge,
            )
}

@Composable
private fun AnimatedContentScope.appGraphLambda39(
    container: AppContainer,
    back: () -> Unit,
    bioNudge: (String, String) -> Unit,
    it: NavBackStackEntry
) {
            // Without a key the biomarker page shows "weight".
            BiomarkerDetailScreen(
                container = container,
                key = it.arguments?.getString("key") ?: "weight",
                onBack = back,
                onNudge = bioNudge,
            )
}

// This file is part of a larger set of app navigation graph declarations. This part holds the
// composable destination contents for settings, sources, health devices, import and diagnostics.

@Composable
fun privacySettingsContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Each of the following helpers fits the destination lambda's shape. Most ignore the scope and
    // entry and pass only the container and back action to their screen.
    PrivacySettingsScreen(container, back)
}

@Composable
fun accountSettingsContent(container: AppContainer, back: () -> Unit, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // From the account page, the Apple link opens "settings-apple", which shows the watch settings
    // page.
    AccountSettingsScreen(container, back, onApple = { nav.navigate("settings-apple") })
}

@Composable
fun watchSettingsContent(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    // From the watch page the user can reach the Apple Watch settings, sources, diagnostics and
    // the wake alarm.
    WatchSettingsScreen(
        container,
        onBack = back,
        onAppleWatch = { nav.navigate("settings-apple-watch") },
        onSources = { nav.navigate("sources") },
        onDiagnostic = { nav.navigate("diagnostic") },
        onWakeAlarm = { nav.navigate("alarm") },
    )
}

@Composable
fun watchPageContent(watchPage: @Composable () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Draws the shared watch page for "settings-apple".
    watchPage()
}

// A second route that shows the same watch page.
@Composable
fun watchPageAliasContent(watchPage: @Composable () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Same page, drawn for "settings-watch".
    watchPage()
}

@Composable
fun notificationsSettingsContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    NotificationsSettingsScreen(container, back)
}

@Composable
fun displaySettingsContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    DisplaySettingsScreen(container, back)
}

@Composable
fun pointsSettingsContent(container: AppContainer, back: () -> Unit, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Follow-ups open by id or as "followup/new", which the edit route maps to a null id.
    PointsSettingsScreen(
        container,
        back,
        onOpenFollowUp = { id -> nav.navigate("followup/$id") },
        onCreateFollowUp = { nav.navigate("followup/new") },
        onOpenIntelligence = { nav.navigate("intelligence") },
    )
}

@Composable
fun sourcesContent(container: AppContainer, back: () -> Unit, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Imports open the Apple Health import flow, and devices open the health devices page.
    SourcesScreen(
        container,
        onBack = back,
        onImport = { nav.navigate("import-apple-health") },
        onDevices = { nav.navigate("health-devices") },
    )
}

@Composable
fun healthDevicesContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    HealthDevicesOrbe(container, back)
}

@Composable
fun dataSettingsContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    DataSettingsOrbe(container, back)
}

@Composable
fun cycleContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    CycleScreenOrbe(container, back)
}

@Composable
fun watchCheckContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Finishing the watch check and pressing back both pop this page.
    WatchCheckOrbe(container, back, onDone = back)
}

@Composable
fun importFlowContent(back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The import flow gets only the back action, not the container.
    ImportFlow(onBack = back)
}

@Composable
fun diagnosticContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    DiagnosticScreen(container, back)
}

/**
 * Used for the chat's send flag: a Boolean that is false when the query omits it.
 */
fun configureBooleanArgument(builder: NavArgumentBuilder) {
    builder.type = NavType.BoolType; builder.defaultValue = false
}

/**
 * Registers the chat reached through query parameters, wrapped in BubbleReveal.
 */
private fun NavGraphBuilder.intelligenceRoute(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    composable(
        route = "intelligence?conv={conv}&from={from}&topic={topic}&send={send}",
        arguments = listOf(
            navArgument("conv") {
                type = NavType.StringType
                // Nullable with a null default, so an omitted conv reaches the chat as null rather
                // than an empty string. from and topic below work the same way.
                nullable = true
                defaultValue = null
            },
            navArgument("from") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
            navArgument("topic") {
                type = NavType.StringType
                nullable = true
                defaultValue = null
            },
            navArgument("send") { configureBooleanArgument(this) },
        ),
    ) { entry ->
        BubbleReveal {
            // getString returns null for any parameter the navigating route left out.
            val conv = entry.arguments?.getString("conv")
            val from = entry.arguments?.getString("from")
            val topic = entry.arguments?.getString("topic")
            // getBoolean reads the BoolType argument. The false fallback only applies when there
            // is no bundle at all.
            val send = entry.arguments?.getBoolean("send") ?: false
            // The same chat composable serves the coach route, which instead derives these values
            // from string arguments.
            intelligenceChat(container, nav, back, conv, from, topic, send)
        }
    }
}

private fun NavGraphBuilder.followUpsRoute(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    // The list creates follow-ups through "followup/new" and edits them by id.
    composable("followups") {
        FollowUpsScreen(
            container = container,
            onBack = back,
            onCreate = { nav.navigate("followup/new") },
            onEdit = { id -> nav.navigate("followup/$id") },
        )
    }
}

internal fun NavGraphBuilder.followUpEditRoute(container: AppContainer, back: () -> Unit) {
    // Matches both real ids and "new". "new" becomes a null id so the editor starts empty.
    composable(route = "followup/{id}") { entry ->
        val raw = entry.arguments?.getString("id")
        // "new" opens the editor without an existing follow-up
        FollowUpEditScreen(
            container = container,
            id = if (raw == "new") null else raw,
            onBack = back,
        )
    }
}

private fun NavGraphBuilder.filesRoute(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    composable("orbe-files") {
        FilesScreen(
            container = container,
            onBack = back,
            onOpen = { id -> nav.navigate("orbe-file/$id") },
        )
    }
}

internal fun NavGraphBuilder.fileViewerRoute(container: AppContainer, back: () -> Unit) {
    // A missing id reaches the viewer as "".
    composable(route = "orbe-file/{id}") { entry ->
        FileViewerScreen(container, entry.arguments?.getString("id").orEmpty(), back)
    }
}

private fun NavGraphBuilder.healthRecordsRoute(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    // Questions from the records page go to the "dossier_sante" thread and are sent immediately.
    composable("health-records") {
        HealthRecordsScreen(
            container = container,
            onBack = back,
            onBlood = { id -> nav.navigate("blood/$id") },
            onProfile = { nav.navigate("settings-profile") },
            onSources = { nav.navigate("sources") },
            onDevices = { nav.navigate("health-devices") },
            onProgram = { goalId -> nav.navigate(if (goalId == null) "program" else "program/$goalId") },
            onAskHalyn = { q -> askIn(container, nav, key = "dossier_sante", title = "Dossiers de santé", question = q, send = true) },
        )
    }
}

/**
 * Callbacks are positional: first the persona picker, then the budget settings.
 */
@Composable
internal fun intelligenceSettingsEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = IntelligenceSettingsScreen(
    container,
    back,
    { nav.navigate("intelligence/persona") },
    { nav.navigate("settings-budget") },
)

@Composable
internal fun personaPickerEntry(
    container: AppContainer,
    back: () -> Unit,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = PersonaPickerScreen(container, back)

/**
 * Tapping a point in the feed opens it in the "points" thread through openPointIn.
 */
@Composable
internal fun pointsFeedEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = PointsFeedScreen(container, back, openPointIn(container, nav, "points", "Points"))

// "id" argument of the point route.
internal fun NavArgumentBuilder.pointIdArgument() {
  // Matches the getLong read in pointEntry.
  type = NavType.LongType
}

@Composable
internal fun pointEntry(
    container: AppContainer,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
  // 0L is used only when the entry has no arguments bundle.
  val pointId = entry.arguments?.getLong("id") ?: 0L
  // Keyed on the id, so the lookup reruns if the same destination is shown with a different point.
  // When the database has no point with that id, the page is popped.
  LaunchedEffect(pointId) {
    val point = container.db.points().get(pointId)
    if (point == null) {
      nav.popBackStack()
    }
  }
}

// Optional "k" argument of the notification route.
internal fun NavArgumentBuilder.notificationKindArgument() {
  // Notification kind, read with "notification" as the fallback.
  type = NavType.StringType
  nullable = true
  defaultValue = null
}

// Optional "t" argument of the notification route.
internal fun NavArgumentBuilder.notificationTitleArgument() {
  // Notification title, read with "" as the fallback.
  type = NavType.StringType
  nullable = true
  defaultValue = null
}

// Optional "b" argument of the notification route.
internal fun NavArgumentBuilder.notificationBodyArgument() {
  // Notification body, read with "" as the fallback.
  type = NavType.StringType
  nullable = true
  defaultValue = null
}

@Composable
internal fun notificationEntry(
    container: AppContainer,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) {
  // An omitted k records the interaction under "notification".
  val kind = entry.arguments?.getString("k") ?: "notification"
  val title = entry.arguments?.getString("t") ?: ""
  val body = entry.arguments?.getString("b") ?: ""
  // Keyed on title and body, so the effect runs once per distinct notification text shown here.
  LaunchedEffect(title, body) {
    if (title.isNotEmpty() || body.isNotEmpty()) {
      // The tap is recorded before the chat opens, and only when there is a title or body to ask
      // about. An empty notification skips recording and goes to TODAY.
      container.campaigns.recordInteraction(kind, "tapped")
      // A thread of its own for this notification, its question sent at once.
      return@LaunchedEffect openNotifChat(container, title, body, kind, nav)
    }
    // Popping up to TODAY inclusive clears any TODAY entry and what lies above it before the new
    // one is pushed, so one TODAY ends up on top.
    nav.navigate(Routes.TODAY) { popUpTo(Routes.TODAY) { inclusive = true } }
  }
}

@Composable
internal fun aboutEntry(
    back: () -> Unit,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = AboutScreen(back)

@Composable
internal fun alarmEntry(
    container: AppContainer,
    back: () -> Unit,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = AlarmScreen(container, back)

/**
 * The insights page's single action opens the experiments list.
 */
@Composable
internal fun insightsEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = InsightsScreen(container, back, { nav.navigate("experiments") })

/**
 * popUpTo("experiments") keeps the list and removes anything pushed above it, such as an earlier
 * experiment detail, so opening another experiment replaces the previous detail instead of
 * stacking.
 */
@Composable
internal fun experimentsEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = ExperimentsScreen(container, back, { id ->
  nav.navigate(Routes.experiment(id)) { popUpTo("experiments") }
})

/**
 * The nudge text can arrive null and is passed on as "", seeding the "experiences" thread.
 */
@Composable
internal fun experimentDetailEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = ExperimentDetailScreen(container, entry.arguments?.getString("id").orEmpty(), back,
    { marker, text -> openNudgeIn(container, nav, "experiences", "Expériences", marker, text.orEmpty()) })

/**
 * Callbacks are positional: a goal by id, a question sent at once to the "objectifs" thread, and
 * the alarm page.
 */
@Composable
internal fun goalsEntry(
    container: AppContainer,
    back: () -> Unit,
    nav: NavHostController,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = GoalsScreen(container, back,
    { id -> nav.navigate(Routes.goal(id)) },
    { q -> askIn(container, nav, "objectifs", "Objectifs", q, true) },
    { nav.navigate("alarm") })

/**
 * The goal id defaults to "" when absent.
 */
@Composable
internal fun goalDetailEntry(
    container: AppContainer,
    back: () -> Unit,
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
) = GoalDetailScreen(container, entry.arguments?.getString("id").orEmpty(), back)

/**
 * Shows the edit-home sheet and the categories sheet while their flags on the shared Sheets object
 * are true. Each sheet's dismiss resets its own flag.
 */
@Composable
fun RootSheets(
    container: AppContainer,
    nav: NavHostController,
    sheets: Sheets,
) {
    // Saving the layout runs on this composition's scope, so a save still in progress is cancelled
    // if RootSheets leaves the composition.
    val scope = rememberCoroutineScope()

    // The stored layout is only observed while the sheet is open, because this branch leaves the
    // composition when the flag is false.
    if (sheets.editHome) {
        val allLabels = HomeSection.entries.map { it.name }
        // Keyed on container.space, so the flow is created once and not on every recomposition.
        val saved = remember(container.space) {
            container.space.homeLayout.observe(allLabels)
        }.collectAsStateWithLifecycle(initialValue = null).value
        // The initial value is null, so the sheet waits for the first stored layout instead of
        // briefly opening with the default order.
        saved?.let { pairs ->
            // Keep only saved entries that still match a known section.
            val labels = pairs.mapNotNull { (name, on) ->
                HomeSection.entries.firstOrNull { it.name == name }?.let { it to on }
            }
            // Saving does not close the sheet. Only onDismiss resets the flag.
            EditHomeSheet(
                layout = labels,
                onSave = { list ->
                    scope.launch {
                        // Sections are stored by enum name with their visibility. For example, the
                        // pair (first section, false) is saved as that section's name paired with
                        // false.
                        container.space.homeLayout.save(
                            list.map { it.first.name to it.second },
                        )
                    }
                },
                onDismiss = { sheets.editHome = false },
            )
        }
    }

    if (sheets.categories) {
        // Read once per composition, so every category below targets the same day.
        val today = LogicalDay.today()
        // Journal, Activité and Biologie switch tabs through navigateTab. The other entries push
        // their page on the current stack without launchSingleTop.
        val cats = listOf(
            Category("Effort", Lucide.flame, { nav.navigate(Routes.detail("effort", today)) }),
            Category("Récupération", Lucide.heartPulse, { nav.navigate(Routes.detail("recovery", today)) }),
            Category("Sommeil", Lucide.moon, { nav.navigate(Routes.detail("sleep", today)) }),
            Category("Chronologie", Lucide.history, { nav.navigate(Routes.timeline(today)) }),
            Category("Bilan", Lucide.clipboardList, { nav.navigate("bilan") }),
            Category("Tous les points", Lucide.sparkles, { nav.navigate("points") }),
            Category("Expériences", Lucide.flaskConical, { nav.navigate("experiments") }),
            Category("Objectifs", Lucide.target, { nav.navigate("goals") }),
            Category("Temps d'écran", Lucide.monitorSmartphone, { nav.navigate("screen-time") }),
            Category("Halyn", Lucide.send, { nav.navigate(Routes.coach("Toutes les catégories")) }),
            Category("Journal", Lucide.notebookPen, { navigateTab(nav, "journal") }),
            Category("Activité", Lucide.activity, { navigateTab(nav, "activity") }),
            Category("Biologie", Lucide.dna, { navigateTab(nav, "biology") }),
            Category("Alarme", Lucide.alarmClock, { nav.navigate("alarm") }),
            Category("Sources", Lucide.database, { nav.navigate("sources") }),
            Category("Réglages", Lucide.settings2, { nav.navigate("settings") }),
        )
        // The sheet receives the container alongside the list and closes by resetting the
        // categories flag.
        CategoriesSheet(
            categories = cats,
            onDismiss = { sheets.categories = false },
            container = container,
        )
    }
}

@Composable
fun rememberDemoToggle(container: AppContainer): (Boolean) -> Unit {
    // The toggle's coroutines belong to the calling composition, so they are cancelled when it
    // leaves.
    val scope = rememberCoroutineScope()
    // The current activity is captured at composition time and handed to applyDemoToggle with the
    // on/off state.
    val activity = LocalActivity.current
    // Remembered on scope, container and activity, so callers get one stable lambda until one of
    // those changes.
    return remember(scope, container, activity) {
        { on: Boolean -> scope.launch { applyDemoToggle(container, on, activity) } }
    }
}

/**
 * The inner call has two arguments, so it resolves to the other refreshPoint overload, not this
 * one-argument function. Each id launches its own coroutine on the container's scope.
 */
private fun refreshPoint(container: AppContainer): (Long) -> Unit = { id ->
    container.scope.launch { refreshPoint(container, id) }
}

// Revient à l'onglet Activité (ouvert au-dessus du départ s'il manque), puis ouvre `then` si fourni.
private fun NavHostController.toActivityThen(then: String?) {
    // getBackStackEntry throws when no "activity" entry is on the stack. runCatching turns that
    // into a Boolean.
    val hasActivity = runCatching { getBackStackEntry("activity") }.isSuccess
    if (hasActivity) {
        // Inclusive false keeps the activity entry and removes everything above it.
        popBackStack("activity", inclusive = false)
    } else {
        navigate("activity") {
            // Pops to the graph's start destination, so the activity tab sits directly above the
            // start page instead of above whatever was open.
            popUpTo(graph.findStartDestination().id)
            launchSingleTop = true
        }
    }
    // The follow-up route is pushed after the stack has been reset. For example, a finished
    // session lands on its summary above the activity tab.
    if (then != null) navigate(then)
}

/**
 * Registers the strength module's destinations. They all share one StrengthNav and one back
 * action.
 */
private fun NavGraphBuilder.strengthGraph(container: AppContainer, nav: NavHostController) {
    // Unlike the appGraph back, this lambda's Boolean result is simply discarded because the
    // declared type is () -> Unit.
    val back: () -> Unit = { nav.popBackStack() }
    // Starting a live session uses launchSingleTop, so a second tap does not push another session
    // page.
    val sNav = StrengthNav(
        back = back,
        live = { nav.navigate("session") { launchSingleTop = true } },
        editRoutine = { nav.navigate(Routes.routine(it)) },
        summary = { nav.navigate(Routes.summary(it)) },
        pickExercise = { nav.navigate("exercise-picker") },
        overload = { nav.navigate("overload") },
    )
    // The strength hub gets every action through sNav.
    composable("strength") { StrengthHubScreen(container, sNav) }
    // EnterTransition.None makes the live session appear without an animation.
    composable("session", enterTransition = { androidx.compose.animation.EnterTransition.None }) { e ->
        // retour : sans séance active on rejoint l'onglet Activité, sinon simple retour.
        val h = e.savedStateHandle
        // Remembered so the same lambda serves both the on-screen back button and the system back
        // handler.
        val sessionBack = remember(container, nav, back) { {
            // With no active session the user is taken to the activity tab. With a session still
            // running, back only pops this page.
            if (container.space.strength.active.value == null) nav.toActivityThen(null) else back()
        } }
        // Intercepts system back so it follows the same rule as the on-screen back button.
        BackHandler { sessionBack() }
        // retour depuis le picker : l'exercice choisi (savedStateHandle) s'ajoute ici.
        val pickedId = h.getStateFlow<String?>("picked_exercise", null)
        // Clearing the key after use stops the same exercise from being added again when the flow
        // emits on recomposition.
        val clearPicked = remember(h) { { h["picked_exercise"] = null } }
        // Finishing a session resets the stack to the activity tab and then pushes the summary of
        // that session.
        LiveSessionScreen(container,
            picked = pickedId, consumePick = clearPicked,
            onBack = sessionBack,
            onPickExercise = { nav.navigate("exercise-picker") },
            onAsk = { from, topic -> nav.navigate(Routes.coach(from, topic)) },
            onFinished = { id -> nav.toActivityThen(Routes.summary(id)) })
    }
    // The routine editor, exercise pickers and custom-exercise pages all report back through
    // savedStateHandle keys on the entry below them.
    composable("routine/{id}") { e -> strengthRoutineEditorEntry(container, sNav, e) }
    composable("exercise-picker") { e -> strengthExercisePickerEntry(container, back, nav, e) }
    composable("custom-exercise") { e -> strengthCustomExerciseEntry(container, back, nav, e) }
    // The sport variants carry the URI-encoded sport name in the path.
    composable("exercise-picker/{sport}") { e -> strengthSportExercisePickerEntry(container, back, nav, e) }
    composable("custom-exercise/{sport}") { e -> strengthSportCustomExerciseEntry(container, back, nav, e) }
    // "start-pick" is the sport choice shown before a session. The strength hub replaces it on the
    // stack.
    composable("start-pick") { e -> strengthSportPickerEntry(back, nav, container, e) }
    composable("start-session/{id}") { e -> strengthGraphStartSession(container, nav, this, e) }
    // session and ex are optional query arguments, so "exercise/{id}" alone also matches. They are
    // null when the route omits them.
    composable("exercise/{id}?session={session}&ex={ex}",
        arguments = listOf(navArgument("session") { nullable = true }, navArgument("ex") { nullable = true }),
    ) { e -> strengthGraphExercise(container, back, this, e) }
    // The summary lets the user open an exercise within this session.
    composable("session-summary/{id}") { e -> strengthGraphSummary(container, back, nav, this, e) }
}

@Composable
private fun AnimatedContentScope.strengthRoutineEditorEntry(
    container: AppContainer, sNav: StrengthNav, e: NavBackStackEntry,
) {
    val h = e.savedStateHandle
    // "new" becomes a null id, which the routine editor receives as no existing routine.
    val id = e.arguments?.getString("id")?.takeIf { it != "new" }
    RoutineEditorScreen(
        container, id,
        picked = h.getStateFlow("picked_exercise", null),
        consumePick = { h.set("picked_exercise", null) },
        nav = sNav,
    )
}

@Composable
private fun AnimatedContentScope.strengthExercisePickerEntry(
    container: AppContainer, back: () -> Unit, nav: NavHostController,
    e: NavBackStackEntry,
) {
    val h = e.savedStateHandle
    // This picker reads created custom exercises from its own handle, because the custom exercise
    // screen writes them to the entry below it.
    ExercisePickerScreen(
        container, back,
        onPick = { ids ->
            nav.previousBackStackEntry?.savedStateHandle?.set("picked_exercise", ids.joinToString(","))
            nav.popBackStack()
        },
        onShowDetail = { id -> nav.navigate(Routes.exercise(id)) },
        onCreateCustom = { nav.navigate("custom-exercise") },
        createdCustom = h.getStateFlow("created_exercise", null),
        onCreatedCustomConsumed = { h.set("created_exercise", null) },
    )
}

@Composable
private fun AnimatedContentScope.strengthCustomExerciseEntry(
    container: AppContainer, back: () -> Unit, nav: NavHostController,
    it: NavBackStackEntry,
) {
    // The new exercise id is handed to the picker below, which then sees it through its
    // "created_exercise" flow.
    CustomExerciseScreen(
        container, back,
        onCreated = { id ->
            nav.previousBackStackEntry?.savedStateHandle?.set("created_exercise", id)
            nav.popBackStack()
        },
    )
}

@Composable
private fun AnimatedContentScope.strengthSportExercisePickerEntry(
    container: AppContainer, back: () -> Unit, nav: NavHostController,
    e: NavBackStackEntry,
) {
    val h = e.savedStateHandle
    // Decoding reverses the Uri.encode applied when the route was built, so a sport name
    // containing spaces or slashes comes back intact.
    val sport = Uri.decode(e.arguments?.getString("sport").orEmpty())
    ExercisePickerScreen(
        container, back,
        onPick = { ids ->
            nav.previousBackStackEntry?.savedStateHandle?.set("picked_exercise", ids.joinToString(","))
            nav.popBackStack()
        },
        onShowDetail = { id -> nav.navigate(Routes.exercise(id)) },
        onCreateCustom = { nav.navigate("custom-exercise/${Uri.encode(sport)}") },
        createdCustom = h.getStateFlow("created_exercise", null),
        onCreatedCustomConsumed = { h.set("created_exercise", null) },
        sport = sport,
    )
}

@Composable
private fun AnimatedContentScope.strengthSportCustomExerciseEntry(
    container: AppContainer, back: () -> Unit, nav: NavHostController,
    e: NavBackStackEntry,
) {
    val sport = Uri.decode(e.arguments?.getString("sport").orEmpty())
    // The sport is passed on so the new exercise is created for it.
    CustomExerciseScreen(
        container, back,
        onCreated = { id ->
            nav.previousBackStackEntry?.savedStateHandle?.set("created_exercise", id)
            nav.popBackStack()
        },
        sport = sport,
    )
}

@Composable
private fun AnimatedContentScope.strengthSportPickerEntry(
    back: () -> Unit, nav: NavHostController, container: AppContainer,
    it: NavBackStackEntry,
) {
    // Navigation for a chosen sport runs in a coroutine tied to this destination.
    val scope = rememberCoroutineScope()
    SportPickerSheet(
        onBack = { back() },
        onPick = { key ->
            if (key == null) {
                // A null key leads to the strength hub. Popping start-pick inclusively removes the
                // sport picker, so back from the hub does not return to it.
                nav.navigate("strength") {
                    popUpTo("start-pick") { inclusive = true }
                }
            } else {
                // A chosen sport goes through launchSportExercise in this screen's scope.
                scope.launch { launchSportExercise(container, key, nav) }
            }
        },
    )
}

private suspend fun launchSportExercise(container: AppContainer, sportKey: String, nav: NavHostController) {
    // Navigates to the strength hub and removes start-pick, the same stack change as the null-key
    // branch above.
    nav.navigate("strength") {
        popUpTo("start-pick") { inclusive = true }
    }
}

// Strength destinations shared by strengthGraph here and the version in AppGraphSplash.kt.
@Composable
internal fun strengthGraphStartSession(container: AppContainer, nav: NavHostController, scope: AnimatedContentScope, e: NavBackStackEntry) {
    // Missing id means a free session.
    val id = e.arguments?.getString("id") ?: "free"
    // Keyed on the id, so the session start runs once for each id shown here rather than on every
    // recomposition.
    LaunchedEffect(id) {
        startStrengthSession(container, id, nav)
    }
    // An empty spacer is all this destination draws while the start runs.
    Spacer(Modifier)
}

@Composable
internal fun strengthGraphExercise(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, e: NavBackStackEntry) {
    // The id defaults to "". session and ex are null unless the exercise was opened from within a
    // session.
    ExerciseDetailScreen(
        container, e.arguments?.getString("id") ?: "", back,
        fromSession = e.arguments?.getString("session"),
        exId = e.arguments?.getString("ex"),
    )
}

@Composable
internal fun strengthGraphSummary(container: AppContainer, back: () -> Unit, nav: NavHostController, scope: AnimatedContentScope, e: NavBackStackEntry) {
    // The summary id defaults to "". Tapping an exercise opens it in the context of its session.
    SessionSummaryScreen(
        container, e.arguments?.getString("id") ?: "", back,
        onExercise = { exId, sid, uid -> nav.navigate(Routes.exerciseInSession(exId, sid, uid)) },
    )
}

/** La conversation avec Halyn, partagée par les routes « coach » et « intelligence ». */
@Composable
private fun intelligenceChat(
    container: AppContainer,
    nav: NavHostController,
    back: () -> Unit,
    conv: String?,
    from: String?,
    topic: String?,
    send: Boolean,
) = OrbeIntelligenceScreen(
    container = container,
    conversationId = conv,
    origin = from,
    topic = topic,
    autoSend = send,
    onBack = back,
    onKeySettings = { nav.navigate("intelligence") },
    onIntelSettings = { nav.navigate("intelligence") },
    onFollowUpPoints = { nav.navigate("followups") },
    onIntegration = { nav.navigate("sources") },
    onRecords = { nav.navigate("health-records") },
    onFiles = { nav.navigate("orbe-files") },
    onEditFollowUp = { id -> nav.navigate("followup/$id") },
)
