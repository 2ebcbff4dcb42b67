package com.braretix.coachsante.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.importer.ui.ImportFlow
import com.braretix.coachsante.ui.screens.AccountSettingsScreen
import com.braretix.coachsante.ui.screens.CycleScreenOrbe
import com.braretix.coachsante.ui.screens.DataSettingsOrbe
import com.braretix.coachsante.ui.screens.DiagnosticScreen
import com.braretix.coachsante.ui.screens.HealthDevicesOrbe
import com.braretix.coachsante.ui.screens.PrivacySettingsScreen
import com.braretix.coachsante.ui.screens.NotificationsSettingsScreen
import com.braretix.coachsante.ui.screens.DisplaySettingsScreen
import com.braretix.coachsante.ui.screens.PointsSettingsScreen
import com.braretix.coachsante.ui.screens.WatchSettingsScreen
import com.braretix.coachsante.ui.screens.SourcesScreen
import com.braretix.coachsante.ui.screens.WatchCheckOrbe

// This file is part of a larger set of app navigation graph declarations. This part holds the
// composable destination contents for settings, sources, health devices, import and diagnostics.

@Composable
fun privacySettingsContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    PrivacySettingsScreen(container, back)
}

@Composable
fun accountSettingsContent(container: AppContainer, back: () -> Unit, nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Each navigate call pushes a new destination onto the back stack, so going back from that
    // screen returns here.
    AccountSettingsScreen(container, back, onAppleHealth = { nav.navigate("settings-apple") })
}

@Composable
fun watchSettingsContent(container: AppContainer, back: () -> Unit, nav: NavHostController) {
    // Every link from this screen is a fixed route string, so renaming a destination in the graph
    // means changing it here too.
    WatchSettingsScreen(
        container,
        onBack = back,
        onAccountSettings = { nav.navigate("settings-account") },
        onSources = { nav.navigate("sources") },
        onDiagnostic = { nav.navigate("diagnostic") },
        onWakeAlarm = { nav.navigate("alarm") },
    )
}

@Composable
fun watchPageContent(watchPage: @Composable () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    watchPage()
}

// A second route that shows the same watch page.
@Composable
fun watchPageAliasContent(watchPage: @Composable () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // This route and the one above render the same composable passed in by the caller, so changes
    // to the watch page show on both routes.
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
    SourcesScreen(
        container,
        onBack = back,
        onAddAppleArchive = { nav.navigate("import-apple-health") },
        onHealthDevices = { nav.navigate("health-devices") },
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
    // Finishing the check leaves the screen the same way the back action does, so both end in one
    // place.
    WatchCheckOrbe(container, back, onDone = back)
}

@Composable
fun importFlowContent(back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    ImportFlow(onBack = back)
}

@Composable
fun diagnosticContent(container: AppContainer, back: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    DiagnosticScreen(container, back)
}

fun configureBooleanArgument(builder: NavArgumentBuilder) {
    // A route that leaves out this argument still matches and reads false, because an argument
    // with a default value is optional.
    builder.type = NavType.BoolType; builder.defaultValue = false
}
