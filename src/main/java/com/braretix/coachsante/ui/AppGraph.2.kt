package com.braretix.coachsante.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.screens.DetailNav

/** Navigation principale. */
fun NavGraphBuilder.appGraph(
    container: AppContainer,
    nav: NavHostController,
    sheets: Sheets,
) {
    // popBackStack() returns a Boolean, and the trailing Unit makes this a () -> Unit so it fits
    // every onBack/onDone parameter. Its result is dropped, so when there is nothing to pop the
    // tap simply does nothing.
    val back = { nav.popBackStack(); Unit }
    // Built once per graph build and shared by every detail screen. Each target uses
    // launchSingleTop, so repeated taps do not stack copies of the top destination. The coach
    // topic is URL-encoded because it travels in the query string, where a raw '&' or '=' would
    // split it into other arguments.
    val detailNav = DetailNav(
        onBack = back,
        onOpenInsights = {
            nav.navigate("insights") { launchSingleTop = true }
        },
        onOpenExperiments = {
            nav.navigate("experiments") { launchSingleTop = true }
        },
        onOpenExperiment = { expId ->
            nav.navigate("experiment/$expId") { launchSingleTop = true }
        },
        onOpenCoach = { from, topic ->
            val q = container.platform.urlEncode(topic)
            nav.navigate("coach?from=$from&topic=$q") { launchSingleTop = true }
        },
        onOpenActivityDetail = { key, day ->
            nav.navigate("activity-detail/$key/$day") { launchSingleTop = true }
        },
    )
    // Onboarding first-run
    composable("onboarding") {
        OnboardingPage(
            model = container.onboardingModel,
            onFinished = {
                nav.navigate("home") {
                    // popUpTo(0) with inclusive clears the whole back stack, so Back from home
                    // cannot return to onboarding.
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Autorisations de santé
    composable("permissions") {
        // Permission requests only do something on AndroidPlatform; on any other platform both
        // buttons are no-ops, and onDone just pops.
        PermissionsPage(
            requestReadPermissions = {
                val p = container.platform; if (p is AndroidPlatform) p.requestReadPermissions()
            },
            requestWritePermissions = {
                val p = container.platform; if (p is AndroidPlatform) p.requestWritePermissions()
            },
            modifier = Modifier.fillMaxSize(),
            onDone = back,
        )
    }
    // Accueil — destination hub principale
    composable("home") {
        // Only the current value of useNewNav is passed, not the preference itself.
        HomePageScreen(
            model = container.homePageModel,
            preferOrbeHome = container.preferences.useNewNav.value,
            onOpenEvent = { kind, day ->
                nav.navigate("detail/$kind/$day") { launchSingleTop = true }
            },
            onOpenTimeline = { day ->
                nav.navigate("timeline/$day") { launchSingleTop = true }
            },
            onOpenCart = { kind, day ->
                when {
                    // Branch order matters. "stress" and "energy" get their own pages before the
                    // sensor-signal lookup runs. Only kinds with no page and no signal fall
                    // through to the tracker-log sheet for that day.
                    kind == "stress" -> nav.navigate("stress/$day") { launchSingleTop = true }
                    kind == "energy" -> nav.navigate("energy/$day") { launchSingleTop = true }
                    // Capteur santé → sa page biomarqueur.
                    com.braretix.coachsante.data.health.signalForScoreKey(kind) != null ->
                        nav.navigate("biomarker/$kind") { launchSingleTop = true }
                    else -> sheets.sheet = Sheet.TrackerLog(kind, SpecificDayRef(day))
                }
            },
            onOpenJournal = { nav.navigate("journal") { launchSingleTop = true } },
            onOpenActivityDetail = { activityKey, day ->
                nav.navigate("activity-detail/$activityKey/$day") { launchSingleTop = true }
            },
            onOpenActivity = { nav.navigate("activity") { launchSingleTop = true } },
            onOpenSleepless = { choice ->
                nav.navigate("sleepless/$choice") { launchSingleTop = true }
            },
            onOpenWatchCheck = { nav.navigate("watch-check") { launchSingleTop = true } },
            onOpenScreenTime = { nav.navigate("screen-time") { launchSingleTop = true } },
            onOpenJournalEvent = { kind, day ->
                sheets.sheet = Sheet.JournalAdd(kind, day)
            },
            onOpenShare = { kind, key -> sheets.sheet = Sheet.Share(kind, key) },
            onOpenMoodComposer = { day -> sheets.sheet = Sheet.MoodComposer(day) },
            onOpenCoach = {
                nav.navigate("coach?from=home") { launchSingleTop = true }
            },
            onOpenSource = { day -> sheets.sheet = Sheet.Source(day) },
            onOpenProgram = { nav.navigate("program") { launchSingleTop = true } },
            onOpenRecord = { kind ->
                sheets.sheet = Sheet.EnterRecord(kind = MeasurementKind.fromId(kind))
            },
            onOpenRecordById = { id ->
                sheets.sheet = Sheet.EnterRecord(editRecordId = id)
            },
            onOpenImport = { sheets.sheet = Sheet.Import },
            onOpenFollowUps = { nav.navigate("followups") { launchSingleTop = true } },
            onOpenHealthRecords = { nav.navigate("health-records") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Détail d'un tracker (kind + day) — drill-down depuis le Home
    composable(
        route = "detail/{kind}/{day}",
        arguments = listOf(
            navArgument("kind") { type = NavType.StringType },
            navArgument("day") { type = NavType.IntType },
        ),
    ) {
        // The kind and day are not passed in; the screen gets them only through the shared model.
        // Since day is declared IntType, a non-numeric day does not match this route.
        com.braretix.coachsante.ui.screens.DetailPageScreen(
            model = container.detailPageModel,
            nav = detailNav,
            onOpenTimeline = { day ->
                nav.navigate("timeline/$day") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Fiche stress
    composable(
        route = "stress/{day}",
        arguments = listOf(navArgument("day") { type = NavType.IntType }),
    ) {
        // remember keeps the container's instance for this entry across recompositions. The same
        // callback drives both the system back gesture and the screen's back button.
        val viewModel = remember { container.stressPageModel }
        DrillBackHandler(back)
        StressPageScreen(
            model = viewModel,
            onBack = back,
            onOpenCoach = { nav.navigate("coach?from=stress") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Fiche énergie
    composable(
        route = "energy/{day}",
        arguments = listOf(navArgument("day") { type = NavType.IntType }),
    ) {
        // Same pattern as the stress page: the cached container model and one shared back
        // callback.
        val viewModel = remember { container.energyPageModel }
        DrillBackHandler(back)
        EnergyPageScreen(
            model = viewModel,
            onBack = back,
            onOpenTimeline = { day ->
                nav.navigate("timeline/$day") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Je ne dors pas
    composable("sleepless/{choice}") {
        // {choice} is untyped and is not read here. After saving, "activity" is pushed on top, so
        // this page stays on the stack below it.
        val viewModel = remember { container.sleeplessPageModel }
        SleeplessPageScreen(
            model = viewModel,
            onBack = { nav.popBackStack() },
            onSaveDone = { nav.navigate("activity") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Chronologie d'une journée
    composable(
        route = "timeline/{day}",
        arguments = listOf(navArgument("day") { type = NavType.IntType }),
    ) {
        // Opening a detail uses the view model's day, not the route's {day} argument.
        val viewModel = remember { container.timelinePageModel }
        DrillBackHandler(back)
        TimelinePageScreen(
            model = viewModel,
            onBack = back,
            onOpenDetail = { kind ->
                nav.navigate("detail/$kind/${viewModel.day}") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Journal complet des événements
    composable("journal") {
        JournalPageScreen(
            model = container.journalPageModel,
            onOpenDetail = { kind, day ->
                nav.navigate("detail/$kind/$day") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Activité
    composable("activity") {
        ActivityRootScreen(
            exercisePlatform = container.exercisePlatform,
            onOpenProgram = { nav.navigate("program") { launchSingleTop = true } },
            onOpenProgramPage = { id ->
                nav.navigate("program/$id") { launchSingleTop = true }
            },
            onOpenSleepless = { choice ->
                nav.navigate("sleepless/$choice") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Page programme, partagée par "program" et "program/{id}".
    val programPage: @Composable (String?) -> Unit = { programId ->
        ProgramPageScreen(
            model = container.programPageModel,
            programId = programId,
            onBack = back,
            onEditProgram = { id ->
                nav.navigate("program-edit/$id") { launchSingleTop = true }
            },
            onStartSession = { id -> nav.navigate("workout/${id.value}") { launchSingleTop = true } },
            onOpenWorkout = { id -> nav.navigate("workout/${id.value}") { launchSingleTop = true } },
            onOpenMyExercises = { nav.navigate("my-exercises") { launchSingleTop = true } },
            onOpenMuscles = { nav.navigate("muscles") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Partage
    composable("share/{kind}/{arg}") { backStack ->
        SharePageScreen(
            container = container,
            kind = backStack.arguments?.getString("kind").orEmpty(),
            arg = backStack.arguments?.getString("arg").orEmpty(),
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Both routes render the same page; the bare route passes a null programId, and "program/{id}"
    // passes the path segment.
    composable("program") { programPage(null) }
    composable("program/{id}") { backStack ->
        programPage(backStack.arguments?.getString("id"))
    }
    // Édition d'un programme
    composable("program-edit/{id}") { backStack ->
        ProgramEditPageScreen(
            model = container.programPageModel,
            programId = backStack.arguments?.getString("id").orEmpty(),
            onBack = back,
            onSaved = { id -> nav.navigate("program/$id") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Détail d'une activité
    composable(
        route = "activity-detail/{key}/{day}",
        arguments = listOf(navArgument("day") { type = NavType.IntType }),
    ) { backStack ->
        ActivityDetailPageScreen(
            model = container.activityDetailPageModel,
            activityKey = backStack.arguments?.getString("key").orEmpty(),
            onBack = back,
            onOpenWorkout = { id -> nav.navigate("workout/${id.value}") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }

    // Mes exercices
    composable("my-exercises") {
        MyExercisesPageScreen(
            source = container.createdExerciseSource,
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }

    // Surcharge progressive
    composable("overload") {
        OverloadPageScreen(
            model = container.homePageModel,
            onBack = back,
            onOpenProgram = { id -> nav.navigate("program/$id") { launchSingleTop = true } },
            onOpenWorkout = { id -> nav.navigate("workout/${id.value}") { launchSingleTop = true } },
            onOpenSource = { nav.navigate("sources") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }

    // Détail d'une séance
    composable("workout/{id}") { backStack ->
        val id = backStack.arguments?.getString("id") ?: return@composable
        // Reached only with a non-null id, because a missing id returns early and renders nothing
        // for this entry.
        WorkoutDetailScreen(
            workoutId = com.braretix.coachsante.data.strength.WorkoutId(id),
            intelligence = container.workoutIntelligence,
            insights = container.workoutAiInsightCache,
            aiComplete = {
                val llm = container.llmService
                val prefs = container.strengthPreferences
                val ctx = container.coachContext
                if (llm is com.braretix.coachsante.data.ai.anthropic.AnthropicLlmService) {
                    // Only the Anthropic service produces workout insights; any other LlmService
                    // makes aiComplete return null. With insights enabled and a non-blank
                    // dedicated key, completions go to lightEndpoint with that key. Otherwise they
                    // go to the service's default endpoint. In both branches an
                    // InsightResult.Failed becomes null.
                    if (prefs.aiInsightsEnabled.value && prefs.aiInsightsApiKey.value.isNotBlank()) {
                        // The coach context is snapshotted once, before the client lambda is
                        // built, so every completion made during one generate() call sees the same
                        // context.
                        val snap = ctx.snapshot()
                        val fallback = com.braretix.coachsante.data.strength.ai.WorkoutAiInsightService(
                            llmClient = { msgs ->
                                llm.complete(
                                    messages = msgs,
                                    context = snap,
                                    applyBedtime = false,
                                    endpoint = com.braretix.coachsante.data.ai.anthropic.AnthropicLlmService.lightEndpoint(
                                        prefs.aiInsightsApiKey.value,
                                    ),
                                ).getOrThrow()
                            },
                        )
                        // Inside the client, the key is read again from prefs on each completion,
                        // not captured at the enabled check. A failed Result from complete() is
                        // rethrown by getOrThrow inside the client rather than returned.
                        when (val r = fallback.generate(com.braretix.coachsante.data.strength.WorkoutId(id))) {
                            is com.braretix.coachsante.data.strength.ai.InsightResult.Success -> r.insight
                            is com.braretix.coachsante.data.strength.ai.InsightResult.Failed -> null
                        }
                    } else {
                        val snap = ctx.snapshot()
                        val svc = com.braretix.coachsante.data.strength.ai.WorkoutAiInsightService { msgs ->
                            llm.complete(messages = msgs, context = snap, applyBedtime = false).getOrThrow()
                        }
                        when (val r = svc.generate(com.braretix.coachsante.data.strength.WorkoutId(id))) {
                            is com.braretix.coachsante.data.strength.ai.InsightResult.Success -> r.insight
                            is com.braretix.coachsante.data.strength.ai.InsightResult.Failed -> null
                        }
                    }
                } else null
            },
            formSets = container.strengthSetRepository,
            formIntelligence = container.workoutIntelligence,
            formPrefs = container.strengthPreferences,
            formSessions = container.strengthSessionRepository,
            healthSync = container.healthConnectSync,
            onBack = back,
            onOpenFullStats = { id2 -> nav.navigate("detail/training/$id2") },
            onOpenMetric = { workoutId, metricKey ->
                nav.navigate("workout-metric/${workoutId.value}/$metricKey") {
                    launchSingleTop = true
                }
            },
            lastCheckpoint = container.strengthCheckpointRepository::latestForWorkout,
            onOpenWorkoutExercises = { id2 ->
                nav.navigate("workout-exercises/${id2.value}") { launchSingleTop = true }
            },
            overloadTip = container.exerciseOverloadTipRepository::latestForExercise,
            peerCounts = container.exercisePeerCountRepository::countsFor,
            openApp = {
                val p = container.platform; if (p is AndroidPlatform) p.openAppearance()
            },
            onOpenWorkout = { id2 ->
                nav.navigate("workout/${id2.value}") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

    // Détail d'une métrique d'une séance
    composable("workout-metric/{id}/{key}") { backStack ->
        val id = backStack.arguments?.getString("id") ?: return@composable
        // When either argument is missing, the entry renders nothing.
        val key = backStack.arguments?.getString("key") ?: return@composable
        WorkoutMetricScreen(
            workoutId = com.braretix.coachsante.data.strength.WorkoutId(id),
            metricKey = key,
            sessions = container.strengthSessionRepository,
            healthSync = container.healthConnectSync,
            bodyMetrics = container.strengthBodyMetricRepository,
            wearable = container.wearableDailyRepository,
            intelligence = container.workoutIntelligence,
            prefs = container.strengthPreferences,
            onBack = back,
            onOpenWorkout = { id2 ->
                nav.navigate("workout/${id2.value}") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

    // Exercices de la séance
    composable("workout-exercises/{id}") { backStack ->
        val id = backStack.arguments?.getString("id") ?: return@composable
        WorkoutExercisesScreen(
            workoutId = com.braretix.coachsante.data.strength.WorkoutId(id),
            intelligence = container.workoutIntelligence,
            onBack = back,
            onOpenMetric = { workoutId, metricKey ->
                nav.navigate("workout-metric/${workoutId.value}/$metricKey") {
                    launchSingleTop = true
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

    // Muscles travaillés
    composable("muscles") {
        // The DAOs are fetched from the database on each composition and passed straight to the
        // screen.
        MusclesTrainedScreen(
            workoutDao = container.database.strengthWorkoutDao(),
            setDao = container.database.strengthSetDao(),
            catalogDao = container.database.strengthExerciseCatalogDao(),
            sessionRepository = container.strengthSessionRepository,
            intelligence = container.workoutIntelligence,
            onBack = back,
            onOpenWorkout = { id ->
                nav.navigate("workout/${id.value}") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

    // Ouvre le coach sur un sujet bio (partagé par les pages bio).
    val bioNudge = { from: String, topic: String ->
        val q = container.platform.urlEncode(topic)
        nav.navigate("coach?from=$from&topic=$q") { launchSingleTop = true }
    }
    // Page Bio
    composable("biology") {
        // bioNudge is defined once and shared by the Bio pages, so every "ask the coach" from Bio
        // encodes its topic the same way.
        BioScreen(
            bioPageModel = container.bioPageModel,
            healthBackend = container.healthBackend,
            onOpenConfidence = { nav.navigate("bio-confidence") { launchSingleTop = true } },
            onOpenBloodTest = { id -> nav.navigate("blood/$id") { launchSingleTop = true } },
            onOpenMarker = { key -> nav.navigate("blood-marker/$key") { launchSingleTop = true } },
            onAskCoach = { from, topic -> bioNudge(from, topic) },
            onOpenCoach = { nav.navigate("coach?from=bio") { launchSingleTop = true } },
            onOpenDetail = { key -> nav.navigate("biomarker/$key") { launchSingleTop = true } },
            onOpenExperiment = { exId ->
                nav.navigate("experiment/$exId") { launchSingleTop = true }
            },
            onOpenExperiments = {
                nav.navigate("experiments") { launchSingleTop = true }
            },
            onOpenFollowUp = { id ->
                nav.navigate("followup/$id") {
                    launchSingleTop = true
                }
            },
            onOpenHealthRecords = {
                nav.navigate("health-records") {
                    launchSingleTop = true
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Confiance des données bio
    composable("bio-confidence") {
        BioConfidenceScreen(
            bioPageModel = container.bioPageModel,
            healthBackend = container.healthBackend,
            onBack = back,
            onOpenImportAppleHealth = { nav.navigate("import-apple-health") { launchSingleTop = true } },
            onOpenWatchCheck = { nav.navigate("watch-check") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Bilan sanguin
    composable("blood/{id}") { backStack ->
        BloodTestPageScreen(
            model = container.bioPageModel,
            bloodTestId = backStack.arguments?.getString("id").orEmpty(),
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Marqueur sanguin
    composable("blood-marker/{key}") { backStack ->
        BloodMarkerPageScreen(
            model = container.bioPageModel,
            markerKey = backStack.arguments?.getString("key").orEmpty(),
            onBack = back,
            onOpenBloodTest = { id -> nav.navigate("blood/$id") { launchSingleTop = true } },
            onAskCoach = { from, topic -> bioNudge(from, topic) },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Biomarqueur issu d'un capteur
    composable("biomarker/{key}") { backStack ->
        BiomarkerPageScreen(
            model = container.bioPageModel,
            markerKey = backStack.arguments?.getString("key").orEmpty(),
            onBack = back,
            onAskCoach = { from, topic -> bioNudge(from, topic) },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Réglages et sous-pages
    composable("settings") {
        // Any route the settings screen hands back is navigated to as given. It must match a route
        // registered in this graph, or NavController.navigate throws IllegalArgumentException.
        SettingsPageScreen(
            container = container,
            onBack = back,
            onOpenPage = { route -> nav.navigate(route) { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    composable("settings-profile") {
        ProfileSettingsScreen(
            container = container,
            onBack = back,
            onOpenAccount = { nav.navigate("settings-account") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    composable("settings-budget") {
        BudgetSettingsScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    composable("settings-travel") {
        TravelSettingsScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    composable("settings-breaks") {
        BreaksSettingsScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    composable("settings-calendar") {
        CalendarSettingsScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    composable("settings-privacy") {
        PrivacySettingsScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    composable("settings-account") {
        AccountSettingsScreen(
            container = container,
            onBack = back,
            onSignedOut = {
                nav.navigate("onboarding") {
                    // Same full clear as after onboarding: once signed out, no earlier screen
                    // stays reachable through Back.
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Page montre, partagée par "settings-apple" et "settings-watch".
    val watchPage: @Composable () -> Unit = {
        WatchSettingsScreen(
            container = container,
            onBack = back,
            onOpenWatchCheck = { nav.navigate("watch-check") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Both routes render the same watch settings page.
    composable("settings-apple") { watchPage() }
    composable("settings-watch") { watchPage() }
    composable("settings-notifications") {
        NotificationSettingsScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    composable("settings-display") {
        DisplaySettingsScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    composable("settings-points") {
        PointsSettingsScreen(
            container = container,
            onBack = back,
            onOpenPoints = { nav.navigate("points") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Sources de données
    composable("sources") {
        SourcesPageScreen(
            container = container,
            onBack = back,
            onOpenHealthDevices = { nav.navigate("health-devices") { launchSingleTop = true } },
            modifier = Modifier.fillMaxSize(),
        )
    }
    composable("health-devices") {
        HealthDevicesScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    composable("settings-data") {
        DataSettingsScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    // Cycle
    composable("cycle") {
        CyclePageScreen(container = container, onBack = back, modifier = Modifier.fillMaxSize())
    }
    // Vérification de la montre
    composable("watch-check") {
        WatchCheckPageScreen(
            model = container.watchCheckPageModel,
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Import Apple Santé
    composable("import-apple-health") {
        ImportAppleHealthScreen(onBack = back, modifier = Modifier.fillMaxSize())
    }
    composable("diagnostic") {
        com.braretix.coachsante.ui.screen.DiagnosticScreen(
            container = container,
            onBack = back,
        )
    }
    // Every argument has a default, so callers may pass any subset in any order. "coach?from=home"
    // yields from="home" with empty topic, conv and send, and a bare "coach" yields from="bio".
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
        val fromRaw = bs.arguments?.getString("from").orEmpty()
        val topicRaw = bs.arguments?.getString("topic").orEmpty()
        val convRaw = bs.arguments?.getString("conv").orEmpty()
        // Any unlisted origin maps to Biology, the same as "bio" and the route default. For
        // example, "coach?from=insights" and "coach?from=followup" without a matching branch both
        // open with CoachEntry.Biology, while "followup" and "followups" map to different entries.
        val entry = when (fromRaw) {
            "bilan" -> com.braretix.coachsante.ui.screen.coach.CoachEntry.Bilan
            "followups" -> com.braretix.coachsante.ui.screen.coach.CoachEntry.FollowUps
            "followup" -> com.braretix.coachsante.ui.screen.coach.CoachEntry.Followup
            "home" -> com.braretix.coachsante.ui.screen.coach.CoachEntry.Home
            "bio" -> com.braretix.coachsante.ui.screen.coach.CoachEntry.Biology
            else -> com.braretix.coachsante.ui.screen.coach.CoachEntry.Biology
        }
        // A non-blank send wins over topic as the message sent automatically, and it also hides
        // the thread list; a topic alone keeps the list shown. A conv of "new" is treated like a
        // blank one, so no conversation is forced. For example, conv=new&send=hi sends "hi" in an
        // unforced conversation with the list hidden.
        CoachScreen(
            coachViewModel = container.coachViewModel,
            analysisContext = container.analysisContext,
            exportService = container.analysisExportService,
            apiKeyProvider = container.keyStore::getApiKey,
            streamingEnabled = container.streamingEnabledFlow,
            ttsService = object : com.braretix.coachsante.data.ai.TextToSpeechService {
                // Thin adapters that forward to the container's synthesizer and recognizer; the
                // enabled state comes straight from the preferences flow.
                override fun isEnabledFlow(): kotlinx.coroutines.flow.Flow<Boolean> = container.preferences.ttsEnabled
                override suspend fun speak(text: String) { container.speechSynthesizer.speak(text) }
                override fun stop() { container.speechSynthesizer.stop() }
            },
            sttService = object : com.braretix.coachsante.data.ai.SpeechToTextService {
                override fun isListening(): kotlinx.coroutines.flow.Flow<Boolean> =
                    container.speechRecognizer.isListening
                // This val is set when the adapter object is created, so it holds the recognizer's
                // flow reference from that moment. isListening() instead reads the recognizer's
                // flow on each call.
                override val partialText: kotlinx.coroutines.flow.Flow<String> =
                    container.speechRecognizer.partialText
                override suspend fun startListening() { container.speechRecognizer.startListening() }
                override fun stopListening() { container.speechRecognizer.stopListening() }
            },
            entry = entry,
            autoSend = if (sendRaw.isNotBlank()) sendRaw else topicRaw,
            showThreadList = sendRaw.isBlank(),
            forcedConversationId = convRaw.takeIf { it.isNotBlank() && it != "new" },
            onOpenPremium = { },
            onOpenBio = { nav.navigate("biology") { launchSingleTop = true } },
            onOpenSettings = { nav.navigate("settings") { launchSingleTop = true } },
            onBack = back,
            onOpenInsights = {
                nav.navigate("insights") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Liste des suivis
    composable("followups") {
        // The topic is encoded before it goes into the query string, and the origin is fixed to
        // "followup".
        com.braretix.coachsante.ui.screen.FollowupsListPage(
            container = container,
            onBack = back,
            onOpenCoach = { topic ->
                val q = com.braretix.coachsante.data.platform.Platform.urlEncode(topic)
                nav.navigate("coach?from=followup&topic=$q") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // The id is taken as given from the path; a missing one becomes an empty string.
    composable("followup/{id}") { bs ->
        val id = bs.arguments?.getString("id").orEmpty()
        com.braretix.coachsante.ui.screen.FollowupDetailPage(
            container = container,
            followupId = id,
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Documents Orbe
    composable("orbe-files") {
        // The district is constructed inside the composable without remember, so each
        // recomposition of this entry builds a new instance from the same container parts.
        com.braretix.coachsante.ui.screen.OrbeFilesListScreen(
            district = com.braretix.coachsante.ui.screen.OrbeFilesDistrict(
                dataStore = container.dataStore,
                objectboxDataSource = container.objectboxDataSource,
                prefs = container.orbeFilePreferences,
            ),
            onBack = back,
            onOpenFile = { id ->
                nav.navigate("orbe-file/${com.braretix.coachsante.data.platform.Platform.urlEncode(id)}") {
                    launchSingleTop = true
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    composable("orbe-file/{id}") { bs ->
        val id = bs.arguments?.getString("id").orEmpty()
        // Built the same way as on the list page, from the same container parts.
        com.braretix.coachsante.ui.screen.OrbeFileDetailPage(
            district = com.braretix.coachsante.ui.screen.OrbeFilesDistrict(
                dataStore = container.dataStore,
                objectboxDataSource = container.objectboxDataSource,
                prefs = container.orbeFilePreferences,
            ),
            fileId = id,
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Dossiers de santé
    composable("health-records") {
        com.braretix.coachsante.ui.screen.HealthRecordsListPage(
            model = container.healthRecordsViewModel,
            onBack = back,
            onOpenCoach = { topic ->
                val q = com.braretix.coachsante.data.platform.Platform.urlEncode(topic)
                nav.navigate("coach?from=bio&topic=$q") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Tableau de bord Intelligence
    composable("intelligence") {
        com.braretix.coachsante.ui.screen.intelligence.IntelligenceRootScreen(
            viewModel = container.intelligenceViewModel,
            modifier = Modifier.fillMaxSize(),
            onBack = back,
            onOpenPersona = { nav.navigate("intelligence/persona") { launchSingleTop = true } },
            onOpenFollowUp = { id -> nav.navigate("followup/${com.braretix.coachsante.data.platform.Platform.urlEncode(id)}") { launchSingleTop = true } },
            onOpenScreenTime = { nav.navigate("screen-time") { launchSingleTop = true } },
            onOpenImportAppleHealth = { nav.navigate("import-apple-health") { launchSingleTop = true } },
        )
    }
    composable("intelligence/persona") {
        com.braretix.coachsante.ui.screen.persona.PersonaPageScreen(
            viewModel = container.personaViewModel,
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Points & élan
    composable("points") {
        com.braretix.coachsante.ui.screen.points.PointsPageScreen(
            model = container.pointsViewModel,
            onBack = back,
            onOpenDriver = { id ->
                nav.navigate("point/${com.braretix.coachsante.data.platform.Platform.urlEncode(id)}") {
                    launchSingleTop = true
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // The id comes from PointsPageScreen already URL-encoded.
    composable(
        route = "point/{id}",
        arguments = listOf(navArgument("id") { type = NavType.StringType }),
    ) { bs ->
        val id = bs.arguments?.getString("id").orEmpty()
        com.braretix.coachsante.ui.screen.points.PointDetailScreen(
            model = container.pointsViewModel,
            driverId = id,
            onBack = { nav.popBackStack() },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // The three parameters have no defaultValue. A missing one reads as an empty string below,
    // through orEmpty().
    composable(
        route = "notif-ask?k={k}&t={t}&b={b}",
        arguments = listOf(
            navArgument("k") { type = NavType.StringType },
            navArgument("t") { type = NavType.StringType },
            navArgument("b") { type = NavType.StringType },
        ),
    ) { bs ->
        val k = bs.arguments?.getString("k").orEmpty()
        val t = bs.arguments?.getString("t").orEmpty()
        val b = bs.arguments?.getString("b").orEmpty()
        // The prompt is popped right after requestSystemPermission() returns, and nothing here
        // waits for the user's answer. Skip pops without requesting.
        com.braretix.coachsante.ui.screen.notifprompt.NotificationPromptScreen(
            kind = k, title = t, subtitle = b,
            onActivate = {
                container.notificationScheduler.requestSystemPermission()
                nav.popBackStack()
            },
            onSkip = { nav.popBackStack() },
            modifier = Modifier.fillMaxSize(),
        )
    }
    composable("about") { AboutScreen(onBack = back) }
    // Module entraînement de force.
    strengthGraph(container, nav)
    // Alarmes
    composable("alarm") {
        AlarmPageScreen(
            model = container.alarmPageModel,
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Insights + expériences
    composable("insights") {
        com.braretix.coachsante.ui.screen.insight.InsightsPageScreen(
            container = container,
            onBack = back,
            onOpenCoach = { topic ->
                val q = com.braretix.coachsante.data.platform.Platform.urlEncode(topic)
                nav.navigate("coach?from=insights&topic=$q") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    composable("experiments") {
        com.braretix.coachsante.ui.screen.experiment.ExperimentsPageScreen(
            container = container,
            onBack = back,
            onOpenExperiment = { id ->
                nav.navigate("experiment/$id") { launchSingleTop = true }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
    composable("experiment/{id}") { backstack ->
        val expId = backstack.arguments?.getString("id").orEmpty()
        // onDeleted pops back to the "experiments" entry and keeps it. When that list is not on
        // the back stack (for example, when the experiment was opened from Bio or Bilan),
        // popBackStack returns false and nothing is popped, so the deleted experiment's page stays
        // visible.
        com.braretix.coachsante.ui.screen.experiment.ExperimentDetailPageScreen(
            container = container,
            experimentId = expId,
            onBack = back,
            onDeleted = { nav.popBackStack("experiments", inclusive = false); Unit },
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Objectifs
    composable("goals") {
        val vm = remember { container.goalsViewModel }
        DrillBackHandler(back)
        com.braretix.coachsante.ui.screen.goal.GoalsScreen(
            viewModel = vm,
            onOpenGoal = { id -> nav.navigate("goal/$id") { launchSingleTop = true } },
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }
    composable("goal/{id}") { backstack ->
        val gid = backstack.arguments?.getString("id").orEmpty()
        // Keyed on the goal id, so forGoalId runs again only when the id changes, not on every
        // recomposition. A missing id becomes an empty string.
        val vm = remember(gid) { container.goalsViewModel.forGoalId(gid) }
        DrillBackHandler(back)
        com.braretix.coachsante.ui.screen.goal.GoalDetailScreen(
            viewModel = vm,
            onBack = back,
            modifier = Modifier.fillMaxSize(),
        )
    }
    // Bilan
    composable("bilan") {
        val bilanViewModel = remember { container.bilanViewModel }
        DrillBackHandler(back)
        BilanScreen(
            viewModel = bilanViewModel,
            onBack = back,
            onOpenExperiment = { expId ->
                nav.navigate("experiment/$expId") { launchSingleTop = true }
            },
            onOpenExperiments = {
                nav.navigate("experiments") { launchSingleTop = true }
            },
            onOpenInsights = {
                nav.navigate("insights") { launchSingleTop = true }
            },
            onOpenCoach = { topic ->
                val q = com.braretix.coachsante.data.platform.Platform.urlEncode(topic)
                nav.navigate("coach?from=bilan&topic=$q") { launchSingleTop = true }
            },
        )
    }
    // Temps d'écran
    composable("screen-time") {
        val viewModel = remember { container.screenTimePageModel }
        DrillBackHandler(back)
        com.braretix.coachsante.ui.screen.screentime.ScreenTimeScreen(
            viewModel = viewModel,
            onBack = back,
            onOpenIntelligence = { nav.navigate("intelligence") { launchSingleTop = true } },
        )
    }
}
