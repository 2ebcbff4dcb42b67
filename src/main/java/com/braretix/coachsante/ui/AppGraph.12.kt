package com.braretix.coachsante.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.screens.Category
import com.braretix.coachsante.ui.screens.CategoriesSheet
import com.braretix.coachsante.ui.screens.EditHomeSheet
import com.braretix.coachsante.ui.screens.HomeSection
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.launch

/**
 * Each flag is checked on its own, so both sheets can be shown at once.
 */
@Composable
fun RootSheets(
    container: AppContainer,
    nav: NavHostController,
    sheets: Sheets,
) {
    val scope = rememberCoroutineScope()

    if (sheets.editHome) {
        val allLabels = HomeSection.entries.map { it.name }
        // Keyed on container.space so the flow is built once per space, not on every
        // recomposition; a new space starts a new subscription.
        val saved = remember(container.space) {
            container.space.homeLayout.observe(allLabels)
        }.collectAsStateWithLifecycle(initialValue = null).value
        // Nothing is shown until the first layout arrives, because the initial value is null.
        saved?.let { pairs ->
            // Keep only saved entries that still match a known section.
            val labels = pairs.mapNotNull { (name, on) ->
                HomeSection.entries.firstOrNull { it.name == name }?.let { it to on }
            }
            EditHomeSheet(
                labels = labels,
                onChange = { list ->
                    scope.launch {
                        // The scope belongs to RootSheets rather than the sheet, so a write
                        // started just before dismissal can still finish after the sheet closes.
                        container.space.homeLayout.update(
                            list.map { it.first.name to it.second },
                        )
                    }
                },
                onDismiss = { sheets.editHome = false },
            )
        }
    }

    if (sheets.categories) {
        // The day is read once per composition and captured by the lambdas below, so a tap uses
        // the day the sheet was composed on.
        val today = LogicalDay.today()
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
        CategoriesSheet(
            categories = cats,
            onDismiss = { sheets.categories = false },
            container = container,
        )
    }
}
