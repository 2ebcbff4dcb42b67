package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.data.prefs.MonitorStyle
import com.braretix.coachsante.scoring.Measures
import java.time.LocalDate

@Composable
private fun LazyItemScope.orbeVitalsItem(
    date: LocalDate,
    container: AppContainer,
    state: State<HealthState>,
    nav: HomeNav,
    settings: State<AppSettings?>
) {
    // A non-null key opens the manual entry dialog for that metric; dismissing it resets the key
    // to null.
    var manualMetric by remember { mutableStateOf<String?>(null) }
    manualMetric?.let { key -> ManualMetricDialog(container, date, key) { manualMetric = null } }
    // Rebuilt only when the health state's update time or the day changes.
    val st = remember(state.value.updatedAt, date) { vitals(state.value, date) }
    val forcedSet by Measures.forced.collectAsStateWithLifecycle()
    // Recomputed whenever the forced measures change.
    val shown = remember(st, forcedSet) { vitals(state.value, date) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Falls back to the trend style while settings are still null.
        SignalsBlock(
            monitorStyle = settings.value?.monitorStyle ?: MonitorStyle.TREND,
            vitals = shown,
            onSaveValue = { manualMetric = it },
            onOpenDetail = { key -> nav.detail("metric:$key", date) }
        )
        // Measures of the day's vitals that are not visible.
        val missing = remember(st, forcedSet) {
            // Vitals with no measure are dropped before the visibility check.
            allVitals(state.value, date).mapNotNull { vitalMeasure(it.key) }
                .filterNot { Measures.visible(state.value, it) }
        }
        MissingMeasuresLine(missing, nav.data)
    }
}

@Composable
private fun LazyItemScope.orbeWatchExtrasItem(
    date: LocalDate,
    state: State<HealthState>
) { WatchExtrasOrbe(state.value, date) }

@Composable
private fun LazyItemScope.orbeDayTimelineItem(
    date: LocalDate,
    state: State<HealthState>
) { OrbeDayTimeline(state.value, date) }

/**
 * Checked from the highest threshold down, so a score takes the first band it reaches: 50 gives
 * "correcte", and anything under 20, negatives included, gives "très basse".
 */
private fun recoveryWord(s: Int) = when {
    s >= 85 -> "excellente"
    s >= 67 -> "bonne"
    s >= 34 -> "correcte"
    s >= 20 -> "basse"
    else -> "très basse"
}
