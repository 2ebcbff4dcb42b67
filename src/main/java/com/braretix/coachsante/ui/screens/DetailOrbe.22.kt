package com.braretix.coachsante.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.alarm.AlarmConfig
import com.braretix.coachsante.alarm.AlarmType
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.orbe.burstHaptic

import java.time.LocalDate
import kotlin.ranges.coerceIn

// ── Hypnogram helpers ────────────────────────────────────────────────────────

private fun hypnogramX(labelW: Float, w: Float, total: Int, m: Int): Float = m * w / total + labelW

/**
 * Rows sit 26 units apart with the centre 15 units down, scaled by k. With l=2 and k=1 the centre
 * is at y=67.
 */
private fun hypnogramCy(k: Float, l: Int): Float = (l * 26 + 15) * k

/**
 * && binds before ||. A minute counts as estimated from phoneFrom onward, or inside the half-open
 * manual range [first, second).
 */
private fun hypnogramEstimated(phoneFrom: Int?, manual: Pair<Int, Int>?, m: Int): Boolean =
    phoneFrom != null && m >= phoneFrom || manual != null && m >= manual.first && m < manual.second

// Draws a label under the axis unless it would overlap one already placed.
private fun DrawScope.hypnogramPut(
    measurer: TextMeasurer,
    small: TextStyle,
    labelW: Float,
    placed: MutableList<Pair<Float, Float>>,
    axis: Float,
    k: Float,
    text: String,
    xc: Float,
    anchor: Int,
) {
    val t = measurer.measure(text, small)
    // Anchor -1 puts the left edge at xc, 1 puts the right edge at xc, and anything else centres
    // on xc. The result is clamped between the label column and the right edge.
    val left = when (anchor) {
        -1 -> xc
        1 -> xc - t.size.width
        else -> xc - t.size.width / 2f
    }.coerceIn(labelW, size.width - t.size.width)
    // A label is skipped if its span, widened by 6·k on each side, touches any placed span. With
    // k=1, placed (100,140) and a 20-wide label at 143, 143 < 146 and 163 > 94, so it is dropped.
    if (placed.any { (start, end) -> left < 6f * k + end && left + t.size.width > start - 6f * k }) return
    // Placed spans only grow, so labels drawn earlier win any overlap against later ones.
    placed.add(left to left + t.size.width)
    drawText(t, topLeft = Offset(left, axis + 4f * k))
}

// ── Tonight (copy avion + informations) ──────────────────────────────────────

@Composable
private fun OrbeTonightPage(
    container: AppContainer,
    state: HealthState,
    date: LocalDate,
    s: DayScores,
    alarmLabel: String,
    alarm: AlarmConfig,
    nav: DetailNav,
    swipe: Modifier,
    alarmButton: @Composable () -> Unit,
    trends: List<Trend> = emptyList(),
    onTrend: (Int) -> Unit = {},
    onLastNight: () -> Unit,
) {
    // Keyed on container.space so recomposition reuses the same flow and collection is not
    // restarted.
    val calFlow = remember(container.space) { container.space.alarms.observeCalendarWake() }
    val calWake by calFlow.collectAsStateWithLifecycle(initialValue = null)
    val td = tonightData(state, date, s, alarmLabel, alarm, calWake)
    val p = td.p
    val type = td.type
    val nowMin = td.nowMin
    val sn = s.sleepNeed
    var showNeed by remember { mutableStateOf(false) }
    // The dialog stays open while showNeed is true, and its dismiss callback clears the flag.
    if (showNeed) {
        TonightNeedDialog(p, sn, s.effort, date, nav) { showNeed = false }
    }
    val ctx = LocalContext.current
    OrbePage(
        Atmosphere.NUIT,
        swipe,
        520.dp,
        topPadding = 0.dp,
        header = {
            OrbeDetailHeader(
                "Ce soir",
                nav.back,
                subtitle = when (type) {
                    AlarmType.SLEEP_NEED -> "Réveil quand ton sommeil est complet"
                    AlarmType.NONE -> "Sans alarme · réveil naturel vers " + F.clock(p.wake)
                    else -> "Pour te réveiller à " + F.clock(p.wake) + " en forme"
                },
                trailing = alarmButton,
            )
        },
    ) {
        val night = td.night
        val typeLabel = when (type) {
            AlarmType.SLEEP_NEED -> "Besoin de sommeil"
            AlarmType.NONE -> "Sans alarme"
            else -> "Fixe"
        }
        item("plane") {
            AvionCoursier(dayScore = s.dayScore, sn = p, iv = alarm.intraPolicy.resolve(s.effort), stageDuration = { st ->
                night?.stages?.filter { d -> d.stage == SleepStage.DEEP || d.stage == SleepStage.REM }?.sum() ?: 0
            }, woke = { type == AlarmType.NONE }, now = nowMin, date = date, style = td.planeStyle, modifier = Modifier.padding(top = 12.dp), onOpenPlane = {nav.openRoute(Route.Plane) })
        }
        item("items") {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The night length shown is the sleep window from tonightData, not the sleep need.
                ReadItem("🌙", "Ta nuit comptera de ", "${tAccent(p.window.minutes.fmtDuration())}V")
                ReadItem("⏰", "Ton réveil : ", tAccent("$typeLabel · ${p.wake.fmtClock()}"))
                // En mode besoin, toucher le champ "Besoin prévu" ouvre l'explication
                // du besoin de sommeil.
                ReadItem("🙂", "Besoin prévu 🙂  ", tAccent((s.sleepNeed?.need?.minutes ?: p.sleepNeedMin).fmtDuration()), onValue = if (type == AlarmType.SLEEP_NEED) ({ showNeed = true }) else null)
                val prev = night
                // Pile réelle (puis manuelle/défaut).
                val effBattery = BatteryModel.effective(state.battery, prev, container.userPrefs.batteryCalibrations.collectAsStateWithLifecycle(initialValue = null).value?.get("$date|"+CalibrationKey.BASE)) ?: PersistedBattery.default()
                ReadItem("🔋", "Énergie matin ", tAccent("${(container.energyForecast.forecast(effBattery, p, now = nowMin)).total}%"))
                ReadItem("🎙️", "Ouais, le prochain briefing arrive à ", tAccent("08:00") + ".", onValue = { TtsPlayer.speak(ctx, Briefing.morning(state, p, tomorrowWake = p.wake));nav.route = Route.Briefing })
                if (type == AlarmType.FIXED) {
                    // Alarme calendrier : on peut désactiver le rendez-vous du réveil pour ce
                    // soir.
                    val ws = container.space.alarms
                    val dks by ws.dismissedServer.observeCalendarServerDismissals().collectAsStateWithLifecycle(initialValue = emptySet())
                    // Dismissals are keyed by the ISO date of the following day, because tonight's
                    // wake falls on date+1.
                    val excluded = date.plusDays(1).toString() in dks
                    ReadItem("\uD83D\uDCC5", tAccent("1 évènement agenda influence ton réveil"), if (excluded) "Désactivé (exclu ce soir)" else "Tonight un évènement agenda influence ton réveil. Cliquer pour le désactiver",
                        // Toggle : exclut ou réinclut le RDV de la nuit suivante.
                        onValue = { Log.e("CoachSante", "[DBG] desactiver-RDV toggle tap exclue=$excluded");burstHaptic(ctx);ws.setCalendarServerDismissed(date.plusDays(1).toString(), !excluded) })
                }
            }
        }
        item("informations") {
            TonightInformations(td, date, trends, onTrend, onLastNight)
        }
    }
}
