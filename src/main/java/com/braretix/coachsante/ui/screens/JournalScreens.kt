package com.braretix.coachsante.ui.screens

import androidx.compose.runtime.Composable
import com.braretix.coachsante.AppContainer

/**
 * Points d'entrée du journal et des insights. Ils délèguent simplement
 * aux écrans orbe.
 */
@Composable
fun JournalScreen(container: AppContainer, onInsights: () -> Unit) =
    OrbeJournalScreen(container, onInsights)

/**
 * onExperiments defaults to null and is passed unchanged to OrbeInsightsScreen.
 */
@Composable
fun InsightsScreen(container: AppContainer, onBack: () -> Unit, onExperiments: (() -> Unit)? = null) =
    OrbeInsightsScreen(container, onBack, onExperiments)
