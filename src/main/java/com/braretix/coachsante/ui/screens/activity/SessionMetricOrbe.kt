/*
 * Builds full-page detail screens for a single metric, either for one workout or for an activity
 * metric on a given day. Both screens collect health state, strength history and body weight, and
 * keep the selected period in local state, starting at M. They pass everything to a builder,
 * SessionMetrics or ActivityMetrics, which returns the data rendered by the shared metricItems
 * list body. Choosing a period recomposes and rebuilds that data. The nudge row hands the metric
 * key and the joined nudge text to the caller.
 */
package com.braretix.coachsante.ui.screens.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.readHrSamples
import com.braretix.coachsante.ui.components.Sparkline
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeChip
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeZoneBar
import com.braretix.coachsante.ui.rememberBodyKg
import java.time.LocalDate

/**
 * Page d'une métrique d'un entraînement ([id] de Santé Connect, [key] d'une [SessionMetric]) :
 * valeur, écart à la moyenne, courbe des séances du même type, répartition et explication.
 */
@Composable
fun OrbeSessionMetricScreen(
    container: AppContainer,
    id: String,
    key: String,
    onBack: () -> Unit,
    onNudge: (String, String) -> Unit,
) {
    val health by container.health.state.collectAsStateWithLifecycle()
    // The history flow is remembered per container.space, so it is not recreated on each
    // recomposition; it reads as an empty list until the first emission.
    val history by remember(container.space) { container.space.strength.observeHistory() }.collectAsStateWithLifecycle(emptyList())
    val bodyKg = rememberBodyKg(container)
    val m = SessionMetric.of(key)
    // Held only by remember, so the period returns to M when the screen is composed anew.
    var period by remember { mutableStateOf(Period.M) }
    // Scans every day's workouts in health state for the id; null when the workout is absent or
    // not loaded yet.
    val w = health.days.asSequence().flatMap { it.workouts }.firstOrNull { it.id == id }
    // FC la plus basse pendant la séance, lue comme sur la fiche de l'entraînement.
    val minHr by produceState<Double?>(null, w?.id) {
        value = w?.let { readHrSamples(container, it.start, it.end).minOfOrNull { s -> s.bpm } }
    }
    OrbePage(m.title, onBack) {
        // Returning early from the list builder leaves only the not-found message.
        if (w == null) {
            item { Text("Séance introuvable.", color = O.muted, fontSize = 14.sp) }
            return@OrbePage
        }
        // minHr can still be null on the first frames; d is rebuilt when it arrives, and also on
        // every period change.
        val d = SessionMetrics.build(m, w, health, history, bodyKg, period, SessionMetrics.dayOf(w), minHr)
        // Non-null nudge and detail are joined with a space; with no detail, only the nudge text
        // is sent.
        metricItems(d, period, { period = it }) { onNudge(m.key, listOfNotNull(d.nudge, d.nudgeDetail).joinToString(" ")) }
    }
}

/** Le corps d'une page de métrique : valeur, période, courbe, barres, répartition, explication. */
internal fun LazyListScope.metricItems(d: MetricData, period: Period, onPeriod: (Period) -> Unit, onNudge: () -> Unit) {
        item {
            OrbePlate {
                Text(d.dateLabel, color = O.muted, fontSize = 13.sp)
                // The unit, when present, is appended after a single space.
                Text(d.headline + (d.unit?.let { " $it" } ?: ""), color = O.text, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                d.statusLabel?.let { Text(it, color = orbeTone(d.statusColor), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                d.statusNote?.let { Text(it, color = O.muted, fontSize = 13.sp) }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chips appear in a fixed order; a tap only reports the choice upward, and the
                // caller owns the state.
                listOf(Period.W, Period.M, Period.Q, Period.Y).forEach { p -> OrbeChip(p.label, selected = p == period, onClick = { onPeriod(p) }) }
            }
        }
        // A curve needs at least two points, so an empty or single-value series shows neither
        // chart nor footnote.
        if (d.series.size > 1) item {
            OrbePlate {
                Sparkline(d.series.map { it.second.toFloat() }, O.accent(d.statusColor), Modifier.fillMaxWidth().height(120.dp), fill = true)
                d.footnote?.let { Text(it, color = O.muted, fontSize = 12.sp) }
            }
        }
        d.bars?.let { bars ->
            val max = bars.maxOf { it.value }.coerceAtLeast(1e-6)
            item { OrbePlate { bars.forEach { b -> OrbeZoneBar(b.label, (b.value / max).toFloat(), b.color, d.format(b.value)) } } }
        }
        d.breakdown?.let { rows ->
            item { OrbePlate { d.breakdownTitle?.let { Text(it, color = O.text, fontWeight = FontWeight.SemiBold) }
                // Each row splits into label, value text and share; the label goes in the caption
                // and the bar title stays empty.
                rows.forEach { (label, value, share) -> OrbeZoneBar("", share, O.effortSoft, value, caption = label) } } }
        }
        d.explanation?.let { (title, text) ->
            item { OrbePlate { Text(title, color = O.text, fontWeight = FontWeight.SemiBold); Text(text, color = O.muted, fontSize = 14.sp) } }
        }
        // The nudge row is always present and always last.
        item { OrbeRow(d.nudge, subtitle = d.nudgeDetail, chevron = true, onClick = onNudge) }
}

/** Page d'une métrique d'activité ([key] d'une [ActivityMetric]) au jour [date]. */
@Composable
fun OrbeMetricDetailScreen(container: AppContainer, key: String, date: LocalDate, onBack: () -> Unit, onNudge: (String, String) -> Unit) {
    val health by container.health.state.collectAsStateWithLifecycle()
    val history by remember(container.space) { container.space.strength.observeHistory() }.collectAsStateWithLifecycle(emptyList())
    // Starts from default settings until the flow emits; only the profile is used below.
    val settings by container.settings.settings.collectAsStateWithLifecycle(initialValue = AppSettings())
    val bodyKg = rememberBodyKg(container)
    val m = ActivityMetric.of(key)
    var period by remember { mutableStateOf(Period.M) }
    OrbePage(m.title, onBack) {
        // There is no lookup that can fail here; the builder receives the date and profile
        // directly.
        val d = ActivityMetrics.build(m, health, history, bodyKg, settings.profile, period, date)
        metricItems(d, period, { period = it }) { onNudge(m.key, listOfNotNull(d.nudge, d.nudgeDetail).joinToString(" ")) }
    }
}
