package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.data.prefs.EnergyStyle
import com.braretix.coachsante.data.prefs.MonitorStyle
import com.braretix.coachsante.data.prefs.StressStyle
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.EnergyBank
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.signalsSection(
    container: AppContainer,
    nav: HomeNav,
    settingsState: State<AppSettings?>,
) {
    // Plain remember, so the sheet is closed again whenever this item leaves composition.
    var gearOpen by remember { mutableStateOf(false) }
    OrbeSectionTitle(
        title = "Tes signaux",
        action = Lucide.Gear,
        onAction = { gearOpen = true },
        aLabel = "Réglages de Tes signaux",
    )
    if (gearOpen) {
        // The save runs in container.scope rather than this composition, so it still completes
        // after the sheet closes. Until settings load, TREND is shown as the style.
        SignalsSettingsSheet(
            style = settingsState.value?.monitorStyle ?: MonitorStyle.TREND,
            onStyle = { st -> container.scope.launch { saveMonitorStyle(container, st) } },
            onEditCards = { gearOpen = false; nav.editHome() },
            onDismiss = { gearOpen = false },
        )
    }
}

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
    // Recomputed only when updatedAt or the shown date changes, so any change to days or scores
    // must also move updatedAt or the bank stays stale.
    val bank = remember(s.updatedAt, date) {
        EnergyBank.compute(
            days = s.days,
            userScores = s.scores,
            today = date,
            zone = ZoneId.systemDefault(),
        )
    }

    // Null settings, before they load, fall back to WAVE and ORB.
    val settings = settingsState.value
    val stressStyle = settings?.stressStyle ?: StressStyle.WAVE
    val energyStyle = settings?.energyStyle ?: EnergyStyle.ORB

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Click lambdas are remembered per nav and date so the cards get the same instance across
        // recompositions.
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
    // Same order as onEditCards: the sheet is closed before navigating.
    gearOpen.value = false
    nav.editHome()
}
