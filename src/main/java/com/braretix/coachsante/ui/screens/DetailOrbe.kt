/*
 * Builds the Compose detail screens for the effort, recovery and sleep scores, the full-page
 * "tonight" sleep plan, and the line-by-line calculation dialogs these screens open. Each public
 * screen collects the health state flow with lifecycle awareness and reads the day's metrics and
 * scores for the requested date. It then hands them, with small remembered MutableState holders,
 * to LazyListScope builders that emit keyed list items. Items write to the holders, and the screen
 * composable observes them to show a dialog or lay a trend page over the list. In sleep-need mode
 * the tonight plan also writes the alarm configuration back and reschedules it. Drawing helpers
 * for dials, gauges, tiles and the shared sign-and-value dialog come last.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.rememberPlannedEffort
import com.braretix.coachsante.ui.theme.Lucide
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import android.content.Context
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.braretix.coachsante.R
import com.braretix.coachsante.alarm.AlarmConfig
import com.braretix.coachsante.alarm.AlarmScheduler
import com.braretix.coachsante.alarm.AlarmType
import com.braretix.coachsante.alarm.NightService
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.Baselines
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.HrZones
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.scoring.Measure
import com.braretix.coachsante.scoring.Measures
import com.braretix.coachsante.scoring.RecoveryComponents
import com.braretix.coachsante.scoring.RecoveryForecast
import com.braretix.coachsante.scoring.RegularityScore
import com.braretix.coachsante.scoring.SleepComponents
import com.braretix.coachsante.scoring.SleepNeed
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.StageSeg
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.TonightPlan
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.ui.Better
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.components.daySwipe
import com.braretix.coachsante.ui.components.drawScrub
import com.braretix.coachsante.ui.components.scrubbable
import com.braretix.coachsante.ui.components.stageColors
import com.braretix.coachsante.ui.components.stageLabels
import com.braretix.coachsante.ui.expRangeF
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.orbe.OrbeHorizon
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.orbe.OrbeSectionTitle
import com.braretix.coachsante.ui.orbe.OrbeSwitch
import com.braretix.coachsante.ui.orbe.OrbeZoneBar
import com.braretix.coachsante.ui.orbe.burstHaptic
import com.braretix.coachsante.ui.rangeF
import com.braretix.coachsante.ui.statusFor
import com.braretix.coachsante.ui.statusForLog
import com.braretix.coachsante.ui.theme.Sora
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora
import com.braretix.coachsante.ui.theme.themed
import com.braretix.coachsante.ui.workoutIcon
import java.time.LocalTime
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn
import kotlinx.coroutines.launch

/** Date en chiffres (`9 juillet`), sans jour de semaine. */
private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)
/** Teintes du plateau nuit. */
private val nightPlate: Color get() = O.surface(0xB8121230)
/**
 * These are getters, not stored values, so every read calls the O helpers again and picks up
 * whatever they return at that moment, which keeps the night colours in step with the current
 * theme.
 */
private val nightText2: Color get() = O.gray(0xFFA9ABC8)
/**
 * Two-stop horizontal gradient used as the fill of the night buttons and of the "Compris" button
 * in the calculation dialogs.
 */
private val nightGrad: List<Color> get() = listOf(O.accent(0xFF8A98FF), O.accent(0xFFC9BEFF))
/**
 * Dark ink for text and icons drawn on top of nightGrad, so labels stay readable on the light
 * gradient.
 */
private val nightInk: Color get() = O.surface(0xFF0A0B26)

/**
 * Effort detail screen. It reads the day's metrics, scores and planned session, shows the effort
 * dial with its tiles, heart-rate zones, workouts and trends, and opens EffortDialog or a trend
 * page on demand.
 */
@Composable
fun OrbeEffortDetail(container: AppContainer, date: LocalDate, nav: DetailNav,
                     insight: @Composable (Modifier) -> Unit, trends: List<Trend>) {
    // The State holder is kept, not only its delegated value, so list items can receive it and
    // read .value inside their own composition.
    val stateHolder = container.health.state.collectAsStateWithLifecycle()
    val state by stateHolder
    // Both d and s may be null for a date with no data. Every item below treats a null as "no
    // measure" rather than failing.
    val d = state.day(date)
    val s = state.score(date)
    // A null effort means the score is still calibrating. The dial then shows a dash and the
    // dialog cannot open.
    val effort = s?.effort
    // A non-null planned effort means a session is scheduled for this date. It controls whether
    // the target range and the "Effort visé" badge appear.
    val planned = rememberPlannedEffort(container, date, state)
    // Index into trends of the trend page laid over the screen, or null when none is open. The
    // holder itself is passed to the list builder so a tapped row can set it.
    val openTrendState = remember { mutableStateOf<Int?>(null) }
    var openTrend by openTrendState  // index de la tendance ouverte
    // True while the effort calculation dialog is shown. The dial's tap handler sets it through
    // the holder passed to orbePageContent.
    val detailState = remember { mutableStateOf(false) }
    var detail by detailState          // EffortDialog ouvert

    // The dialog needs the day's metrics and a concrete effort. When the flag is set but either is
    // missing, the flag is cleared during composition, so the dialog cannot pop up later by itself
    // once data arrives.
    if (detail && d != null && effort != null) {
        // The baseline mean is used only once the baseline reports ready. Otherwise null is
        // passed, and EffortDialog falls back to a mean of 60 and says so in its note.
        val base = s?.baselines?.dailyTrimp?.takeIf { it.ready }?.mean
        EffortDialog(d, effort, base) { detail = false }
    } else if (detail) detail = false

    // A Box lets the trend page, composed after OrbePage, be drawn on top of the whole scrolling
    // page.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The header's trailing button opens trend index 0. The content lambda delegates every list
    // item to orbePageContent.
    OrbePage(
        atmosphere = Atmosphere.BRAISE,
        atmosphereHeight = 400.dp,
        bottomInset = 0.dp,
        topBar = {
            OrbeDetailHeader(
                title = "Effort", onBack = nav.back, heading = orbeDayTitle(date),
                trailing = { GlassButton(Lucide.chartLine, "Tendances sur 30 jours", onClick = { openTrend = 0 }) },
            )
        },
        content = {
            orbePageContent(d, trends, date, s, planned, insight, detailState, stateHolder, openTrendState)
        },
    )
    // When an index is set, the matching trend is drawn full-page above the effort page. Its close
    // callback resets the index to null.
    openTrend?.let {
        OrbeTrendPage(container, date, trends, it, Atmosphere.BRAISE, "Effort · ${orbeDayTitle(date)}") { openTrend = null }
    }
    }
}

// ───────────── Orbe (Effort — thème Braise) ─────────────

private fun LazyListScope.orbePageContent(
    day: DayMetrics?, trends: List<Trend>,
    date: LocalDate, scores: DayScores?,
    planned: PlannedEffort?, insight: @Composable (Modifier) -> Unit,
    detailDelegate: MutableState<Boolean>, stateDelegate: State<HealthState>,
    openTrendDelegate: MutableState<Int?>
) {
    // Le cadran d'effort, seul au centre d'un conteneur pleine largeur.
    item(key = "orbe") {
        // La cible n'est affichée que lorsqu'une séance est prévue.
        val effortTarget = if (planned != null) scores?.effortTarget else null
        // Subtitle under the effort number. The target wins when present. For example, a target of
        // 45..60 on a provisional day reads "Cible 45–60 · provisoire". With no target and no
        // effort it reads "Étalonnage", and it is null on a final day with no target.
        val promptSub = when {
            effortTarget != null ->
                "Cible ${effortTarget.first}–${effortTarget.last}" +
                    (if (scores?.provisional == true) " · provisoire" else "")
            scores?.effort == null -> "Étalonnage"
            scores?.provisional == true -> "Provisoire"
            else -> null
        }
        // Au tap, la couronne ouvre le détail — seulement s'il y a un score concret.
        val ovr = Modifier.fillMaxWidth()
            .let { if (scores?.effort != null)
                // The tap area is clipped to a circle ahead of the tap modifier. It is only
                // attached when an effort exists, because the dialog has nothing to show without
                // one.
                it.clip(CircleShape).coachClickable { detailDelegate.value = true } else it }
        // Full-width box that centres the fixed-size dial horizontally.
        Box(ovr, contentAlignment = Alignment.Center) {
            // Used only in the spoken description, so a screen reader hears "en étalonnage"
            // instead of a missing number.
            val effortValue = scores?.effort ?: "en étalonnage"
            // Positional arguments, in order: value, ring colours, rising, 214 dp size, a 220-unit
            // view box, ring radius 92, stroke 16, backdrop colour, backdrop radius 82, kicker,
            // subtitle, subtitle colour, number size and 71 dp content offset. target and marker
            // pass the planned range and value for the dial to draw.
            ScoreDial(
                scores?.effort,
                O.effortRing,
                true,
                214.dp, 220f, 92f, 16f,
                O.surface(Color(0x591E0E16)),
                82f,
                "EFFORT", promptSub, O.effortSoft,
                58.sp,
                71.dp,
                "Effort $effortValue %" +
                    (effortTarget?.let { ", cible ${it.first} à ${it.last} %" } ?: ""),
                target = effortTarget,
                marker = planned?.effort,
                // Lever de soleil : ligne d'horizon + soleil.
                decor = { k ->
                    drawSunHorizon(
                        k, 110f, 196f,
                        O.accent(Color(0xFFFFB066)),
                        listOf(
                            O.accent(Color(0xFFFFE08A)),
                            O.accent(Color(0xFFFF8A3D)),
                        ),
                        O.effortSoft, 0.40f
                    )
                }
            )
        }
    }
    // Effort PRÉVU du créneau, statique sous le score. Valeur en Sora.
    item(key = "badge") {
        // Centres the pill badge. The pill is only as wide as its content.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // A 50 % corner radius turns the 32 dp tall row into a full pill.
            val shape = RoundedCornerShape(50)
            // With a planned session the badge is accented and states the aimed effort. Otherwise
            // a neutral pill says no session is planned.
            if (planned != null) {
                Row(
                    Modifier
                        .height(32.dp)
                        .clip(shape)
                        .background(O.accent(Color(0x29FF8A3D)))
                        .border(1.dp, O.accent(Color(0x47FFC27E)), shape)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Decorative icon with no content description. The text that follows carries
                    // the meaning.
                    Icon(Lucide.target, null, Modifier.size(15.dp), tint = O.energy)
                    // « Effort visé » en police courante ; la valeur en SemiBold Sora (avec son %).
                    Text(buildAnnotatedString {
                        append("Effort visé ≈ ")
                        // Only the number and its % switch to the SemiBold display font. The
                        // surrounding words keep the caption style.
                        withStyle(SpanStyle(fontFamily = sora, fontWeight = FontWeight.SemiBold)) {
                            append("${planned.effort} %")
                        }
                        // The planned session's label follows a middle dot. maxLines = 1 with an
                        // ellipsis keeps long labels from growing the pill.
                        append(" · " + planned.label)
                    }, style = OType.caption.copy(color = O.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                // Pas de séance planifiée : libellé neutre.
                Row(
                    Modifier
                        .height(32.dp)
                        .clip(shape)
                        .background(O.w(Color(0x14FFFFFF)))
                        .border(1.dp, O.w(Color(0x24FFFFFF)), shape)
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Compared with the device calendar date, so a date other than today reads "ce
                    // jour-là".
                    Text(
                        if (date == LocalDate.now()) "Pas de séance prévue aujourd'hui" else "Pas de séance prévue ce jour-là",
                        style = OType.caption.copy(color = O.w(Color(0xFFE4E2EE)))
                    )
                }
            }
        }
    }
    // Trois tuiles égales : Exercice · Énergie · FC jour.
    item(key = "tiles") {
        // Three tiles that share the width equally through weight(1f). Top alignment keeps their
        // labels level when one tile is taller because of its range bar.
        Row(
            Modifier.padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // ── Exercice ──
            val wouts = day?.workouts ?: emptyList()
            // Longest workout of the day. On equal durations maxByOrNull keeps the first in list
            // order.
            val topW  = wouts.maxByOrNull { it.minutes }   // plus longue séance du jour
            // Value: a dash when there is no day at all, "0 min" when the day has no workouts,
            // otherwise the day's exercise minutes formatted by F.hm.
            StatTile("Exercice", Lucide.timer, O.effortSoft,
                value = if (day == null) "—"
                        else if (day.workouts.isEmpty()) "0 min"
                        else F.hm(day.exerciseMinutes),
                unit = null,
                sub = when {
                    // Sub-line: "aucune séance" for none, the lower-cased type of the only workout
                    // for one, otherwise a count, for example "3 séances".
                    topW == null    -> "aucune séance"
                    wouts.size == 1 -> topW.typeLabel.lowercase()
                    else            -> "${wouts.size} séances"
                },
                subColor = O.text3, modifier = Modifier.weight(1f))
            // ── Énergie ──
            // Active seule si la totale manque ; sinon totale, avec barre vs plage habituelle.
            if (day?.totalKcal == null && day?.activeKcal != null)
                // Active-energy branch, taken only when total energy is missing but active energy
                // exists. The null check on day?.activeKcal lets day and activeKcal be used
                // without safe calls here.
                StatTile("Énergie", Lucide.flame, O.effortSoft,
                    value = F.n0(day.activeKcal), unit = "kcal",
                    sub = if (day.activeKcalEstimated) "active, estimée" else "active",
                    subColor = O.text3, modifier = Modifier.weight(1f))
            else {
                // The total-energy baseline becomes a range for the bar. When the baseline is
                // missing the tile keeps the "totale" sub-line instead of a bar.
                val eRange = scores?.baselines?.totalKcal?.let { rangeF(it) }
                // The sub-line is dropped exactly when the range bar is shown, so the tile keeps
                // the same height either way.
                StatTile("Énergie", Lucide.flame, O.effortSoft,
                    value = day?.totalKcal?.let { F.n0(it) } ?: "—",
                    unit = "kcal",
                    sub = if (eRange != null && day?.totalKcal != null) null else "totale",
                    subColor = O.text3, modifier = Modifier.weight(1f),
                    extra = { day?.totalKcal?.let {
                        // The bar is drawn only with both a range and a total value. The float
                        // total becomes the dot position.
                        if (eRange != null) RangeBar(eRange, it.toFloat(), barHeight = 4.dp, dot = 10.dp,
                            modifier = Modifier.padding(top = 7.dp)) } })
            }
            // ── FC jour ──
            val onDay = day?.hrDayAvg
            // Day heart-rate status against its baseline. It sets both the word and the colour of
            // the sub-line.
            val daySt = statusFor(onDay, scores?.baselines?.hrDay)
            // The sub-line reads "pas de mesure" without data. Otherwise it uses the status word,
            // falling back to "en journée" when statusWord returns null for a neutral status. The
            // colour stays muted for neutral or missing values.
            StatTile("FC jour", Lucide.heartPulse, O.effortSoft,
                value = day?.hrDayAvg?.let { F.n0(it) } ?: "—", unit = "bpm",
                sub = if (day?.hrDayAvg == null) "pas de mesure" else statusWord(daySt) ?: "en journée",
                subColor = if (daySt != Status.NEUTRAL && day?.hrDayAvg != null) statusSoft(daySt) else O.text3,
                modifier = Modifier.weight(1f))
        }
    }
    // Synthèse Orbe — placée juste sous les tuiles.
    item(key = "insight") { Box(Modifier.padding(top = 8.dp)) { insight(Modifier) } }
    // Zones FC : panneau lumineux.
    item(key = "zones") {
        // Heart-rate zones sit in a glow plate with a low-alpha glow. The content is drawn by
        // EffortDetailGlowContent in the plate's column scope.
        Box(Modifier.padding(top = 8.dp)) {
            GlowPlate(O.accent(Color(0xFFFF6B6B)), glowAlpha = 0.14f) { EffortDetailGlowContent(day, stateDelegate) }
        }
    }
    // Séances (chronologie horaire) + tendances
    item(key = "chronoH") { OrbeSectionTitle("Chronologie des séances aujourd’hui") }
    // Workouts become one list item each, keyed "w0", "w1" and so on. When there are none, a
    // single empty-state plate is emitted instead.
    val wks = day?.workouts ?: emptyList()
    if (wks.isEmpty()) item(key = "noW") { EmptyPlate(Lucide.timer, "Aucune séance enregistrée (Strong ou Health Connect)") }
    // Item keys follow list position, so a workout added earlier in the day shifts the keys of
    // those after it.
    wks.forEachIndexed { i, w ->
        item(key = "w$i") { Box(Modifier.padding(bottom = 8.dp)) {
            OrbeRow(w.typeLabel, icon = workoutIcon(w.category, w.typeLabel),
                accent = O.accent(Color(0xFFFFB066)), left = F.time(w.start),
                center = listOfNotNull(
                    F.hm(w.minutes),
                    w.avgHr?.let { "FC moy. ${F.n0(it)}" },
                    w.maxHr?.let { "max ${F.n0(it)}" }
                ).joinToString(" · "),
                right = w.kcal?.let { F.n0(it) }, rightSub = w.kcal?.let { "kcal" },
                accentSoft = O.effortSoft)
        } }
    }
    // Tendances — cartes empilées ; un tap ouvre le détail de la tendance
    item(key = "trendsH") { OrbeSectionTitle("Tendances") }
    // The trend rows write the tapped index into the screen's holder, which makes OrbeEffortDetail
    // lay the trend page over the list.
    orbeTrendList(trends, Atmosphere.BRAISE) { openTrendDelegate.value = it }
}

/**
 * Zone breakdown inside the glow plate: a header with the profile's max and resting heart rate,
 * one bar per zone from 5 down to 1, minutes below zone 1, light activity, and a line saying where
 * the zone thresholds come from.
 */
@Composable
private fun ColumnScope.EffortDetailGlowContent(metrics: DayMetrics?, state: State<HealthState>) {
    val dm = metrics
    // En-tête : zones cardiaques, avec FC max et FC de repos du profil.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The header reads state.value directly, so this content recomposes whenever the health
        // state changes.
        Icon(Lucide.heartPulse, null, Modifier.size(18.dp), O.accent(0xFFFF8A80))
        Spacer(Modifier.width(8.dp))
        Text("Zones cardiaques", Modifier.weight(1f), style = OType.section)
        Text(
            "FC max ${state.value.ref.hrMax.roundToInt()} · repos ${state.value.ref.restingHr.roundToInt()}",
            style = OType.small.copy(color = O.text3),
        )
    }

    // A null day and a day with zero heart-rate samples both show the same "no heart rate" message
    // instead of the bars.
    if ((dm?.hrSamples ?: 0) == 0) {
        Text(
            "Pas de fréquence cardiaque reçue ce jour-là.",
            Modifier.padding(top = 12.dp),
            style = OType.caption,
        )
    } else {
        // dm is non-null here: a null dm gives 0 samples above and takes the other branch.
        val mins = dm!!.zoneMinutes
        // Labels are indexed by zone number, so zone z reads labels[z]. Bars are scaled to the
        // busiest of zones 1–5, index 0 excluded. For example, minutes 0, 12, 30, 8, 0 for zones
        // 1–5 give maxMin 30, a full Z3 bar and a Z2 bar at 0.4.
        val zoneLabels = HrZones.labels(state.value.ref)
        // Les barres sont relatives à la zone la plus chargée (au moins 1 min).
        val maxMin = (1..5).maxOf { mins.getOrElse(it) { 0.0 } }.coerceAtLeast(1.0)
        // Colour for zone z is zoneColors[z - 1], so the list must hold five entries, coolest
        // first.
        val zoneColors = listOf(
            O.accent(0xFF5BA8FF), O.accent(0xFF5BD68A), O.accent(0xFFFFC94A),
            O.accent(0xFFFF8A3D), O.accent(0xFFFF6B6B),
        )
        // Zones are stacked from highest to lowest, 8 dp apart.
        Column(Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (z in 5 downTo 1) {               // la zone la plus haute en premier
                // Missing zone entries count as 0. The minutes are rounded before being divided by
                // the unrounded maxMin, so a bar can differ slightly from the exact ratio.
                val minutes = mins.getOrElse(z) { 0.0 }.roundToInt()
                // Any "≥" in a label is replaced with ">" before display.
                OrbeZoneBar(
                    "Z$z",
                    (minutes / maxMin).toFloat(),
                    zoneColors[z - 1],
                    F.hm(minutes),
                    zoneLabels.getOrNull(z)?.replace("≥", ">"),
                )
            }
        }
        // Temps passé sous la zone 1 (index 0), sans barre.
        OrbeHorizon(Modifier.padding(top = 12.dp))
        // Minutes under zone 1 are shown as a plain value with no bar, since they would dwarf the
        // zone bars.
        Row(
            Modifier.fillMaxWidth().padding(top = 9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("Sous les zones · vie quotidienne", Modifier.weight(1f), style = OType.small)
            Text(
                F.hm(mins.getOrElse(0) { 0.0 }.roundToInt()),
                style = OType.numberSmall.copy(color = O.w(0xFFD6D7E0), fontSize = 12.sp),
            )
        }
    }

    // The light-activity note appears only from one minute upward. The text states that these
    // minutes weigh half in the effort score.
    if ((dm?.lightMinutes ?: 0.0) >= 1.0) {
        Text(
            "Activité légère (marche, sous la zone 1) : " +
                "${dm!!.lightMinutes.roundToInt()} min, comptées pour moitié dans l'effort.",
            Modifier.padding(top = 8.dp),
            style = OType.small.copy(color = O.text3),
        )
    }

    // Indique l'origine des zones : seuils réglés dans le profil, ou calcul Karvonen.
    val tail = state.value.ref.zoneBpm?.let { z ->
        "Zones personnalisées : zone 1 dès ${z[0]} bpm, puis ${z[1]}, ${z[2]}, ${z[3]} et ${z[4]} bpm " +
            "(Réglages › Profil)."
    } ?: (
        "Zones calculées sur ta FC de réserve (Karvonen)" +
            (if (state.value.hrMaxDefault) ", FC max par défaut : âge non renseigné" else "") + "."
        )
    // When zoneBpm is set it is read at indices 0 to 4, so it must hold at least five thresholds.
    // Otherwise the Karvonen sentence is shown, with a note when the default max heart rate is in
    // use because no age is set.
    Text(tail, Modifier.padding(top = 6.dp), style = OType.small.copy(color = O.text3))
}

/** La liste des tendances ; chaque ligne ouvre un graphe plein-page. */
private fun LazyListScope.orbeTrendList(
    trends: List<Trend>, atm: Atmosphere, onOpen: (Int) -> Unit,
) { orbeTrends(trends, atmColors(atm), atmSoft(atm), onOpen)
    // Bottom spacer after the last trend card, so the final row is not flush with the screen edge.
    item(key = "trendsEnd") { Spacer(Modifier.height(20.dp)) }
}

/**
 * Page de détail — Récupération. Tap sur une ligne de tendance → graphique plein-page.
 */
@Composable
fun OrbeRecoveryDetail(
    container: AppContainer, date: LocalDate, nav: DetailNav,
    insight: @Composable (Modifier) -> Unit, trends: List<Trend>,
) {
    // Recovery detail screen. It mirrors the effort screen's structure with its own dial, vitals,
    // components and timeline, and opens RecoveryDialog or a trend page on demand.
    val healthHolder = container.health.state.collectAsStateWithLifecycle()
    val healthState by healthHolder
    val d = healthState.day(date)
    val s = healthState.score(date)
    // Baselines of the day's scores, shared by the vitals tiles for their ranges and statuses.
    val b = s?.baselines
    val openTrendState = remember { mutableStateOf<Int?>(null) }
    var openTrend by openTrendState
    val detailState = remember { mutableStateOf(false) }
    var detail by detailState

    // The dialog needs the day's metrics, the components and a concrete recovery value. When any
    // is missing the flag is cleared, so it cannot reopen by itself later.
    if (detail) {
        val comp = s?.recoveryComponents
        if (d != null && comp != null && s?.recovery != null) {
            // Yesterday's effort, read from the previous date's scores, feeds the "Effort d'hier"
            // note. The remembered dismiss lambda keeps the same instance across recompositions.
            RecoveryDialog(d, comp, s.recovery, s.sleep, s.baselines, healthState.score(date.minusDays(1))?.effort, remember { { detail = false } })
        } else detail = false
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Every item on this screen uses the dawn atmosphere. The trend page below is given the
        // same one.
        val atm = Atmosphere.AUBE
        OrbePage(
            atm = atm, sceneHeight = 420.dp, contentTop = 0.dp,
            header = {
                OrbeDetailHeader("Récupération", back = nav.back, date = orbeDayTitle(date)) {
                    // The header's trailing button opens the day timeline. Its lambda is
                    // remembered per nav and date.
                    GlassButton(Lucide.clock, "Chronologie du jour", remember(nav, date) { { nav.timeline(date) } })
                }
            },
        ) {
            // Emits all recovery items into the page's list scope, sharing the detail, state and
            // trend holders.
            orbeRecoveryItems(s, trends, d, detailState, b, nav, date, healthHolder, insight, openTrendState)
            // A second timeline button, as a text-style button, placed after the trend list at the
            // very end of the page.
            item(key = "timeline") {
                val clock = Lucide.clock
                val onTimeline = remember(nav, date) { { -> nav.timeline(date) } }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    GlassButton(clock, "Chronologie du jour", onTimeline, isText = true)
                }
            }
        }
        // Trend page laid over the recovery page. Its close lambda is remembered once and resets
        // the index.
        openTrend?.let { idx ->
            OrbeTrendPage(container, date, trends, idx, Atmosphere.AUBE, "Récupération · ${orbeDayTitle(date)}", remember { { openTrend = null } })
        }
    }
}

// Contenu de la page de récupération : cadran, ligne de calcul, tuiles,
// composantes σ/poids, insight, chronologie et tendances.

private fun LazyListScope.orbeRecoveryItems(
    s: DayScores?,
    trends: List<Trend>,
    d: DayMetrics?,
    detailDelegate: MutableState<Boolean>,
    baselines: Baselines?,
    nav: DetailNav,
    date: LocalDate,
    stateDelegate: State<HealthState>,
    insight: @Composable (Modifier) -> Unit,
    openTrendDelegate: MutableState<Int?>,
) {
        // Dial item. The subtitle explains why there is no number yet, or gives a phrase for the
        // value.
        item("orbe") {
            val rec = s?.recovery
            // Before a score exists the subtitle reads "Après ta nuit principale" when no sleep
            // was received, and "Étalonnage" otherwise. A value of 72 reads "Bien récupéré", with
            // " · provisoire" appended on provisional days.
            val sub = if (rec == null) {
                if (d?.sleep == null) "Après ta nuit principale" else "Étalonnage"
            } else {
                if (s?.provisional == true) "${recoveryPhrase(rec)} · provisoire" else
                    recoveryPhrase(rec)
            }
            val ringRecovery = O.recoveryRing
            // The dial is tappable only when both the components and the value exist, which are
            // exactly what RecoveryDialog needs.
            Box(
                Modifier.fillMaxWidth()
                    .then(if (s?.recoveryComponents != null && rec != null) Modifier
                        .clip(CircleShape)
                        .coachClickable { detailDelegate.value = true }
                        else Modifier),
                contentAlignment = Alignment.Center
            ) {
                // rising = false and trackAlpha 0.14 set this dial apart from the effort dial. The
                // decor lambda draws a rose-toned sunrise horizon behind the ring.
                ScoreDial(
                    value = rec, colors = ringRecovery,
                    rising = false, size = 214.dp, viewBox = 220f, r = 92f,
                    stroke = 16f, backdrop = O.surface(0x4D1A1634), backdropR = 82f,
                    kicker = "RÉCUPÉRÉE",
                    sub = sub, subColor = O.recoverySoft,
                    numberSize = 58.sp,
                    contentTop = 71.dp,
                    description = "Récupération ${rec?.let { "$it %" } ?: "en attente"}",
                    trackAlpha = 0.14f,
                    decor = { k ->
                        drawSunHorizon(
                            k, 110f, 196f,
                            O.accent(0xFFF2A3A0),
                            listOf(
                                themed(Color(0xFFFFE6D2), Color(0xFFFFC09A)),
                                O.accent(0xFFF2A3A0),
                            ),
                            O.sleepSoft, 0.45f,
                        )
                    }
                )
            }
        }
        // Pill telling when the score was computed. The dot is highlighted only once a recovery
        // value exists.
        item("calc") {
            // Ligne « calculée après ta nuit », avec l'heure de réveil
            // quand elle est connue.
            val wake = d?.sleep?.wake
            Box(
                Modifier.fillMaxWidth().padding(top = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    Modifier.height(30.dp)
                        .clip(RoundedCornerShape(50))
                        .background(O.w(0x14FFFFFF))
                        .border(1.dp, O.w(0x24FFFFFF), RoundedCornerShape(50))
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 7 dp status dot coloured as normal when the score exists and muted while
                    // it is pending.
                    Box(
                        Modifier.size(7.dp).clip(CircleShape)
                            .background(if (s?.recovery != null) O.normal else O.text3)
                    )
                    Spacer(Modifier.width(7.dp))
                    // The wake time is added only when both the score and the wake timestamp
                    // exist. Without a score the text points to the main night.
                    Text(
                        when {
                            s?.recovery != null && wake != null ->
                                "Calculée à ${F.time(wake)}, après ta nuit"
                            s?.recovery != null -> "Calculée après ta nuit"
                            else -> "Calculée après ta nuit principale"
                        },
                        maxLines = 1,
                        style = OType.caption.copy(color = O.w(0xFFE4E2EE))
                    )
                }
            }
        }
        // Vitals row: HRV when visible, then night heart rate, or resting heart rate as a
        // fallback.
        item("tiles") { RecoveryVitalsRow(d, baselines, nav, date, stateDelegate) }
        // Notice shown when HRV is hidden for this state. It explains that the score uses the
        // remaining signals.
        if (!Measures.visible(stateDelegate.value, Measure.HRV)) item("sans-vfc") {
            GlowPlate(
                glow       = O.recovery.first(),
                radius     = 14.dp,
                padding    = PaddingValues(10.dp),
                color      = Color.Transparent,
            ) {
                Text(
                    "Récupération sans variabilité cardiaque : Oura ne la " +
                        "mesure pas. Le score est calculé sur les signaux disponibles.",
                    style = OType.caption.copy(
                        color      = O.text2,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }
        // Warning plate emitted only on days whose status is SICK. It uses the accessible warning
        // colour with a pulsing dot.
        if (s?.status == StatusKind.SICK) item("sick") {
            GlowPlate(
                glow       = O.accessibleWarn,
                radius     = 16.dp,
                padding    = PaddingValues(12.dp),
                color      = Color.Transparent,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A pulsing dot drawn in the same warning colour as the plate's glow.
                    PulseDot(color = O.accessibleWarn, core = 8.dp)
                    Spacer(Modifier.width(6.dp))
                    // weight(1f) lets the headline wrap inside the row instead of pushing the dot
                    // away.
                    Text(
                        "États de crise — paramètres sous télémétrie avancée",
                        modifier = Modifier.weight(1f),
                        style = OType.caption.copy(
                            color      = O.text1,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                Text(
                    "RÉCUPÉRATION dégradée. La charge n'est PAS rouverte tant " +
                        "que le système ne signe pas le retour à la normale. " +
                        "Bascule CHARGE → exécuter la session d'immunité.",
                    modifier = Modifier.padding(start = 14.dp, top = 6.dp),
                    style = OType.caption.copy(
                        color = O.text1.copy(alpha = 0.82f),
                        lineHeight = 18.sp
                    )
                )
            }
        }
        // Phrase d'insight fournie par l'appelant.
        item("insight") { Box(Modifier.padding(top = 8.dp)) { insight(Modifier) } }
        // Composantes de la récupération.
        s?.recoveryComponents?.let { comp ->
            item("compo") {
                // The whole components plate is tappable and navigates to the "recovery_parts"
                // metric for this date.
                Box(
                    Modifier.padding(top = 8.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .coachClickable { nav.metric("recovery_parts", date) }
                ) {
                    GlowPlate(
                        glow       = O.recovery.first(),
                        glowAlpha  = 0.12f,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Lucide.listChecks, null, Modifier.size(18.dp), tint = O.recoverySoft)
                            Spacer(Modifier.width(8.dp))
                            Text("Ce qui compose ton score", style = OType.section)
                        }
                        Column(Modifier.padding(top = 8.dp)) {
                            // Row order matches RecoveryComponents.weights indices 0–6: HRV, heart
                            // rate, sleep, respiration, temperature, previous effort and debt.
                            // RecoveryDialog builds its signed list in the same order.
                            SigmaRow(
                                "VFC vs ta base", weightLabel(comp, 0), comp.zHrv,
                                O.recovery,
                            )
                            // The heart-rate deviation is negated, so a lower-than-usual heart
                            // rate shows as a positive bar. The label names nocturnal or resting
                            // heart rate according to hrNocturnal.
                            SigmaRow(
                                (if (comp.hrNocturnal) "FC nocturne" else "FC au repos") +
                                    ", invers\u00e9e", weightLabel(comp, 1),
                                comp.zRhr?.let { -it }, O.recovery,
                            )
                            SigmaRow(
                                "Sommeil", weightLabel(comp, 2), comp.zSleep,
                                O.sleep, O.sleepSoft,
                            )
                            // Minus the absolute deviation, so any respiration change in either
                            // direction counts against recovery. A null value shows "en attente"
                            // rather than a dash.
                            SigmaRow(
                                "Respiration, écart", weightLabel(comp, 3),
                                comp.zResp?.let { -abs(it) },
                                O.recovery, pending = comp.zResp == null,
                            )
                            // The temperature row is emitted only when the state has skin
                            // temperature. It uses the same minus-absolute rule as respiration.
                            if (stateDelegate.value.hasSkinTemp) SigmaRow(
                                "Température, écart", weightLabel(comp, 4),
                                comp.zTemp?.let { -abs(it) },
                                O.recovery,
                            )
                            // The previous-day effort z is shown as given, unlike the heart-rate
                            // row, which is negated here.
                            SigmaRow(
                                "Effort de la veille, invers\u00e9", weightLabel(comp, 5),
                                comp.zPrevEffort,
                                O.recovery,
                            )
                            SigmaRow(
                                "Dette de sommeil", weightLabel(comp, 6), comp.zDebt,
                                O.sleep, O.sleepSoft,
                            )
                        }
                        // The caption's σ, accents and minus sign are written as Unicode escapes.
                        // It states the rules: absent signals give their weight to the others, and
                        // 2 h of debt equals −1 σ.
                        Text(
                            "\u03c3 : \u00e9cart-type de ta base sur 60 jours. Somme " +
                                "pond\u00e9r\u00e9e puis courbe vers 0\u2013100. Une " +
                                "donn\u00e9e absente (respiration pas encore arriv\u00e9e, " +
                                "temp\u00e9rature) ne compte pas : son poids est r\u00e9parti " +
                                "sur les autres. FC nocturne = ta FC moyenne pendant le " +
                                "sommeil (moments \u00e9veill\u00e9s exclus). Dette : 2 h de " +
                                "dette = \u22121 \u03c3.",
                            modifier = Modifier.padding(top = 8.dp),
                            style = OType.small.copy(
                                color = O.text3,
                                lineHeight = 17.sp,
                            ),
                        )
                    }
                }
            }
        }
        // Full-width ghost button opening the insights screen through nav.insights.
        item("insights") {
            OrbeGhostButton(
                "Voir les enseignements",
                nav.insights,
                Modifier.fillMaxWidth().padding(top = 12.dp),
                icon = Lucide.lightbulb,
                height = 50.dp
            )
        }
        // Section title whose "Tout voir" action opens the full timeline for this date.
        item("chronoH") {
            Box(Modifier.padding(top = 14.dp, bottom = 6.dp)) {
                OrbeSectionTitle("Chronologie", action = "Tout voir", onAction = { nav.timeline(date) })
            }
        }
        // The merged night, nap and workout rows are one list item, not one item per event.
        item("chrono") { OrbeTimelineRows(d) }
        item("trendsH") { OrbeSectionTitle("Tendances") }
        // The trend rows write the tapped index into the screen's holder.
        orbeTrendList(trends, Atmosphere.AUBE, { openTrend -> openTrendDelegate.value = openTrend })

}

/**
 * Row of vitals in the recovery detail: HRV (when visible), then night heart rate,
 * or resting heart rate when no night value exists.
 */
@Composable
private fun RecoveryVitalsRow(
    d: DayMetrics?,
    b: Baselines?,
    nav: DetailNav,
    date: LocalDate,
    stateDelegate: State<HealthState>,
) {
    // The tiles share the width through weight(1f), so a hidden HRV tile lets the heart-rate tile
    // take the full row.
    Row(
        Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The HRV baseline is kept on a log scale, as RecoveryDialog takes exp of its mean. That
        // is why the log-aware status and range helpers are used here.
        if (Measures.visible(stateDelegate.value, Measure.HRV)) {
            RangeTile(
                "VFC au repos",
                Lucide.Activity,
                d?.hrv?.let { F.n0(it) },
                "ms",
                statusForLog(d?.hrv, b?.lnHrv),
                b?.lnHrv?.let { expRangeF(it) },
                d?.hrv?.toFloat(),
                { F.n0(it) },
                Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("hrv", date) },
            )
        }
        // The resting-heart-rate tile is used only when there is no night value but a resting one
        // exists. In every other case, including no data at all, the night tile is shown, with a
        // dash and "Pas de mesure".
        if (d?.nightHr == null && d?.restingHr != null) {
            // Lower is better for heart rate, so statusFor receives Better.LOWER. The value keeps
            // one decimal while the range labels are rounded to whole numbers.
            RangeTile(
                "FC au repos",
                Lucide.HeartPulse,
                F.n1(d.restingHr),
                "bpm",
                statusFor(d.restingHr, b?.restingHr, better = Better.LOWER),
                b?.restingHr?.let { rangeF(it) },
                d.restingHr.toFloat(),
                { F.n0(it) },
                Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("rhr", date) },
            )
        } else {
            // Night heart-rate tile, opening the "night_hr" metric. Null values give a dash, no
            // dot on the bar and the fallback text below the value.
            RangeTile(
                "FC nocturne",
                Lucide.HeartPulse,
                d?.nightHr?.let { F.n1(it) },
                "bpm",
                statusFor(d?.nightHr, b?.nightHr, better = Better.LOWER),
                b?.nightHr?.let { rangeF(it) },
                d?.nightHr?.toFloat(),
                { F.n0(it) },
                Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("night_hr", date) },
            )
        }
    }
}

/**
 * Returns null for a missing or zero weight, which hides the label. kotlin.math.round rounds
 * halves to even, so a weight of 0.125 gives 12.5 and is shown as "12 %".
 */
private fun weightLabel(c: RecoveryComponents, i: Int): String? =
    c.weights.getOrNull(i)?.takeIf { it > 0.0 }?.let { "${round(100.0 * it).toInt()} %" }

/**
 * Three bands: 67 and up is good, 34 to 66 is medium, below 34 is low. For example, 66 reads
 * "Récupération moyenne".
 */
private fun recoveryPhrase(r: Int): String = when {
    r >= 67 -> "Bien récupéré"
    r >= 34 -> "Récupération moyenne"
    else -> "Peu récupéré"
}

/** Barre σ centrée pour une ligne de Détail. */
@Composable
private fun SigmaRow(label: String, weight: String?, z: Double?,
                     grad: List<Color>, posColor: Color = O.recoverySoft,
                     pending: Boolean = false) = Row(
    Modifier.fillMaxWidth().height(27.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // Étiquette + poids discret (gagne la place)
    Text(buildAnnotatedString {
        // The weight is appended in a muted span after the label. With maxLines 1 and an ellipsis,
        // a long label is cut before the bar.
        append(label)
        weight?.let { withStyle(SpanStyle(color = O.text3)) { append(" $it") } }
    }, style = OType.caption.copy(color = O.text),
        modifier = Modifier.weight(1f), maxLines = 1,
        overflow = TextOverflow.Ellipsis, softWrap = false)
    // Barre σ centrée (porte l'information, ±2σ plafonné)
    Canvas(Modifier.width(92.dp).height(14.dp)) {
        // Bar geometry: an 8 dp track centred vertically, with mid marking zero at the horizontal
        // centre.
        val h = 8.dp.toPx(); val cy = (size.height - h) / 2f; val mid = size.width / 2f
        drawRoundRect(O.w(0x12FFFFFFL), topLeft = Offset(0f, cy),
            size = Size(size.width, h), cornerRadius = CornerRadius(h / 2f))
        if (z != null) {
            // z is halved and clamped, so ±2 σ fills one half of the bar. For example, z = 1 gives
            // half of the half-width, and z = 3 is capped at the full half.
            val len  = ((z / 2.0).coerceIn(-1.0, 1.0) * mid).toFloat()
            // Positive values grow right from the centre with the row's gradient. Negative values
            // grow left in the warning colour, and z = 0 draws nothing.
            if (len > 0f) {
                drawRoundRect(Brush.horizontalGradient(grad, startX = mid, endX = mid + len),
                    topLeft = Offset(mid, cy), size = Size(len, h),
                    cornerRadius = CornerRadius(h / 2f))
            } else if (len < 0f) {
                // The rectangle starts at mid + len with width −len, so a negative bar ends
                // exactly at the centre line.
                drawRoundRect(O.warn, topLeft = Offset(mid + len, cy), size = Size(-len, h),
                    cornerRadius = CornerRadius(h / 2f))
            }
        }
        // The centre tick is drawn last, so it stays visible over either bar.
        drawLine(O.w(0x4DFFFFFFL), Offset(mid, 0f), Offset(mid, size.height), 1f)
    }
    // Valeur signée
    val txt = when { pending -> "en attente"; z == null -> "—"
                     else -> (if (z >= 0) "+" else "−") + F.n1(kotlin.math.abs(z)) + " σ" }
    // Text colour: muted for null, the row's positive colour at zero or above, and a fixed warm
    // accent below zero. A pending row has a null z, so it also shows in the muted colour.
    Text(txt, style = OType.numberSmall.copy(
        color = when { z == null -> O.text3; z >= 0 -> posColor; else -> O.accent(0xFFFFC266L) },
        fontSize = 13.sp, textAlign = TextAlign.End),
        modifier = Modifier.widthIn(min = 50.dp), maxLines = 1, softWrap = false)
}

/**
 * Merges the day's main night, naps and workouts into one chronological list of rows, or shows an
 * empty plate when there are none.
 */
@Composable
private fun OrbeTimelineRows(d: DayMetrics?) {
    // Merge night + naps + workouts, ordered chronologically.
    data class Ev(
        val at: Long,
        val title: String,
        val meta: String,
        val sub: String,
        val icon: ImageVector,
        val tint: Color,
    )
    // The night is placed at its wake time, not its onset, so it sorts as the morning event of the
    // day.
    val items = buildList {
        d?.sleep?.let { s ->
            add(Ev(s.wake, "Nuit", F.time(s.onset), "${F.time(s.onset)} → ${F.time(s.wake)} · ${F.hm(s.asleepMin)}", Lucide.moon, O.sleepSoft))
        }
        /**
         * Each nap is placed at its start time.
         */
        d?.naps?.forEach { n ->
            add(Ev(n.start, "Sieste", F.time(n.start), "${F.time(n.start)} → ${F.time(n.end)} · ${F.hm(n.minutes)}", Lucide.bed, O.sleepSoft))
        }
        /**
         * Workout meta joins duration, energy and average heart rate, skipping the missing ones.
         * For example, 45 min and 320 kcal with no heart rate gives "duration · 320 kcal".
         */
        d?.workouts?.forEach { w ->
            val meta = buildString {
                append(F.hm(w.minutes))
                w.kcal?.let { append(" · ${F.n0(it)} kcal") }
                w.avgHr?.let { append(" · ${F.n0(it)} bpm") }
            }
            add(Ev(w.start, w.typeLabel, F.time(w.start), meta, workoutIcon(w.category, w.typeLabel), O.accent(0xFFFFB066)))
        }
    }.sortedBy { it.at }

    // A plain Column, not a lazy list. Every event is composed inside the single "chrono" item.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (items.isEmpty()) {
            EmptyPlate(Lucide.clock, "Aucun événement ce jour-là.")
        }
        items.forEach { e ->
            OrbeRow(title = e.title, icon = e.icon, tint = e.tint, meta = e.meta, sub = e.sub)
        }
    }
}

/**
 * Sleep detail screen. Depending on showPlan, it shows either the night summary page or the
 * full-page tonight plan. Both share the need, quality and trend holders and the alarm header
 * button.
 */
@Composable
fun OrbeSleepDetail(
    container: AppContainer,
    date: LocalDate,
    nav: DetailNav,
    insight: @Composable (Modifier) -> Unit,
    alarmLabel: String?,
    trends: List<Trend>,
) {
    val holder = container.health.state.collectAsStateWithLifecycle()
    // The value is read directly, so this whole screen recomposes on each health state change.
    val state = holder.value
    val day = state.day(date)
    val scores = state.score(date)
    // Réveil automatique, observé au niveau de l'écran.
    val alarmFlow = remember(container.space) { container.space.alarms.observe() }
    // The alarm flow is remembered per container.space, so recomposition does not resubscribe. The
    // value starts as null until the first configuration arrives.
    val alarmHolder = alarmFlow.collectAsStateWithLifecycle(initialValue = null)
    val sl = day?.sleep
    // Compared with LogicalDay.today(), not the calendar date, so the plan shortcuts apply to the
    // logical current day.
    val today = date == LogicalDay.today()
    // Le soir (à partir de 19 h) et la nuit (avant 4 h), le plan du jour s'ouvre d'office.
    val autoPlan = today && LocalTime.now().hour.let { it >= 19 || it < 4 }
    // Saved across configuration changes and keyed by date, so moving to another date recomputes
    // the initial value. The hour check opens it from 19:00 to 03:59: 22:30 and 03:00 open it,
    // 04:00 does not.
    val showPlan = rememberSaveable(date) { mutableStateOf(autoPlan) }
    // Opens the tonight need breakdown dialog.
    val explain = androidx.compose.runtime.remember { mutableStateOf(false) }
    // Opens the sleep quality breakdown dialog.
    val quality = androidx.compose.runtime.remember { mutableStateOf(false) }
    // Analyse jour-à-jour ouverte (null = aucune).
    val openTrend = androidx.compose.runtime.remember { mutableStateOf<Int?>(null) }
    // The swipe only toggles views on today's page with scores. A negative swipe value shows the
    // plan, and any other value returns to last night.
    val nightChange = Modifier.daySwipe { d -> if (today && scores != null) showPlan.value = d < 0 }
    // Action d'entête propre à Sommeil.
    val alarmAction: @Composable () -> Unit = { alarmSettingsButton(nav) }
    // Besoin du soir — une popup qui donne la ventilation (base, effort, dette remboursée, siestes).
    if (explain.value && scores != null) {
        // The rows present the base need plus effort and debt adjustments minus naps, ending with
        // the total. The bank and base explanations are joined into one caption.
        val n = scores.sleepNeed
        NeedDialog(
            "Ton besoin de ce soir",
            "Sommeil nécessaire ce soir",
            null,
            listOf(
                NeedLine(' ', "Besoin de base", baseNote(n), F.hm(n.baseMin)),
                NeedLine('+', "Effort du jour", "(effort ${scores.effort ?: 0})", F.hm(n.effortAdjMin)),
                NeedLine('+', "Remboursement de dette", debtNote(n), F.hm(n.debtAdjMin)),
                NeedLine('−', "Siestes", null, F.hm(n.napAdjMin)),
                NeedLine('=', "Total", null, F.hm(n.totalMin)),
            ),
            bankText(scores.sleepBankMin) + baseExplain(n),
            null,
        ) { explain.value = false }
    }
    // Qualité — détail des composantes du sommeil ; fermée d'office s'il manque des données.
    if (quality.value) {
        // The quality dialog needs components, the night summary and a sleep score. When any is
        // missing the flag is cleared, so it does not reopen by itself.
        val c = scores?.sleepComponents
        val sc = state.day(date)?.sleep
        if (scores != null && c != null && sc != null && scores.sleep != null) {
            // The REM-and-deep baseline mean is passed as the norm only once that baseline is
            // ready.
            QualityDialog(
                components = c,
                summary = sc,
                score = scores.sleep,
                dipPct = scores.hrDipPct,
                norm = scores.baselines.remDeepMinutes?.takeIf { it.ready }?.mean,
                onDismiss = { quality.value = false },
            )
        } else quality.value = false
    }
    // Plan du soir en pleine page, sinon la page Sommeil et sa liste.
    Box(Modifier.fillMaxSize()) {
        // The plan also requires scores, so a day without scores always falls back to the night
        // page even if showPlan is true.
        if (showPlan.value && scores != null) {
            OrbeTonightPage(container, state, date, scores, alarmLabel, alarmHolder.value, nav, nightChange, alarmAction, trends, onTrend = { openTrend.value = it }, onLastNight = { showPlan.value = false })
        } else {
            // The swipe modifier sits on the page itself, so a swipe anywhere on the night page
            // can open the plan.
            OrbePage(
                atmosphere = Atmosphere.NUIT,
                modifier = nightChange,
                accent = 440.dp,
                bottomPadding = 0.dp,
                header = { OrbeDetailHeader("Sommeil", onBack = nav.back, heading = nightTitle(sl, date), action = alarmAction) },
            ) {
                // The page's own LazyListScope is passed as the last argument, and buildOrbePage
                // emits every item through it.
                buildOrbePage(sl, today, scores, trends, quality, container, date, nav, holder, insight, showPlan, alarmLabel, explain, openTrend, this)
            }
        }
        // The trend page is drawn above whichever page is showing, plan or night.
        openTrend.value?.let {
            // Tendance ouverte par-dessus la page, titrée avec la date.
            OrbeTrendPage(container, date, trends, it, Atmosphere.NUIT, "Sommeil · " + orbeDayTitle(date)) { openTrend.value = null }
        }
    }
}

// State accessors for the sleep detail screen and its alarm settings button.
private fun healthStateValue(delegate: State<HealthState>): HealthState = delegate.value
/**
 * Read and write wrappers around the State holders of the sleep screen.
 */
private fun alarmConfigValue(delegate: State<AlarmConfig>): AlarmConfig = delegate.value

private fun showPlanValue(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun setShowPlanValue(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun explainValue(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun setExplainValue(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun qualityValue(delegate: MutableState<Boolean>): Boolean = delegate.value
private fun setQualityValue(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
private fun openTrendValue(delegate: MutableState<Int?>): Int? = delegate.value
private fun setOpenTrendValue(delegate: MutableState<Int?>, value: Int?) {
    delegate.value = value
}
/**
 * Header action of the sleep pages. It opens alarm settings through nav.alarm.
 */
@Composable
private fun alarmSettingsButton(nav: DetailNav) {
    GlassButton(Lucide.alarmClock, "Paramètres de l'alarme", nav.alarm)
}

// Lignes de la page de détail du sommeil.
private fun buildOrbePage(
    sleep: SleepSummary?,
    isToday: Boolean,
    scores: DayScores?,
    trends: List<Trend>,
    qualityState: MutableState<Boolean>,
    container: AppContainer,
    date: LocalDate,
    nav: DetailNav,
    state: State<HealthState>,
    insight: @Composable (Modifier) -> Unit,
    showPlanState: MutableState<Boolean>,
    alarmLabel: String?,
    explainState: MutableState<Boolean>,
    openTrendState: MutableState<Int?>,
    orbePage: LazyListScope,
) {
    // Anneau du score de sommeil : "Au lit" à gauche, "Durée" à droite.
    orbePage.item("orbe") {
        // Subtitle choice: "Aucune nuit" with no sleep, "Étalonnage" with sleep but no score,
        // otherwise a phrase from the score, with " · provisoire" on provisional days.
        val scoreTone = scores?.sleep
        val sub = when {
            scoreTone == null -> if (sleep == null) "Aucune nuit" else "Étalonnage"
            scores?.provisional == true -> sleepPhrase(scoreTone) + " · provisoire"
            else -> sleepPhrase(scoreTone)
        }
        // A fixed 190 dp box holds the dial in the centre and the two side stats at the top
        // corners, pushed down 60 dp. It becomes tappable only when sleep components exist.
        Box(
            Modifier.fillMaxWidth().height(190.dp)
                .let { if (scores?.sleepComponents != null) it.clip(
                    RoundedCornerShape(24.dp)).coachClickable { qualityState.value = true } else it }) {
            // Smaller dial than the other screens (190 view box, radius 80, stroke 15, no rising).
            // The trailing lambda draws the moon horizon decor.
            ScoreDial(scoreTone, listOf(O.sleepRing.first(), themed(Color(0xFFE0D6FF), Color(0xFF9A86F2))), false,
                190.dp, 190f, 80f, 15f, O.surface(0x590A0C28), 70f, "QUALITÉ", sub, O.text(0xFFD2C6FF),
                52.sp, 60.dp, "Score de sommeil ${scoreTone ?: "en attente"}",
                Modifier.align(Alignment.Center),
                kickerSize = 10.5.sp) { k -> drawMoonHorizon(k) }
            // Durée : statut par rapport à la normale personnelle.
            val durStatus = statusFor(sleep?.asleepMin?.toDouble(), scores?.baselines?.sleepMinutes, better = Better.HIGHER)
            // "Au lit" shows time in bed, with onset to wake below. Everything falls back to a
            // dash without a night.
            SideStat(Lucide.bedDouble, "Au lit", sleep?.inBedMin?.let { F.hm(it) } ?: "—",
                sleep?.let { "${F.time(it.onset)} → ${F.time(it.wake)}" }, nightText2, Alignment.Start, Modifier.align(Alignment.TopStart).offset(y = 60.dp),)
            // Maps the duration status to a short phrase. Neutral shows no sub-line and uses the
            // plain night colour, and unlisted statuses use their own label.
            SideStat(Lucide.moon, "Durée", sleep?.asleepMin?.let { F.hm(it) } ?: "—",
                sleep?.let { when (durStatus) { Status.NORMAL -> "Dans ta normale"
                    Status.NEUTRAL -> null
                    Status.ABOVE, Status.GOOD_HIGH -> "Au-dessus"; Status.LOW -> "Sous ta normale"
                    else -> durStatus.label } },
                if (durStatus == Status.NEUTRAL) nightText2 else orbeStatusColor(durStatus), Alignment.End, Modifier.align(Alignment.TopEnd).offset(y = 60.dp),
                extra = scores?.sleepNeed?.let { "Besoin habituel" to F.hm(it.baseMin) },)
        }
    }

    // Indicateurs clés de la nuit : endormissement, efficacité, FC min.
    if (sleep != null) {
        // Night indicators: latency, efficiency as a whole percent (0.912 gives "91 %"), and the
        // lowest heart rate only when recorded.
        orbePage.item("pills") {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top) {
                NightPill("Endormi en", "${sleep.latencyMin} min")
                NightPill("Efficacité", "${(sleep.efficiency * 100).roundToInt()} %")
                val recLo = sleep.hrLowest
                if (recLo != null) NightPill("FC min", F.n0(recLo))
            }
            // Shown only when the night was assembled from more than one piece.
            if (sleep.pieces > 1) Text("Nuit reçue en ${sleep.pieces} morceaux, fusionnée",
                style = OType.micro.copy(color = nightText2, textAlign = TextAlign.Center), modifier = Modifier.fillMaxWidth().padding(top = 6.dp),)
            // The manual-entry warning and the phone-fill banner, each shown only when its window
            // exists.
            PhoneFillNote(sleep, Modifier.padding(top = 10.dp))
        }
    }
    // Attente des données de la montre, seulement pour la nuit du jour.
    if (sleep != null && isToday) {
        // Line about waiting for watch data, emitted only for today's night.
        orbePage.item("watchwait") {
            WatchWaitingLine(container, date, Modifier.padding(top = 8.dp))
        }
    }

    orbePage.item("phases") {
        // The plate opens the deep-sleep metric only when the night has stages. Without them it is
        // not clickable.
        Box(Modifier.padding(top = 14.dp).clip(RoundedCornerShape(24.dp)).let { if (sleep?.hasStages == true) it.coachClickable { nav.metric("sleep_deep", date) } else it }) {
            if (sleep == null) {
                // Aucune session de sommeil reçue pour ce jour.
                EmptyPlate(Lucide.moon,
                    "Pas de nuit : aucune session de sommeil reçue pour ce jour.", nightPlate)
            } else {
                GlowPlate(O.sleep.first(), color = nightPlate, glowAlpha = 0.16f) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("Phases de la nuit", Modifier.weight(1f), style = OType.section)
                        Text("${F.time(sleep.start)} → ${F.time(sleep.end)}",
                            style = OType.small.copy(color = nightText2))
                    }
                    // Stage indices into stageColors and stageLabels: REM is 1, deep 3, light 2
                    // and awake 0. These are the same levels the hypnogram uses for its rows.
                    if (sleep.hasStages) {
                        // Hypnogramme, puis les temps par phase sur 4 colonnes.
                        OrbeHypnogram(sleep, Modifier.padding(top = 10.dp))
                        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top) {
                            listOf(1 to sleep.remMin, 3 to sleep.deepMin, 2 to sleep.lightMin, 0 to sleep.awakeMin).forEach { (s, m) ->
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(Modifier.size(8.dp).clip(CircleShape).background(stageColors[s]))
                                        Spacer(Modifier.width(5.dp))
                                        Text(stageLabels[s], maxLines = 1, style = OType.micro.copy(color = nightText2))
                                    }
                                    // A stage with no minutes recorded shows 0 rather than a dash.
                                    Text(F.hm(m ?: 0), style = OType.numberSmall.copy(fontSize = 14.sp),
                                        modifier = Modifier.padding(top = 2.dp))
                                }
                            }
                        }
                    } else {
                        Text("Cette nuit n'a pas de phases détaillées (seulement endormi / éveillé).",
                            style = OType.caption.copy(color = nightText2), modifier = Modifier.padding(top = 10.dp))
                    }
                }
            }
        }
    }

    // Regularity and sleep bank tiles, each opening its metric.
    orbePage.item("tiles") { sleepRegularityRow(date, nav, scores, state) }

    // Ce qui fait la note
    orbePage.item("insight") {
        Box(Modifier.padding(top = 10.dp)) { insight(Modifier) }
    }
    // Accès au plan de ce soir, seulement sur la nuit du jour.
    if (isToday && scores != null) {
        // The "plan for tonight" button appears only on today's page with scores. It sets
        // showPlan, which swaps the whole screen to the plan.
        orbePage.item("toPlan") {
            NightButton("Voir le plan de ce soir", Lucide.moon, Modifier.padding(top = 14.dp),
                Lucide.chevronRight) { showPlanState.value = true }
        }
    }
    // Carte de ce soir, avec l'heure du réveil.
    if (scores != null) {
        // The "Ce soir" card needs scores, since TonightCard shows nothing without them.
        orbePage.item("tonightCard") {
            sleepTonightItem(date = date, alarmLabel = alarmLabel, nav = nav, stateDelegate = state, explainDelegate = explainState)
        }
    }
    // Tendances
    orbePage.item("trendsH") { OrbeSectionTitle("Tendances") }
    // The trend rows write the tapped index into the screen's holder.
    orbePage.orbeTrendList(trends, Atmosphere.NUIT) { i -> openTrendState.value = i }
}

/**
 * Lays out the regularity tile and the bank tile side by side with equal weight. The bank value is
 * read from the day's scores.
 */
@Composable
// Rendered as one item inside the parent LazyColumn.
private fun LazyItemScope.sleepRegularityRow(date: LocalDate, nav: DetailNav, s: DayScores?, stateDelegate: State<HealthState>) {
    val bank = s?.sleepBankMin
    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Reads the holder's current value here, so only this item recomposes on change.
        val state = stateDelegate.value
        RegularityTile(state, date, Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("sleep_reg", date) })
        BankTile(bank, Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).coachClickable { nav.metric("sleep_bank", date) })
    }
}

/**
 * Wraps TonightCard in a padded box. Its info action sets the explain flag, which opens the need
 * dialog on the sleep screen.
 */
@Composable
// Rendered as one item inside the parent LazyColumn.
private fun LazyItemScope.sleepTonightItem(date: LocalDate, alarmLabel: String?, nav: DetailNav, stateDelegate: State<HealthState>, explainDelegate: MutableState<Boolean>) {
    Box(Modifier.padding(top = 12.dp), contentAlignment = Alignment.TopStart) {
        val state = stateDelegate.value
        TonightCard(state, date, alarmLabel, nav.alarm) { explainDelegate.value = true }
    }
}

/**
 * Four bands: 85 and up excellent, 70–84 good, 50–69 average, below 50 difficult.
 */
private fun sleepPhrase(v: Int): String = when {
    v >= 85 -> "Excellente nuit"; v >= 70 -> "Bonne nuit"; v >= 50 -> "Nuit moyenne"; else -> "Nuit difficile" }

/**
 * The date is the morning of the night. The same month gives a short form such as "Nuit du 8 au 9
 * juillet", and a month change spells both dates, as in "Nuit du 31 juillet au 1 août".
 */
private fun nightTitle(sl: SleepSummary?, date: LocalDate): String =
    if (date.minusDays(1).month == date.month)
        "Nuit du ${date.minusDays(1).dayOfMonth} au ${dayMonth.format(date)}"
    else "Nuit du ${dayMonth.format(date.minusDays(1))} au ${dayMonth.format(date)}"

// Small stat column: icon and label, value, optional sub-line and optional extra label/value pair.
@Composable
private fun SideStat(
    icon: ImageVector, label: String, value: String, sub: String?,
    subColor: Color, align: androidx.compose.ui.Alignment.Horizontal,
    modifier: Modifier, extra: Pair<String, String>? = null
) {
    // Fixed 88 dp width, so the two side stats fit beside the 190 dp dial in the corners.
    Column(
        modifier = modifier.width(88.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = align
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(13.dp), tint = O.w(0xBFE2DEFF))
            Spacer(Modifier.width(5.dp))
            Text(label, style = OType.small.copy(color = O.w(0xBFE2DEFF)))
        }
        Text(value, style = OType.number.copy(fontSize = 21.sp), modifier = Modifier.padding(top = 2.dp), maxLines = 1)
        // The sub-line is bold only when given a colour other than the plain night text, which
        // lets the duration status stand out.
        if (sub != null) Text(sub, maxLines = 1, style = OType.micro.copy(color = subColor,
            fontWeight = if (subColor == nightText2) FontWeight.Normal else FontWeight.SemiBold))
        // Optional second label and value pair, used for the habitual sleep need under the
        // duration.
        if (extra != null) {
            Text(extra.first, style = OType.micro.copy(color = O.w(0xBFE2DEFF)),
                modifier = Modifier.padding(top = 8.dp), maxLines = 1)
            Text(extra.second, style = OType.number.copy(fontSize = 15.sp), maxLines = 1)
        }
    }
}

/** Petite pill : libellé suivi de la valeur en gras. */
@Composable
private fun NightPill(label: String, value: String) {
    // Pill used for the night indicators. The value is drawn in the SemiBold display font after
    // the label.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .height(30.dp)
            .clip(shape)
            .background(O.w(0x12FFFFFF))
            .border(1.dp, O.w(0x17FFFFFF), shape)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            buildAnnotatedString {
                append("$label ")
                withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = sora)) { append(value) }
            },
            maxLines = 1,
            style = OType.small.copy(color = O.w(0xFFC9CAE0))
        )
    }
}

/** Bouton pleine largeur thème nuit — halo violet + gradient. */
@Composable
private fun NightButton(
    text: String, icon: ImageVector?, modifier: Modifier = Modifier,
    trailing: ImageVector? = null, height: Dp = 54.dp, onClick: () -> Unit
) {
    // The halo is drawn in drawBehind placed before clip in the chain, so the clip does not cut
    // it. It is shifted down 20 % of the height to glow under the button.
    Row(
        modifier.fillMaxWidth().height(height).drawBehind {
            drawRoundRect(
                brush = Brush.radialGradient(
                    listOf(O.accent(0x598A98FF), Color.Transparent),
                    center = Offset(size.width / 2f, size.height * 0.8f),
                    radius = size.width * 0.55f
                ),
                topLeft = Offset(0f, size.height * 0.2f), size = size,
                cornerRadius = CornerRadius(size.height, size.height)
            )
        }
            .clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(nightGrad))
            .coachClickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        // Optional leading and trailing icons, tinted with the same ink as the text.
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = nightInk); Spacer(Modifier.width(10.dp))
        }
        Text(text, style = OType.bodyStrong.copy(color = nightInk, fontSize = 16.sp, fontWeight = FontWeight.Bold))
        if (trailing != null) {
            Spacer(Modifier.width(10.dp))
            Icon(trailing, null, Modifier.size(16.dp), tint = nightInk)
        }
    }
}

/** Carte « Ce soir » — heure de coucher déduite du réveil et du besoin de sommeil. */
@Composable
private fun TonightCard(
    state: HealthState, date: LocalDate, alarmLabel: String?,
    onAlarm: () -> Unit, onExplain: () -> Unit
) {
    // No scores for the date means no card at all.
    val s = state.score(date) ?: return
    // Up to seven recent nights feed both the usual wake time and the wind-down length.
    val recent = state.history(date, 7).mapNotNull { it.sleep }
    // Median wake minute of the day. For an even count the upper middle value is taken, and with
    // no nights it defaults to 420 minutes, which is 07:00.
    val typicalWake = recent.map { F.minuteOfDay(it.wake) }.sorted()
        .let { it.getOrElse(it.size / 2) { 420 } }
    // An "HH:MM" alarm label, such as "06:45", gives 405 and overrides the usual wake time.
    val wakeMin = alarmLabel?.split(":")?.let { it[0].toInt() * 60 + it[1].toInt() } ?: typicalWake
    // The need is subtracted from the wake time and the result wrapped into one day. For example,
    // wake 420 and a need of 480 give −60, which becomes 1380, or 23:00.
    val bed = ((wakeMin - s.sleepNeed.totalMin) % 1440 + 1440) % 1440
    // Average latency plus 10 minutes, rounded and clamped to 15–45. An average of 12 gives 22,
    // and no nights give 25.
    val relax = ((recent.map { it.latencyMin }.let { if (it.isEmpty()) 15.0 else it.average() }) + 10)
        .roundToInt().coerceIn(15, 45)
    
    val c = O.sleep.last()
    val plate = nightPlate

    // Positional arguments: glow colour, modifier, 24 dp radius, night plate colour and glow alpha
    // 0.12.
    GlowPlate(c, Modifier, 24.dp, plate, 0.12f) {
        tonightCardContent(bed, alarmLabel, typicalWake, onAlarm, s, onExplain, relax)
    }
}

/**
 * Contenu de la carte "Ce soir" : relaxation, heure de coucher, réveil prévu
 * et sommeil nécessaire pour la nuit.
 */
@Composable
fun ColumnScope.tonightCardContent(
  bed: Int,
  alarmLabel: String?,
  typicalWake: Int,
  onAlarm: (() -> Unit)?,
  s: DayScores,
  onExplain: (() -> Unit)?,
  relax: Int,
) {
  // Heading row with the relaxation length on the right.
  Row(verticalAlignment = Alignment.Bottom) {
    Text("Ce soir", style = OType.section, modifier = Modifier.weight(1f))
    Text("Relaxation $relax min", style = OType.small.copy(color = O.text(0xFFD2C6FF)))
  }
  // Bedtime line with no action.
  tonightCardLine(Lucide.bedDouble, O.sleepSoft, "Coucher", F.clock(bed), onClick = null, trailing = null)
  // Wake line showing the alarm label when set, otherwise the usual wake time marked as habitual.
  // It opens the alarm settings.
  tonightCardLine(
    Lucide.alarmClock,
    O.energy,
    "Réveil prévu",
    alarmLabel ?: (F.clock(typicalWake) + " (habituel)"),
    onClick = onAlarm,
    trailing = Lucide.chevronRight,
  )
  // The need line opens the breakdown dialog through onExplain.
  tonightCardLine(Lucide.moon, O.sleepSoft, "Sommeil nécessaire ce soir", F.hm(s.sleepNeed.totalMin), onClick = onExplain, trailing = Lucide.info)
}

@Composable
private fun tonightCardLine(icon: ImageVector, tint: Color, label: String, value: String, onClick: (() -> Unit)?, trailing: ImageVector?) {
  // Minimum height of 40 dp keeps each line an adequate touch target.
  val base = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = 40.dp)
  // Cliquable seulement si une action est fournie.
  val rowModifier = if (onClick != null) base.coachClickable(onClick = onClick) else base
  // Leading icon in a tinted 32 dp circle, then the label taking the remaining width, the value,
  // and an optional trailing icon.
  Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
    Box(Modifier.size(32.dp).clip(CircleShape).background(tint.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
      Icon(icon, null, Modifier.size(16.dp), tint = tint)
    }
    Spacer(Modifier.width(12.dp))
    Text(label, style = OType.body, modifier = Modifier.weight(1f))
    Text(value, style = OType.numberSmall.copy(fontSize = 16.sp))
    if (trailing != null) {
      Spacer(Modifier.width(6.dp))
      Icon(trailing, null, Modifier.size(15.dp), tint = nightText2)
    }
  }
}

// Bedtime regularity tile: the spread of the last seven nights' sleep onsets,
// and a chart of each onset against the circular median.
@Composable
private fun RegularityTile(state: HealthState, date: LocalDate, modifier: Modifier) {
    // Onset minutes of up to seven recent nights, skipping nights without sleep.
    val onsets = state.history(date, 7).mapNotNull { it.sleep }.map { F.minuteOfDay(it.onset) }
    // The median is taken on the clock circle, so onsets on both sides of midnight are handled.
    // Null means no usable onsets.
    val median = TonightPlan.circularMedian(onsets)
    // Signed distance to the median, wrapped into [-720, 720) minutes
    val deviations = median?.let { m -> onsets.map { ((it - m + 720 + 2880) % 1440 - 720) } }.orEmpty()
    Column(
        modifier
            .clip(RoundedCornerShape(22.dp))
            .background(nightPlate)
            .border(1.dp, O.border, RoundedCornerShape(22.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            "Régularité du coucher", style = OType.small.copy(color = nightText2),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The spread needs at least three nights. It is the mean absolute deviation, rounded, such
        // as "± 24 min".
        val spread = if (deviations.size >= 3) {
            "± ${deviations.map { abs(it) }.average().roundToInt()} min"
        } else "—"
        Text(spread, style = OType.number, modifier = Modifier.padding(top = 2.dp))
        val textMeasurer = rememberTextMeasurer()
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(26.dp)
                .padding(top = 2.dp)
                .semantics {
                    contentDescription = "Heures de coucher des 7 dernières nuits"
                }
        ) {
            // Draws nothing without a median or deviations.
            val median2 = median ?: return@Canvas
            if (deviations.isEmpty()) return@Canvas
            val labelStyle = TextStyle(color = O.text3, fontSize = 9.5.sp, fontFamily = inter)
            // The median time is drawn as a label at the left, and the dashed zero line starts 6
            // dp after it.
            val label = textMeasurer.measure(F.clock(median2), labelStyle)
            val midY = size.height / 2f
            drawText(label, topLeft = Offset(0f, midY - label.size.height / 2f))
            val chartStart = label.size.width + 6.dp.toPx()
            drawLine(
                O.line,
                start = Offset(chartStart, midY), end = Offset(size.width, midY),
                strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 4.dp.toPx()))
            )
            // Deviations are scaled to the largest one, but never less than 30 minutes, so a very
            // regular week does not fill the height.
            val maxDev = deviations.maxOf { abs(it) }.coerceAtLeast(30)
            val usable = size.width - chartStart - 8.dp.toPx()
            // With a single night the step divides by 1, and the point sits at the chart start.
            val step = usable / (deviations.size - 1).coerceAtLeast(1)
            deviations.forEachIndexed { i, d ->
                val x = chartStart + 4.dp.toPx() + step * i
                // Later onsets are drawn below the line and earlier ones above it.
                val y = midY + (d.toFloat() / maxDev) * (midY - 4.dp.toPx())
                val point = Offset(x, y)
                // The most recent night gets a larger outlined dot, and earlier nights small dots.
                if (i == deviations.lastIndex) {
                    drawCircle(O.w(0xFFE0D6FFL), radius = 5.dp.toPx(), center = point)
                    drawCircle(
                        O.bgNight, radius = 5.dp.toPx(), center = point,
                        style = Stroke(width = 2.dp.toPx())
                    )
                } else {
                    drawCircle(O.accent(0xFF8A98FFL), radius = 3.5f.dp.toPx(), center = point)
                }
            }
        }
    }
}

// Tile showing the bank value with its label and a gauge centred on zero:
// negative values fill to the left, positive values to the right.
@Composable
private fun BankTile(
    bank: Int?,
    modifier: Modifier,
) {
    // Sleep bank tile: the absolute amount with a word, and a gauge centred on zero.
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(nightPlate)
            .border(1.dp, O.border, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(
            buildAnnotatedString {
                append("Banque")
                withStyle(SpanStyle(color = O.text3)) { append(" · nuits d'affilée") }
            },
            maxLines = 1,
            style = OType.small.copy(color = nightText2),
        )
        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
            // The amount is shown without a sign. The word that follows tells which side it is on.
            val text = bank?.let { F.hm(abs(it)) } ?: "—"
            Text(text, style = OType.number)
            if (bank == null) {
                Spacer(Modifier.width(6.dp))
                Text(
                    "pas assez de nuits", style = OType.small.copy(color = nightText2),
                    modifier = Modifier.padding(bottom = 3.dp), maxLines = 1,
                )
            } else {
                // Beyond one hour of debt it reads "retard", beyond one hour ahead "avance", and
                // within ±60 minutes "équilibrée".
                val (lbl, color) = when {
                    bank < -60 -> "retard" to O.warn
                    bank > 60 -> "avance" to O.normal
                    else -> "équilibrée" to O.normal
                }
                Spacer(Modifier.width(6.dp))
                Text(lbl, style = OType.small.copy(color = color, fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.padding(bottom = 3.dp))
            }
        }
        Box(Modifier.fillMaxWidth().padding(top = 14.dp).height(16.dp), contentAlignment = Alignment.TopStart) {
            Canvas(Modifier.fillMaxSize()) {
                val h = 8.dp.toPx()
                val top = (size.height - h) / 2
                val mid = size.width / 2
                drawRoundRect(O.w(0x14FFFFFF), topLeft = Offset(0f, top),
                    size = Size(size.width, h), cornerRadius = CornerRadius(h / 2))
                if (bank != null) {
                    // The gauge saturates at four hours: −120 minutes fills half of the left side,
                    // and anything past ±240 fills it all.
                    val len = ((bank / 240f).coerceIn(-1f, 1f)) * mid
                    if (len < 0f) drawRoundRect(
                        Brush.horizontalGradient(listOf(O.warn, O.accent(0xFFB9A6FF)),
                            startX = mid + len, endX = mid),
                        topLeft = Offset(mid + len, top), size = Size(-len, h), cornerRadius = CornerRadius(h / 2))
                    else if (len > 0f) drawRoundRect(
                        Brush.horizontalGradient(listOf(O.accent(0xFFB9A6FF), O.normal),
                            startX = mid, endX = mid + len),
                        topLeft = Offset(mid, top), size = Size(len, h), cornerRadius = CornerRadius(h / 2))
                }
                // The zero tick is drawn last, so it stays on top of the fill.
                drawLine(O.w(0x59FFFFFF), start = Offset(mid, 0f),
                    end = Offset(mid, size.height), strokeWidth = 1f)
            }
        }
    }
}

// Shown under the manual sleep note when the end of the night was filled in from phone movement data.
@Composable
private fun PhoneFillNote(sl: SleepSummary, modifier: Modifier = Modifier) {
    // The manual-entry note comes first and has its own null check, so a night can show both
    // notes.
    ManualSleepNote(sl, modifier)
    // The phone banner appears only when the end of the night came from the phone.
    val from = sl.phoneFromMs ?: return
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.accent(0x1FFFCA4A))
            .border(1.dp, O.accent(0x40FFCA4A), shape)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Lucide.triangleAlert, null, tint = O.accent(0xFFFFCA4A), modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(9.dp))
        Text(
            "Montre coupée à ${F.time(from)} : fin de nuit estimée par le téléphone" +
                " (${F.hm(sl.phoneMin)} de sommeil d'après tes mouvements)." +
                " Moins précis, phases approximatives.",
            style = OType.micro.copy(color = O.text),
        )
    }
}

// ---------------- Sous-pages ----------------

// Petit encadré "non mesuré" : générique, utilisé quand une carte (FC, stress, pas) manque.
@Composable
private fun NoMesureNuit(modifier: Modifier = Modifier) {
    // Generic "not measured tonight" plate, with three short lines in the secondary text colour.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.subtle)
            .border(1.dp, O.line, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("Non mesuré cette nuit", style = OType.caption.copy(color = O.text2))
        Text("Cette mesure n'a pas été enregistrée.", style = OType.small.copy(color = O.text2))
        Text("Active la mesure continue dans ta montre pour la suivre.", style = OType.small.copy(color = O.text2))
    }
}

// Encadré d'avertissement : cette nuit a été en partie ajoutée à la main. Affiché
// seulement quand une fenêtre manuelle existe (manualFromMs non nul).
@Composable
private fun ManualSleepNote(sl: SleepSummary, modifier: Modifier = Modifier) {
    // With no manual window nothing is drawn. A missing end falls back to the start time in the
    // text.
    val from = sl.manualFromMs ?: return
    val to = sl.manualToMs ?: from
    val shape = RoundedCornerShape(18.dp)
    // mergeDescendants makes the icon, title and body read as one accessibility node.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(O.accent(0x29FF8A3D))
            .border(1.5.dp, O.accent(0x80FF8A3D), shape)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics(mergeDescendants = true) {}
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Lucide.triangleAlert, contentDescription = null, modifier = Modifier.size(20.dp),
                tint = O.accent(0xFFFF8A3D))
            Spacer(Modifier.width(9.dp))
            Text("Nuit en partie estimée : beaucoup moins fiable",
                style = OType.bodyStrong.copy(color = O.text(0xFFFFB27A)))
        }
        Text(
            "De ${F.time(from)} à ${F.time(to)}, ${F.hm(sl.manualMin)} de sommeil " +
            "ont été ajoutées à ta demande. Ce n'est pas une mesure : la durée vient de toi, et les phases " +
            "(paradoxal, profond, léger) sont tes moyennes, calculées sur tes vraies nuits. Ces chiffres ne " +
            "sont pas sûrs à 100 % ; le score de sommeil de cette nuit est indicatif.",
            modifier = Modifier.padding(top = 6.dp),
            style = OType.small.copy(color = O.text, lineHeight = 18.sp)
        )
    }
}

@Composable
private fun OrbeHypnogram(sl: SleepSummary, modifier: Modifier = Modifier) {
    // The hypnogram draws one row per stage level, a block per segment, dashed estimated parts and
    // markers, a time axis, and a scrub readout while the user drags.
    val textMeasurer = rememberTextMeasurer()
    val scrub = com.braretix.coachsante.ui.components.rememberScrub()
    val segs = sl.segments
    Canvas(
        modifier
            .fillMaxWidth()
            .height(124.dp)
            .semantics { contentDescription = "Hypnogramme de la nuit" }
            .scrubbable(scrub)
    ) {
        // k is one dp in pixels. Every vertical position and size is expressed in dp-like units
        // multiplied by k.
        val k = 1.dp.toPx()
        val labelW = 60f * k
        // Segment s and e are minutes from the night's start. The last end gives the total, at
        // least 1 to avoid dividing by zero.
        val total = (segs.maxOfOrNull { it.e } ?: 1).coerceAtLeast(1)
        val w = size.width - labelW

        val lab = TextStyle(color = nightText2, fontSize = 11.sp, fontFamily = inter)

        // Four grid lines with stage labels in the left 60 dp column, at the same heights
        // hypnogramCy gives the blocks.
        for (l in 0..3) {
            drawLine(O.w(0x0DFFFFFF), Offset(labelW, hypnogramCy(k, l)), Offset(size.width, hypnogramCy(k, l)), 1f)
            val t = textMeasurer.measure(stageLabels[l], lab)
            drawText(t, topLeft = Offset(0f, hypnogramCy(k, l) - t.size.height / 2f))
        }
        // A thin vertical connector at each change of level, placed at the start of the next
        // segment.
        segs.zipWithNext().forEach { (a, b) ->
            if (a.l != b.l)
                drawLine(
                    O.w(0x38FFFFFF),
                    Offset(hypnogramX(labelW, w, total, b.s), hypnogramCy(k, a.l)),
                    Offset(hypnogramX(labelW, w, total, b.s), hypnogramCy(k, b.l)), 1f
                )
        }
        // Minutes from the start at which the phone took over, or null.
        val phoneFrom = sl.phoneFromMs?.let { ((it - sl.start) / 60000L).toInt() }
        // Segment manuel ⇒ estimé comme le téléphone.
        val manual = sl.manualFromMs?.let { a ->
            val s0 = ((a - sl.start) / 60000L).toInt()
            // The manual window as start and end minutes. A missing end gives an empty window,
            // with start equal to end.
            val s1 = ((sl.manualToMs ?: a) - sl.start) / 60000L
            s0 to s1.toInt()
        }
        segs.forEach { sg ->
            val x = hypnogramX(labelW, w, total, sg.s)
            // Blocks are at least 3 dp wide, so very short segments stay visible.
            val bw = (hypnogramX(labelW, w, total, sg.e) - x).coerceAtLeast(3f * k)
            // Estimated segments are drawn faint, at 0.28 alpha, with a dashed outline. Measured
            // ones are fully opaque.
            val est = hypnogramEstimated(phoneFrom, manual, sg.s)
            drawRoundRect(
                stageColors[sg.l].copy(alpha = if (est) 0.28f else 1f),
                Offset(x, hypnogramCy(k, sg.l) - 9f * k), Size(bw, 18f * k), CornerRadius(minOf(4f * k, bw / 2f))
            )
            if (est)
                drawRoundRect(
                    stageColors[sg.l].copy(alpha = 0.8f),
                    Offset(x, hypnogramCy(k, sg.l) - 9f * k), Size(bw, 18f * k), CornerRadius(minOf(4f * k, bw / 2f)),
                    style = Stroke(width = 1f * k, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * k, 3f * k)))
                )
        }
        // Bornes du segment manuel.
        manual?.let { (a, b) ->
            listOf(a, b).filter { it in 1 until total }.forEach { m ->
                val x = hypnogramX(labelW, w, total, m)
                drawLine(
                    O.accent(0x99FF8A3D), Offset(x, 4f * k), Offset(x, 104f * k),
                    strokeWidth = 1.5f * k, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * k, 4f * k))
                )
            }
        }
        phoneFrom?.let { m ->
            val x = hypnogramX(labelW, w, total, m)
            drawLine(
                O.accent(0x99FFC94A), Offset(x, 4f * k), Offset(x, 104f * k),
                strokeWidth = 1.5f * k, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * k, 4f * k))
            )
        }
        // Time axis at 108 units. The tick labels go just under it.
        val axis = 108f * k
        drawLine(O.line, Offset(labelW, axis), Offset(size.width, axis), 1f)
        val small = TextStyle(color = O.w(0x8CF3F2F7), fontSize = 10.sp, fontFamily = inter)
        val startMod = F.minuteOfDay(sl.start)
        // Nights over 300 minutes get ticks every two hours. For example, a start of 23:10 (1390)
        // over 480 minutes gives ticks at 50 and 170, which are 00:00 and 02:00.
        val hourStep = if (total > 300) 2 else 1
        val marks = (1 until total).filter { (startMod + it) % (hourStep * 60) == 0 }
        val placed = mutableListOf<Pair<Float, Float>>()
        // Start and end labels are placed before the ticks, so a tick that would overlap them is
        // dropped instead.
        hypnogramPut(textMeasurer, small, labelW, placed, axis, k, F.time(sl.start), labelW, -1)
        hypnogramPut(textMeasurer, small, labelW, placed, axis, k, F.time(sl.end), size.width, 1)
        for (mk in marks) hypnogramPut(textMeasurer, small, labelW, placed, axis, k, F.clock((startMod + mk) % 1440), hypnogramX(labelW, w, total, mk), 0)
        // Scrub positions over the label column are ignored. Otherwise the x position is mapped
        // back to a minute and clamped to the night.
        scrub.value?.takeIf { it >= labelW }?.let { x ->
            val m = ((x - labelW) / w * total).toInt().coerceIn(0, total)
            // The segment covering that minute, or null in a gap.
            val seg = segs.firstOrNull { m < it.e && it.s <= m }
            // A manual window takes precedence over the phone fill in the scrub suffix.
            val estPart = when {
                manual != null && m >= manual.first && m < manual.second -> " (estimé)"
                phoneFrom != null && m >= phoneFrom -> " (téléphone)"
                else -> ""
            }
            val y = seg?.let { hypnogramCy(k, it.l) }
            drawScrub(
                textMeasurer, x, y, 4f * k, axis,
                "${F.time(sl.start + m * 60_000L)} · ${seg?.let { stageLabels[it.l] } ?: "—"}$estPart",
                seg?.let { stageColors[it.l] } ?: O.text3, size.width
            )
        }
    }
}

// ── Hypnogram helpers ────────────────────────────────────────────────────────

private fun hypnogramX(labelW: Float, w: Float, total: Int, m: Int): Float = m * w / total + labelW

/**
 * Levels 0 to 3 sit at 15, 41, 67 and 93 units, 26 apart.
 */
private fun hypnogramCy(k: Float, l: Int): Float = (l * 26 + 15) * k

/**
 * && binds tighter than ||: a minute is estimated when it is at or after the phone takeover, or
 * inside the manual window.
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
    // Anchor −1 left-aligns at xc, 1 right-aligns to xc, and any other value centres. The result
    // is clamped to stay between the label column and the right edge.
    val t = measurer.measure(text, small)
    val left = when (anchor) {
        -1 -> xc
        1 -> xc - t.size.width
        else -> xc - t.size.width / 2f
    }.coerceIn(labelW, size.width - t.size.width)
    // A label is skipped when it comes within 6 units of one already placed.
    if (placed.any { (start, end) -> left < 6f * k + end && left + t.size.width > start - 6f * k }) return
    // Only drawn labels are recorded, so later candidates are tested against visible ones only.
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
    alarmLabel: String?,
    alarm: AlarmConfig?,
    nav: DetailNav,
    swipe: Modifier,
    alarmButton: @Composable () -> Unit,
    trends: List<Trend> = emptyList(),
    onTrend: (Int) -> Unit = {},
    onLastNight: () -> Unit,
) {
    // The calendar wake flow is remembered per container.space and starts as null until it emits.
    val calFlow = remember(container.space) { container.space.alarms.observeCalendarWake() }
    val calWake by calFlow.collectAsStateWithLifecycle(initialValue = null)
    // tonightData combines state, scores, alarm label, alarm configuration and calendar wake into
    // the plan, the alarm type and the current minute used everywhere below.
    val td = tonightData(state, date, s, alarmLabel, alarm, calWake)
    val p = td.p
    val type = td.type
    val nowMin = td.nowMin
    val sn = s.sleepNeed
    // Holder for the tonight need dialog. The need row sets it, and this composable shows the
    // dialog.
    val showNeedState = remember { mutableStateOf(false) }
    var showNeed by showNeedState
    if (showNeed) {
        TonightNeedDialog(p, sn, s.effort, date, nav) { showNeed = false }
    }
    // The Android context is captured here and passed down for alarm scheduling from
    // non-composable code.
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
                    // The header subtitle follows the alarm type: sleep-need, none with the
                    // natural wake time, or a fixed wake time for the other types.
                    AlarmType.SLEEP_NEED -> "Réveil quand ton sommeil est complet"
                    AlarmType.NONE -> "Sans alarme · réveil naturel vers " + F.clock(p.wake)
                    else -> "Pour te réveiller à " + F.clock(p.wake) + " en forme"
                },
                trailing = alarmButton,
            )
        },
    ) {
        // All plan items are emitted into this page's list scope.
        orbeTonightItems(td, alarm, p, state, date, trends, container, ctx, nowMin, showNeedState, nav, type, s, onLastNight, onTrend, this)
    }
}

/** Contenu de la page « Ce soir » : cadran, plan, prévision de récup, nuit dernière et tendances. */
private fun orbeTonightItems(
    td: TonightData, alarm: AlarmConfig?, p: TonightPlan.Plan, state: HealthState, date: LocalDate,
    trends: List<Trend>, container: AppContainer, context: Context,
    nowMin: Int, showNeed: MutableState<Boolean>, nav: DetailNav, type: AlarmType, s: DayScores,
    onLastNight: () -> Unit, onTrend: (Int) -> Unit,
    scope: androidx.compose.foundation.lazy.LazyListScope,
) {
    // The sync item exists only in sleep-need mode with a configuration. It draws nothing; its
    // LaunchedEffect restarts when the base wake or the total need changes, and runs only while
    // the lazy list composes the item.
    if (td.sleepNeedMode && alarm != null) {
        scope.item(key = "plan-sync") {
            // Minutes needed after onset: sleep plus the expected awake time.
            val need = td.need.sleep + td.need.awake
            LaunchedEffect(td.baseWake, need) { syncAlarmPlan(td, alarm, need, container, context) }
        }
    }

    // ── Le cadran ce soir
    scope.item(key = "dial") {
        Box(Modifier.fillMaxWidth().padding(top = 30.dp), contentAlignment = Alignment.Center) {
            // The wind-down arc before bed is fixed at 45 minutes here. late switches the centre
            // label to "AU LIT MAINTENANT".
            TonightDial(p.bedtime, p.wake, 45, nowMin, p.lateMin > 0, p.expectedSleepMin)
        }
    }
    // Décalage du réveil selon l'agenda
    scope.item(key = "agenda") {
        // The calendar shift row appears only when rememberCalendarWake returns something to show.
        // Otherwise the item is empty.
        val (cw, toggle) = rememberCalendarWake(container)
        cw?.let { ui ->
            val shape = RoundedCornerShape(18.dp)
            Row(
                Modifier.padding(top = 18.dp).fillMaxWidth()
                    .clip(shape)
                    .background(O.accent(0x1A9FC8FF))
                    .border(1.dp, O.accent(0x339FC8FF), shape)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                Arrangement.Start, Alignment.CenterVertically,
            ) {
                Icon(Lucide.calendarClock, null, Modifier.size(18.dp), O.accent(0xFF9FC8FF))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Décaler mon réveil pour ça", style = OType.bodyStrong.copy(fontSize = 14.sp))
                    Text(ui.line, style = OType.small.copy(color = O.text))
                }
                Spacer(Modifier.width(8.dp))
                // The switch reflects the current shift state and passes the new value to the
                // toggle.
                OrbeSwitch(ui.shifted, { toggle(it) })
            }
        }
    }
    // La ligne besoin/durée
    scope.item(key = "need") {
        // Need row. The whole row opens the need dialog.
        val shape = RoundedCornerShape(24.dp)
        Row(
            Modifier.padding(top = 18.dp).fillMaxWidth().height(68.dp)
                .clip(shape).background(O.surface(0x8C1C1A46))
                .border(1.dp, O.w(0x1FFFFFFF), shape)
                .coachClickable { showNeed.value = true }.padding(horizontal = 18.dp),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Sommeil nécessaire", style = OType.bodyStrong)
                val need = p.need
                // Builds the formula from the goal plus each non-zero adjustment. For example,
                // effort 20, debt 30 and naps 0 give the goal followed by " + 20 effort + 30
                // dette".
                Text(
                    buildString {
                        append(F.hm(need.goal))
                        if (need.effort > 0) append(" + ${need.effort} effort")
                        if (need.debt > 0) append(" + ${need.debt} dette")
                        if (need.naps > 0) append(" − ${need.naps} sieste")
                    },
                    Modifier.padding(top = 2.dp),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = OType.small.copy(color = O.w(0xB3E2DEFF)),
                )
            }
            // The total sleep needed, on the right of the row.
            Text(F.hm(p.need.sleep), style = OType.number.copy(color = O.text(0xFFD2C6FF), fontSize = 24.sp))
            Spacer(Modifier.width(8.dp))
            Icon(Lucide.info, "Détail du calcul", Modifier.size(16.dp), nightText2)
        }
    }
    // Les 2 repères
    scope.item(key = "cues") {
        // Caffeine and last meal cutoffs for tonight.
        Row(Modifier.padding(top = 14.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
            CuePill(Lucide.coffee, "Caféine avant", F.clock(p.caffeineCutoff))
            CuePill(Lucide.utensils, "Dernier repas", F.clock(p.lastMeal))
        }
    }
    // Le plan
    scope.item(key = "steps") {
        Box(Modifier.padding(top = 14.dp).fillMaxWidth()) {
            // A 2 dp vertical line linking the step dots. It is fixed at 140 dp tall and starts 24
            // dp down, so it runs behind the dots of the steps.
            Box(
                Modifier.padding(start = 17.dp, top = 24.dp).width(2.dp).height(140.dp).background(Brush.verticalGradient(listOf(O.accent(0xFFB9A6FF), O.accent(0xFF8A98FF), O.accent(0xFFFFC94A)))),
            )
            Column {
                // Steps in order: wind-down, bed and target onset. The bed step switches title and
                // colour when late.
                StepRow(stepDotWindDown(), "Début de la détente", "Lumières tamisées, écrans de côté, respiration lente", p.windDown)
                StepRow(stepDotBed(), if (p.lateMin > 0) "Au lit — maintenant" else "Au lit", "Tu t'endors en ${p.latencyMin} min environ", p.bedtime, if (p.lateMin > 0) O.warn else O.text)
                StepRow(stepDotOnset(), "Endormissement visé", buildString { append("Nuit possible : ${F.hm(p.expectedSleepMin)}"); td.habitual?.let { append(" · habitude ${F.clock(it)}") } }, p.onset)
                // Réveil : en sommeil nécessaire, enregistre l'alarme de la nuit, puis ouvre le réglage de l'alarme
                val shape = RoundedCornerShape(18.dp)
                // Wake row. In sleep-need mode a tap launches the save on the container scope, so
                // it outlives this composition. nav.alarm() runs right away, without waiting for
                // the save.
                Row(
                    Modifier.fillMaxWidth().height(56.dp)
                        .clip(shape).background(O.accent(0x14FFC94A))
                        .border(1.dp, O.accent(0x40FFC94A), shape)
                        .coachClickable {
                            if (td.sleepNeedMode && alarm != null) container.scope.launch {
                                saveTonightAlarm(td, container.space.alarms.get(), td.need.sleep + td.need.awake, container, context)
                            }
                            nav.alarm()
                        },
                    Arrangement.Start, Alignment.CenterVertically,
                ) {
                    Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) {
                        Box(
                            Modifier.size(16.dp, 8.dp)
                                .drawBehind { drawCircle(Brush.radialGradient(listOf(O.accent(0xB3FFC94A), Color.Transparent)), size.width, Offset(size.width / 2, size.height)) }
                                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)).background(O.energy)
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Réveil", style = OType.bodyStrong)
                        Text(
                            when (type) {
                                AlarmType.SLEEP_NEED -> "Sommeil nécessaire, sonne quand ton besoin est atteint"
                                AlarmType.NORMAL -> "Alarme à heure fixe"
                                AlarmType.SMART -> "Alarme intelligente · fenêtre de ${alarm?.windowMin ?: 20} min"
                                AlarmType.NONE -> "Aucune alarme · heure de réveil habituelle"
                            },
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                            style = OType.small.copy(color = nightText2),
                        )
                    }
                    // A leading "~" marks the wake time as approximate in sleep-need mode.
                    Text((if (td.sleepNeedMode) "~" else "") + F.clock(p.wake), style = OType.numberSmall.copy(fontSize = 17.sp))
                    Icon(Lucide.chevronRight, "Régler l'alarme", Modifier.padding(start = 6.dp, end = 12.dp).size(16.dp), nightText2)
                }
            }
        }
    }
    // Notes : retard sur le coucher, ou coucher plafonné
    if (p.lateMin > 0) scope.item(key = "plan-late") {
        // Late note. bedtime − lateMin gives the originally planned bedtime shown in parentheses.
        NotePlate(O.warn, "Il est ${F.clock(nowMin)} : tu as ${F.hm(p.lateMin)} de retard sur ton coucher prévu (${F.clock(norm1440(p.bedtime - p.lateMin))}). Saute la longue détente : 5 minutes de respiration lente, lumière éteinte, et au lit maintenant. Avec le réveil à ${F.clock(p.wake)}, la nuit possible est de ${F.hm(p.expectedSleepMin)} au lieu de ${F.hm(p.need.sleep)}.", border = true)
    }
    // The capped note appears only when not late. Capped early and capped late each get their own
    // text.
    if (p.lateMin == 0 && (p.cappedEarly || p.cappedLate)) scope.item(key = "plan-note") {
        val c = O.sleep.first()
        val txt =
            if (p.cappedEarly) "Tu te lèves plus tôt que d'habitude, mais pas question de te coucher bien plus tôt : les 2 à 3 h avant ton endormissement habituel (vers ${td.habitual?.let { F.clock(it) } ?: "—"}), ton horloge interne te garde éveillé. Te coucher dans cette « zone interdite » allongerait l'endormissement et augmenterait les réveils nocturnes. Halyn vise donc ${F.clock(p.onset)} : la nuit sera un peu plus courte (${F.hm(p.expectedSleepMin)}), la différence se rattrapera les nuits suivantes."
            else "Ton réveil est plus tardif que d'habitude : plutôt que de décaler ton horloge, garde un coucher proche de ton habitude et profite d'une nuit plus longue (${F.hm(p.expectedSleepMin)})."
        NotePlate(c, txt)
    }

    scope.item(key = "forecast") {
        // The forecast is recomputed only when the score map or the date changes. A missing
        // recovery defaults to 60 and a missing effort to 0 when building scenarios.
        val forecast = remember(state.scores, date) {
            val obs = RecoveryForecast.observations(
                state.scores,
                { d -> state.day(d)?.sleep?.asleepMin },
                date,
            )
            RecoveryForecast.fit(obs)?.let { it to RecoveryForecast.scenarios(it, s.recovery?.toDouble() ?: 60.0, (s.effort ?: 0).toDouble()) }
        }
        OrbePlate(Modifier.padding(top = 14.dp)) {
            Text("Ta récup demain matin", style = OType.section)
            // A null fit means not enough history, and the plate shows the waiting message instead
            // of scenarios.
            if (forecast == null) {
                Text("Halyn a besoin d'au moins 14 nuits avec ta récup pour la prévoir.", style = OType.caption)
            } else {
                val (reg, scen) = forecast
                val target = p.expectedSleepMin / 60.0
                // Le scénario le plus proche de la durée prévue ce soir
                val best = scen.minByOrNull { abs(it.sleepH - target) }
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
                    scen.forEach { f ->
                        val isBest = f == best
                        Column(
                            Modifier.weight(1f)
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (isBest) O.recovery.first().copy(alpha = 0.16f) else O.w(Color.White.copy(alpha = 0.05f)))
                                .border(1.dp, if (isBest) O.recovery.first().copy(alpha = 0.5f) else O.w(Color.White.copy(alpha = 0.08f)), RoundedCornerShape(16.dp))
                                .padding(vertical = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("${f.sleepH.roundToInt()} h", style = OType.small)
                            Text("${f.recovery}", style = OType.number.copy(color = if (isBest) O.recoverySoft else O.text))
                            Text("${f.low}–${f.high}", style = OType.micro)
                        }
                    }
                }
                // The learned points per hour are shown signed and rounded, along with the number
                // of nights they were learned on.
                Text(
                    "Chaque heure de sommeil en plus vaut environ ${if (reg.perHour >= 0) "+" else "−"}${abs(reg.perHour).roundToInt()} points de récup chez toi (appris sur tes ${reg.n} dernières nuits). Ce soir, ton plan te donne ${F.hm(p.expectedSleepMin)} de sommeil.",
                    style = OType.caption,
                )
            }
        }
    }

    // Plan summary card, with the plan facts handed to the assistant as context.
    scope.item(key = "plan-ai") { TonightPlanInsightItem(nowMin, p, type, date, td, s, container, nav,) }
    // Bouton « je vais dormir » : lance le service de nuit puis ouvre l'alarme
    scope.item(key = "sleep-now") {
        Column(Modifier.padding(top = 16.dp), Arrangement.spacedBy(12.dp), Alignment.Start) {
            // The countdown is shown when the wind-down starts within the next 12 hours. For
            // example, 21:00 (1260) and 22:15 (1335) give 75 minutes; past that, it reads that
            // wind-down time has come. The line is hidden when late.
            if (p.lateMin == 0) Text(
                "Il est ${F.clock(nowMin)}. " + (
                    if (norm1440(p.windDown - nowMin) in 1..720)
                        "La détente commence dans ${F.hm(norm1440(p.windDown - nowMin))}."
                    else "C'est l'heure de la détente."
                ),
                Modifier.fillMaxWidth(),
                style = OType.caption.copy(color = nightText2, textAlign = TextAlign.Center),
            )
            // Starts the night service, then opens the alarm screen. The lambda is remembered per
            // container and nav.
            val onImGoingToSleep = remember(container, nav) {
                {
                    NightService.start(container.app)
                    nav.alarm()
                }
            }
            NightButton("Je vais dormir", Lucide.moon, height = 56.dp, onClick = onImGoingToSleep)
        }
    }
    // Accès à la nuit dernière
    scope.item(key = "plan-night") {
        OrbeGhostButton("Voir la nuit dernière", onLastNight, Modifier.fillMaxWidth().padding(top = 10.dp), icon = Lucide.history, height = 48.dp)
    }

    // Last night's summary is shown under "Cette nuit" when a sleep session exists for the date.
    val sl = state.day(date)?.sleep
    scope.item(key = "tn-last") { OrbeSectionTitle("Cette nuit") }
    sl?.let { sl ->
        scope.item(key = "tn-phases") {
            val shape = RoundedCornerShape(22.dp)
            var modifier = Modifier.fillMaxWidth().clip(shape).background(O.surface(0x8C1C1A46))
                .border(1.dp, O.w(0x1FFFFFFF), shape)
            // The card opens the deep-sleep metric only when the night has stages.
            if (sl.hasStages) modifier = modifier.coachClickable { nav.metric("sleep_deep", date) }
            Column(modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("Dormi ${F.hm(sl.asleepMin)}", Modifier.weight(1f), style = OType.bodyStrong)
                    Text("${F.time(sl.start)} → ${F.time(sl.end)}", style = OType.small.copy(color = nightText2))
                }
                PhoneFillNote(sl, Modifier.padding(top = 10.dp))
                if (sl.hasStages) Row(Modifier.fillMaxWidth().padding(top = 10.dp), Arrangement.spacedBy(6.dp), Alignment.Top) {
                    // Index de phase dans stageColors / stageLabels
                    listOf(1 to sl.remMin, 3 to sl.deepMin, 2 to sl.lightMin, 0 to sl.awakeMin)
                        .forEach { (st, m) ->
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(Modifier.size(8.dp).clip(CircleShape).background(stageColors[st]))
                                    Spacer(Modifier.width(5.dp))
                                    Text(stageLabels[st], maxLines = 1, style = OType.micro.copy(color = nightText2))
                                }
                                Text(F.hm(m ?: 0), Modifier.padding(top = 2.dp), style = OType.numberSmall.copy(fontSize = 14.sp))
                            }
                        }
                }
            }
        }
    }
    // Regularity and bank tiles, each opening its metric.
    scope.item(key = "tn-tiles") { TonightTilesItem(state, date, nav, s,) }
    // — Les tendances
    if (trends.isNotEmpty()) {
        // The trend section is skipped entirely when there are no trends.
        scope.item(key = "tn-trendsH") { OrbeSectionTitle("Tes tendances") }
        scope.orbeTrendList(trends, Atmosphere.NUIT) { onTrend(it) }
    }
}

/** Aligne l'alarme enregistrée sur le sommeil nécessaire de ce soir, puis la reprogramme. */
private suspend fun syncAlarmPlan(
    td: TonightData, alarm: AlarmConfig?, neededMin: Int,
    container: AppContainer, context: Context,
) {
    // Only sleep-need mode with a configuration and a known habitual onset is synced. Otherwise it
    // returns without saving.
    if (alarm == null || !td.sleepNeedMode) return
    val habit = td.habitual ?: return
    // New wake time: the habitual onset plus the minutes needed after onset, wrapped to the clock.
    val newWake = norm1440(habit + neededMin)
    // Écart signé ramené dans ±12 h : sous 10 min, rien à changer
    if (abs(norm1440(newWake - alarm.minute).let { if (it > 720) it - 1440 else it }) < 10) return
    // The stored configuration is fetched again and copied, so only the minute and the need change
    // and every other saved field is kept.
    val cfg = container.space.alarms.get().copy(
        minute = newWake, needAfterOnsetMin = neededMin,
    )
    container.space.alarms.save(cfg)
    // Saved in every case, but scheduled only when the alarm type is not NONE.
    if (cfg.type != AlarmType.NONE) AlarmScheduler.schedule(context, cfg)
}

/**
 * Page de détail d'un orbe : la lecture du jour, des leviers contrôlables et une
 * analyse par Halyn.
 */

/** Carte « plan de ce soir » : les faits du plan sont transmis à Halyn comme contexte. */
@Composable
private fun LazyItemScope.TonightPlanInsightItem(
    nowMin: Int,
    p: TonightPlan.Plan,
    type: AlarmType,
    date: LocalDate,
    td: TonightData,
    s: DayScores,
    container: AppContainer,
    nav: DetailNav,
) {
    // The late sentence is included only when the plan is late.
    val late = if (p.lateMin > 0)
        "L'utilisateur est en retard de ${F.hm(p.lateMin)} sur son coucher prévu : le plan est passé en « au lit maintenant ». "
    else ""
    val habitual = td.habitual?.let { F.clock(it) } ?: "inconnu"
    val bank = s.sleepBankMin?.let { F.hm(it) } ?: "inconnue (pas 3 nuits d'affilée)"
    // Typed as Any, so either the number or the dash placeholder can be placed in the string.
    val effortOfDay: Any = s.effort ?: "—"
    val recovery: Any = s.recovery ?: "—"
    val capped = if (p.cappedEarly) " Coucher limité pour éviter la zone interdite du sommeil." else ""
    // One sentence-packed string with the current time, alarm type, every plan time, the need
    // formula, bank, effort and recovery. It is passed as context for the insight and for
    // follow-up questions.
    val facts = "Il est ${F.clock(nowMin)}. " + late + "Alarme : ${type.label}. Plan du soir pour le $date" +
        " : réveil ${F.clock(p.wake)}, endormissement visé ${F.clock(p.onset)}, au lit ${F.clock(p.bedtime)}, détente " +
        "${F.clock(p.windDown)}. Sommeil nécessaire ${F.hm(p.need.sleep)} = objectif ${F.hm(p.need.goal)} + effort récent ${p.need.effort}" +
        " min + dette ${p.need.debt} min − siestes ${p.need.naps} min ; temps au lit ${F.hm(p.need.inBed)}" +
        " (efficacité ${(p.need.efficiency * 100.0).roundToInt()} % → ${p.need.awake} min d'éveils, endormissement " +
        "${p.need.latency} min). Nuit possible ${F.hm(p.expectedSleepMin)}. Endormissement habituel $habitual" +
        ". Banque de sommeil $bank. Effort du jour $effortOfDay, récupération $recovery." +
        capped

    Box(Modifier.padding(top = 14.dp)) {
        // Plain text used when the insight has nothing else to show.
        val fallback = "Détente à ${F.clock(p.windDown)}, au lit à ${F.clock(p.bedtime)} pour te réveiller à " +
            "${F.clock(p.wake)}."
        // Remembered per nav, date and facts, so a changed plan gives a new callback. The question
        // text, an optional detail and the facts are joined with blank lines under a context
        // marker line.
        val onAsk = remember(nav, date, facts) {
            { t: String, det: String? ->
                nav.ask(
                    "nudge:tonight:$date",
                    t + "\n\n" + (det ?: "") + "\n\n⟦Contexte pour Halyn⟧\n" + facts,
                )
            }
        }
        // Arguments: cache key per date, topic, facts, title, fallback and ask callback.
        InlineInsight(
            container,
            "tonight:$date",
            "Sommeil · plan de ce soir",
            facts,
            "Ton plan pour ce soir",
            fallback,
            onAsk,
        )
    }
}

/** Tuiles régularité + banque de sommeil, chacune ouvrant le détail de sa métrique. */
@Composable
private fun LazyItemScope.TonightTilesItem(
    state: HealthState,
    date: LocalDate,
    nav: DetailNav,
    s: DayScores,
) {
    Row(
        Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Clicks are remembered per nav and date, so the same lambda is reused between
        // recompositions.
        RegularityTile(
            state, date,
            Modifier.weight(1f)
                .clip(RoundedCornerShape(22.dp))
                .coachClickable(onClick = remember(nav, date) { { nav.metric("sleep_reg", date) } }),
        )
        BankTile(
            s.sleepBankMin,
            Modifier.weight(1f)
                .clip(RoundedCornerShape(22.dp))
                .coachClickable(onClick = remember(nav, date) { { nav.metric("sleep_bank", date) } }),
        )
    }
}

@Composable
private fun CuePill(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, value: String) {
    // Cue pill: icon, label, then the value in SemiBold display font.
    val shape = RoundedCornerShape(50)
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(shape)
            .background(O.w(0x12FFFFFF))
            .border(1.dp, O.w(0x14FFFFFF), shape)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, tint = O.w(0xFFC9CAE0), modifier = Modifier.size(13.dp))
        Text(
            buildAnnotatedString {
                append("$label ")
                withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = Sora)) { append(value) }
            },
            maxLines = 1,
            style = OType.small.copy(color = O.w(0xFFC9CAE0)),
        )
    }
}

// ── Small components ────────────────────────────────────────────────────

@Composable
private fun StepRow(
    dot: @Composable () -> Unit,
    title: String,
    sub: String,
    time: Int,
    timeColor: Color = O.text
) {
    // Step row: a 36 dp dot column lined up with the vertical connector, the title and up to two
    // lines of detail, and the clock time on the right.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(36.dp), contentAlignment = Alignment.Center) { dot() }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = OType.bodyStrong)
            Text(sub, style = OType.small.copy(color = nightText2), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text(F.clock(time), style = OType.numberSmall.copy(color = timeColor, fontSize = 17.sp))
    }
}

@Composable
private fun NotePlate(color: Color, text: String, border: Boolean = false) {
    // Tinted note. The border is drawn only when asked, as for the late warning.
    Text(
        text,
        style = OType.body.copy(color = O.text),
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(color.copy(alpha = 0.13f))
            .then(if (border) Modifier.border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(20.dp)) else Modifier)
            .padding(14.dp)
    )
}

@Composable
private fun TonightDial(bed: Int, wake: Int, windDown: Int, nowMin: Int, late: Boolean, nightMin: Int) {
    // Night dial on a 24-hour clock: a track, the wind-down arc, a glowing night arc from bed to
    // wake, bed and wake markers, the current minute, hour labels, and the bedtime in the centre.
    val measurer = rememberTextMeasurer()
    Box(
        Modifier
            .size(260.dp)
            .semantics {
                contentDescription =
                    "Détente ${F.clock(norm1440(bed - windDown))}, au lit ${F.clock(bed)}, réveil vers ${F.clock(wake)}, nuit de ${F.hm(nightMin)}"
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Geometry is authored for a 260-unit square. rawUnit scales it to the real size, with
            // radius 104 and stroke 18.
            val rawUnit = size.width / 260f
            val c = center
            val r = 104f * rawUnit
            val sw = 18f * rawUnit

            // disque central
            drawCircle(O.surface(0x590A0C28), 90f * rawUnit, c)

            val topLeft = Offset(c.x - r, c.y - r)
            val arcSize = Size(r * 2, r * 2)

            // piste du cadran
            drawCircle(
                O.w(0x1AFFFFFF),
                r,
                c,
                style = Stroke(width = sw)
            )

            // détente avant le coucher
            drawArc(
                O.accent(0x59B9A6FF),
                tonightDialAngle(bed - windDown),
                tonightDialSweep(bed - windDown, bed),
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = sw)
            )

            // arc de la nuit : dégradé du coucher au réveil
            val grad = Brush.linearGradient(
                listOf(O.accent(0xFF8A98FF), themed(Color(0xFFE0D6FF), Color(0xFF9A86F2))),
                start = Offset.Zero,
                end = Offset(size.width, size.height)
            )

            // Sweep in degrees from bed to wake. A night of 480 minutes spans 120°.
            val night = tonightDialSweep(bed, wake)
            // halo diffus : plusieurs passes peu opaques de plus en plus fines
            drawArc(
                grad,
                tonightDialAngle(bed),
                night,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                alpha = 0.16f,
                style = Stroke(width = sw * 2.4f, cap = StrokeCap.Round)
            )
            // Three passes of the same arc: wide at 0.16 alpha, medium at 0.26, then full width
            // and opaque. Together they form the glow.
            drawArc(
                grad,
                tonightDialAngle(bed),
                night,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                alpha = 0.26f,
                style = Stroke(width = sw * 1.6f, cap = StrokeCap.Round)
            )
            // tracé plein opaque — arc de la nuit (coucher → réveil)
            drawArc(
                grad,
                tonightDialAngle(bed),
                night,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = Stroke(width = sw, cap = StrokeCap.Round)
            )

            // coucher — lune
            val bedPt = tonightDialPoint(c, r, bed)
            // Bed marker: a filled disc with an outlined ring, holding a crescent.
            drawCircle(
                O.surface(0xFF14123A),
                14f * rawUnit,
                bedPt
            )
            drawCircle(
                O.accent(0xFFD2C6FF),
                14f * rawUnit,
                bedPt,
                style = Stroke(width = 2f * rawUnit)
            )
            // lune en croissant
            val moon = Path.combine(
                PathOperation.Difference,
                Path().apply { addOval(Rect(bedPt, 6f * rawUnit)) },
                Path().apply {
                    // The crescent is a circle minus a slightly smaller circle offset up and to
                    // the right.
                    addOval(
                        Rect(
                            Offset(
                                bedPt.x + 3.5f * rawUnit,
                                bedPt.y - 3f * rawUnit
                            ), 5.2f * rawUnit
                        )
                    )
                }
            )
            drawPath(
                moon,
                color = O.w(0xFFE0D6FF)
            )

            // réveil
            val wakePt = tonightDialPoint(c, r, wake)
            // Wake marker: the same ring in the energy colour, with a solid inner dot.
            drawCircle(
                O.surface(0xFF14123A),
                14f * rawUnit,
                wakePt
            )
            drawCircle(
                O.energy,
                14f * rawUnit,
                wakePt,
                style = Stroke(width = 2f * rawUnit)
            )
            drawCircle(
                O.accent(0xFFFFD36A),
                5.5f * rawUnit,
                wakePt
            )

            // « maintenant »
            drawCircle(
                O.w(Color.White),
                4f * rawUnit,
                tonightDialPoint(c, r, nowMin)
            )

            // repères d'heures
            val lab = TextStyle(
                color = O.w(0x8CF3F2F7),
                fontSize = 10.sp,
                fontFamily = inter
            )
            // Labels at 0 h (top), 6 h (right) and 18 h (left), matching tonightDialAngle, which
            // maps minute 0 to −90°, 360 to 0° and 1080 to 180°.
            val l0 = measurer.measure("0 h", lab)
            drawText(l0, topLeft = Offset(c.x - l0.size.width / 2f, 4f * rawUnit))
            val l6 = measurer.measure("6 h", lab)
            drawText(
                l6,
                topLeft = Offset(
                    size.width - 6f * rawUnit - l6.size.width,
                    c.y - l6.size.height / 2f
                )
            )
            val l18 = measurer.measure("18 h", lab)
            drawText(l18, topLeft = Offset(6f * rawUnit, c.y - l18.size.height / 2f))
        }

        // centre dans le donut
        Column(
            Modifier.padding(top = 97.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Centre text sits 97 dp from the top, inside the ring.
            Text(
                if (late) "AU LIT MAINTENANT" else "AU LIT",
                style = OType.tileLabel.copy(
                    color = if (late) O.warn else O.w(0xBFF3F2F7),
                    letterSpacing = 1.4.sp
                )
            )
            Text(
                F.clock(bed),
                style = TextStyle(
                    color = O.w(Color.White),
                    fontSize = 42.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = sora,
                    fontFeatureSettings = "tnum",
                    lineHeight = 48.sp
                )
            )
            Text(
                "Nuit de ${F.hm(nightMin)}",
                style = OType.caption.copy(
                    color = O.text(0xFFD2C6FF),
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
    }
}

// Cadran de la nuit : minutes depuis minuit → degrés, minuit en haut (−90°).
private fun tonightDialAngle(m: Int): Float = -90f + (norm1440(m) * 360f / 1440f)
/**
 * Clockwise span from a to b.
 */
private fun tonightDialSweep(a: Int, b: Int): Float = norm1440(b - a) * 360f / 1440f
/**
 * Point on the ring at a minute of the day, using the same angle as the arcs, so the markers sit
 * on their ends.
 */
private fun tonightDialPoint(c: Offset, r: Float, m: Int): Offset {
    val rad = Math.toRadians(tonightDialAngle(m).toDouble())
    return Offset(c.x + cos(rad).toFloat() * r, c.y + sin(rad).toFloat() * r)
}

@Composable
private fun TonightNeedDialog(
    p: TonightPlan.Plan, sn: SleepNeed, effort: Int?, date: LocalDate,
    nav: DetailNav, onDismiss: () -> Unit,
) {
    // Rows follow the plan's need: goal, effort, debt and naps (the naps row only when non-zero),
    // giving the sleep needed; then awake time and latency, giving time in bed.
    val n = p.need
    val lines = buildList {
        add(NeedLine(' ', "Objectif de sommeil", baseNote(sn), F.hm(n.goal)))
        add(NeedLine('+', "Effort du jour", "(effort ${effort ?: 0})", "${n.effort} min"))
        add(NeedLine('+', "Dette de sommeil", debtNote(sn), "${n.debt} min"))
        if (n.naps > 0) add(NeedLine('−', "Siestes", null, "${n.naps} min"))
        add(NeedLine('=', "Sommeil nécessaire", null, F.hm(n.sleep)))
        add(NeedLine('+', "Éveils", "(efficacité ${(n.efficiency * 100).roundToInt()} %)", "${n.awake} min"))
        add(NeedLine('+', "Temps d'endormissement", null, "${n.latency} min"))
        add(NeedLine('=', "Temps au lit nécessaire", null, F.hm(n.inBed)))
    }
    // The same figures as one sentence, sent as context when the user asks for an explanation.
    val facts = "Sommeil nécessaire ce soir ${F.hm(n.sleep)} = objectif " +
        "${F.hm(n.goal)} + effort récent ${n.effort} min + dette ${n.debt} min − " +
        "siestes ${n.naps} min ; temps au lit ${F.hm(n.inBed)} (efficacité " +
        "${(n.efficiency * 100).roundToInt()} % → ${n.awake} min d'éveils, endormissement ${n.latency} min). " +
        "Au lit ${F.clock(p.bedtime)}, réveil ${F.clock(p.wake)}."
    // The breakdown bar is passed as the dialog's top slot, above the rows.
    NeedDialog(
        "Le calcul de ce soir",
        "Sommeil nécessaire ce soir",
        { TonightNeedDialogContent(n, p) },
        lines,
        "L'efficacité et l'endormissement viennent de tes 14 dernières nuits ; la dette se " +
            "rembourse par quart (1 h au plus par nuit).",
        {
            // The dialog is dismissed before asking, so the question opens without it on screen.
            onDismiss()
            nav.ask(
                "nudge:tonight-need:$date",
                "Explique-moi le calcul de mon sommeil nécessaire ce soir.\n\n⟦Contexte pour Halyn⟧\n$facts",
            )
        },
        onDismiss,
    )
}

// Night-plan dialog content: bedtime and wake times, the sleep timeline bar and its legend.
@Composable
private fun TonightNeedDialogContent(need: TonightPlan.Need, plan: TonightPlan.Plan) {
    Column(Modifier.padding(top = 18.dp)) {
        Row(Modifier.fillMaxWidth()) {
            Text(buildAnnotatedString {
                append("Au lit ")
                withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                    append(F.clock(plan.bedtime))
                }
            }, Modifier.weight(1f), style = OType.small)
            Text(buildAnnotatedString {
                append("Réveil ")
                withStyle(SpanStyle(color = O.text, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                    append("~" + F.clock(plan.wake))
                }
            }, style = OType.small)
        }

        // The drawing lambda is remembered per need, so it is rebuilt only when the figures
        // change.
        val drawBar: DrawScope.() -> Unit = remember(need) {{
            // Widths are shares of latency + sleep + awake, with at least 1 to avoid dividing by
            // zero. For example, 15 + 480 + 45 = 540 gives latency 15/540 of the width left after
            // the two gaps.
            val total = (need.latency + need.sleep + need.awake).coerceAtLeast(1).toFloat()
            val gap = 2.dp.toPx()
            val avail = size.width - 2 * gap
            val wLat = avail * need.latency / total
            val wAwk = avail * need.awake / total
            // Sleep takes whatever remains, so rounding never leaves a gap at the right end.
            val wSle = avail - wLat - wAwk
            val r = CornerRadius(size.height / 2, size.height / 2)
            // Segment d'endormissement : fond et hachures coupés net à droite du segment.
            clipRect(0f, 0f, wLat, size.height) {
                drawRoundRect(
                    color = O.w(0x14FFFFFF),
                    size = androidx.compose.ui.geometry.Size(wLat + 8.dp.toPx(), size.height),
                    cornerRadius = r
                )
                // Diagonal hatching starts one bar height to the left, so the first stroke already
                // covers the segment's corner. Strokes are 4 dp apart.
                var x = -size.height
                while (x < wLat) {
                    drawLine(
                        color = O.w(0x59FFFFFF),
                        start = Offset(x, size.height), end = Offset(x + size.height, 0f),
                        strokeWidth = 2.dp.toPx()
                    )
                    x += 4.dp.toPx()
                }
            }
            drawRoundRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(O.accent(0xFF7C8CFF), O.accent(0xFFB9A6FF)), startX = wLat + gap, endX = wLat + gap + wSle
                ),
                topLeft = Offset(wLat + gap, 0f),
                size = androidx.compose.ui.geometry.Size(wSle, size.height),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
            )
            // The awake rectangle starts 8 dp before its clip, so its left corners are cut off and
            // only the right end is rounded.
            clipRect(wLat + 2 * gap + wSle, 0f, size.width, size.height) {
                drawRoundRect(
                    color = O.accent(0x66D2C6FF),
                    topLeft = Offset(wLat + 2 * gap + wSle - 8.dp.toPx(), 0f),
                    size = androidx.compose.ui.geometry.Size(wAwk + 8.dp.toPx(), size.height),
                    cornerRadius = r
                )
            }
        }}
        Canvas(Modifier.padding(top = 6.dp).fillMaxWidth().height(12.dp).semantics {
            contentDescription = "Temps au lit ${F.hm(need.inBed)} : ${need.latency} min d'endormissement, " +
                "${F.hm(need.sleep)} de sommeil, ${need.awake} min d'éveils"
        }, onDraw = drawBar)

        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf(
                "Endormissement" to O.w(0x59FFFFFF),
                "Sommeil" to O.accent(0xFF8A98FF),
                "Éveils" to O.accent(0x80D2C6FF)
            ).forEach { (l, c) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(c))
                    Spacer(Modifier.width(5.dp))
                    Text(l, style = OType.micro.copy(color = O.text2))
                }
            }
        }
    }
}

@Composable
private fun QualityDialog(
    components: SleepComponents,
    summary: SleepSummary,
    score: Int,
    dipPct: Double?,
    norm: Double?,
    onDismiss: () -> Unit,
) {
    // Need minutes, used for the duration note and the stage targets. When null, those parts of
    // the notes are left out.
    val target = components.needMin
    val items = buildList {
        add(
            NeedLine(
                sign = ' ',
                label = "Durée · 40 %",
                note = "${F.hm(summary.asleepMin)} dormies" +
                    (target?.let { " sur ${F.hm(it)} de besoin" } ?: ""),
                value = qualityPoints(components.duration),
            ),
        )
        add(
            NeedLine(
                sign = ' ',
                label = "Efficacité · 10 %",
                note = "${(summary.efficiency * 100).roundToInt()} % du temps au lit passé à dormir",
                value = qualityPoints(components.efficiency),
            ),
        )
        // The continuity row appears only when a continuity score exists. Its note names the wake
        // count, with a plural "s" from 2 upward.
        components.continuity?.let { continuity ->
            val wakes = components.wakeCount
            add(
                NeedLine(
                    sign = ' ',
                    label = "Continuité · 15 %",
                    note = when (wakes) {
                        null -> "minutes éveillé dans la nuit"
                        0 -> "aucun réveil"
                        else -> "$wakes réveil${if (wakes > 1) "s" else ""} de 2 min ou plus"
                    },
                    value = qualityPoints(continuity),
                ),
            )
        }
        components.stages?.let { stages ->
            // Cibles : 12,5 % du besoin en sommeil profond, 21 % en paradoxal.
            val deepTarget = target?.let { " (cible ${F.hm((it * 0.125).roundToInt())})" }.orEmpty()
            val remTarget = target?.let { " (cible ${F.hm((it * 0.21).roundToInt())})" }.orEmpty()
            add(
                NeedLine(
                    sign = ' ',
                    label = "Phases · 5 %",
                    note = "profond ${F.hm(summary.deepMin ?: 0)}$deepTarget, " +
                        "paradoxal ${F.hm(summary.remMin ?: 0)}$remTarget",
                    value = qualityPoints(stages),
                ),
            )
        }
        // The heart-rate dip row appears when scored. Its note is left out when no dip percentage
        // is given.
        components.hrDip?.let { hrDip ->
            add(
                NeedLine(
                    sign = ' ',
                    label = "Baisse de FC · 5 %",
                    note = dipPct?.let { "FC de nuit ${it.roundToInt()} % sous ta FC de journée" },
                    value = qualityPoints(hrDip),
                ),
            )
        }
        // The schedule row adds the onset shift only when one exists.
        components.regularity?.let { regularity ->
            add(
                NeedLine(
                    sign = ' ',
                    label = "Horaire · 15 %",
                    note = "endormi à ${F.time(summary.onset)}" +
                        (components.onsetShiftMin?.let { ", ${qualityShift(it)}" }.orEmpty()) +
                        " ; régularité de tes couchers et levers",
                    value = qualityPoints(regularity),
                ),
            )
        }
        add(
            NeedLine(
                sign = ' ',
                label = "Endormissement · 5 %",
                note = "${summary.latencyMin} min pour t'endormir",
                value = qualityPoints(components.latency),
            ),
        )
        add(NeedLine(sign = '=', label = "Moyenne pondérée", note = null, value = qualityPoints(components.weighted)))
        // The short-night multiplier row appears only when it lowers the score. It is formatted
        // with a French decimal comma, such as "× 0,85".
        if (components.multiplier < 1.0) {
            add(
                NeedLine(
                    sign = '×',
                    label = "Nuit courte",
                    note = "durée sous 70 : 0,5 + 0,5 × durée / 70",
                    value = "× ${String.format(Locale.FRENCH, "%.2f", components.multiplier)}",
                ),
            )
        }
        // The final line is the score passed in. It is not recomputed from the rows above.
        add(NeedLine(sign = '=', label = "Qualité", note = null, value = score.toString()))
    }
    // Mention si la nuit est partiellement saisie à la main ou si la fin de nuit vient du téléphone.
    val partial = buildString {
        // Manual entry takes precedence over the phone fill, so only one of the two notes is
        // appended.
        if (summary.manualMin > 0) append(" Nuit en partie ajoutée : phases = tes moyennes, beaucoup moins fiable.")
        else if (summary.phoneFromMs != null) append(" Fin de nuit estimée par le téléphone.")
    }
    NeedDialog(
        kicker = "Le calcul de ta nuit",
        title = "Qualité $score",
        top = null,
        lines = items,
        caption = "Chaque ligne va de 0 à 100. L'efficacité juge la nuit (part du temps au lit passée à dormir), " +
            "pas ta forme : la récupération, elle, dépend surtout de ta VFC, de ta FC de nuit et de ce score " +
            "de sommeil.$partial",
        onAsk = null,
        onDismiss = onDismiss,
    )
}

/**
 * roundToInt rounds halves up, so 72.5 becomes "73".
 */
private fun qualityPoints(v: Double) = v.roundToInt().toString()

/**
 * Shifts under 20 minutes either way count as habitual. Otherwise the sign picks the word, so −45
 * reads as 45 minutes earlier.
 */
private fun qualityShift(shift: Int): String =
    when {
        kotlin.math.abs(shift) < 20 -> "à ton heure habituelle"
        else -> "${F.hm(kotlin.math.abs(shift))} plus ${if (shift > 0) "tard" else "tôt"} " +
            "que ton habitude"
    }

/**
 * Signed two-decimal text with a real minus sign and a French decimal comma: 0.5 gives "+0,50",
 * −0.375 gives "−0,38".
 */
private fun effect(v: Double): String = "${if (v >= 0) "+" else "\u2212"}${String.format(Locale.FRENCH, "%.2f", kotlin.math.abs(v))}"

@Composable
private fun RecoveryDialog(
    metrics: DayMetrics,
    components: RecoveryComponents,
    score: Int,
    sleepScore: Int?,
    baselines: Baselines,
    prevEffort: Int?,
    onDismiss: () -> Unit,
) {
    // Weights are indexed like the signed list below.
    val w = components.weights
    val zRhr = components.zRhr
    val zResp = components.zResp
    val zTemp = components.zTemp
    // Ligne par signal : signé (effet sur la récupération) + texte explicatif.
    val signed = listOf(
        components.zHrv,
        zRhr?.let { -it },
        components.zSleep,
        zResp?.let { -kotlin.math.abs(it) },
        zTemp?.let { -kotlin.math.abs(it) },
        components.zPrevEffort,
        components.zDebt,
    )
    // One row per non-null signal, in the same order as the components plate. Rows for absent
    // signals are left out.
    val items = buildList {
        // The !! on the effect is guaranteed by this check, since recoveryDialogEff is null only
        // when the signed value is.
        if (signed[0] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "VFC · ${recoveryPct(w, 0)}",
                    note = "${metrics.hrv?.let { F.n0(it) } ?: "—"} ms, " +
                        "habituelle ${baselines.lnHrv?.let { F.n0(exp(it.mean)) } ?: "—"} ms" +
                        if (components.hrvProvisional) " (base provisoire : ${components.hrvBaseNights} nuits)" else "",
                    value = effect(recoveryDialogEff(signed, w, 0)!!),
                ),
            )
        }
        // Heart-rate row: it uses night or resting heart rate and the matching baseline according
        // to hrNocturnal.
        if (signed[1] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "${if (components.hrNocturnal) "FC de nuit" else "FC au repos"} · ${recoveryPct(w, 1)}",
                    note = "${(if (components.hrNocturnal) metrics.nightHr else metrics.restingHr)
                        ?.let { F.n1(it) }} bpm, " +
                        "habituelle ${(if (components.hrNocturnal) baselines.nightHr else baselines.restingHr)
                            ?.let { F.n1(it.mean) }} bpm",
                    value = effect(recoveryDialogEff(signed, w, 1)!!),
                ),
            )
        }
        if (signed[2] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Sommeil · ${recoveryPct(w, 2)}",
                    note = "score ${sleepScore ?: "—"}, référence 70",
                    value = effect(recoveryDialogEff(signed, w, 2)!!),
                ),
            )
        }
        if (signed[3] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Respiration · ${recoveryPct(w, 3)}",
                    note = "${metrics.respiratory?.let { F.n1(it) }} /min, " +
                        "habituelle ${baselines.respiratory?.let { F.n1(it.mean) }} " +
                        "(tout écart compte)",
                    value = effect(recoveryDialogEff(signed, w, 3)!!),
                ),
            )
        }
        if (signed[4] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Température · ${recoveryPct(w, 4)}",
                    note = "écart ${metrics.skinTempDelta?.let { F.n1(it) }} °C " +
                        "(tout écart compte)",
                    value = effect(recoveryDialogEff(signed, w, 4)!!),
                ),
            )
        }
        if (signed[5] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Effort d'hier · ${recoveryPct(w, 5)}",
                    note = "effort ${prevEffort ?: "—"}, moyenne visée 40",
                    value = effect(recoveryDialogEff(signed, w, 5)!!),
                ),
            )
        }
        if (signed[6] != null) {
            add(
                NeedLine(
                    sign = ' ',
                    label = "Dette de sommeil · ${recoveryPct(w, 6)}",
                    note = "banque de sommeil de tes nuits d'affilée " +
                        "(2 h de dette = \u22121)",
                    value = effect(recoveryDialogEff(signed, w, 6)!!),
                ),
            )
        }
        // Sum of every effect, treating missing rows as 0. For example, +0.36 from HRV and −0.10
        // from heart rate give "+0,26".
        add(
            NeedLine(
                sign = '=',
                label = "Bilan",
                note = "somme des effets (0 = journée normale pour toi)",
                value = effect(signed.indices.sumOf { i -> recoveryDialogEff(signed, w, i) ?: 0.0 }),
            ),
        )
        // The final line shows the score passed in, as a percent.
        add(NeedLine(sign = '=', label = "Récupération", note = null, value = "$score %"))
    }
    NeedDialog(
        kicker = "Le calcul du jour",
        title = "Récupération $score %",
        top = null,
        lines = items,
        caption =
            "Chaque signal est comparé à ta normale : 1 = un écart habituel. " +
                "Un bilan de 0 donne environ 60 %, \u22121 environ 23 %, +1 environ 88 %. " +
                "Les signaux absents (température, VFC trop récente…) laissent leur poids aux autres.",
        onAsk = null,
        onDismiss = onDismiss,
    )
}

/**
 * Weight as a whole percent, 0 when missing: 0.275 gives "28 %".
 */
private fun recoveryPct(w: List<Double>, i: Int) = "${((w.getOrNull(i) ?: 0.0) * 100).roundToInt()} %"

/**
 * Signed value at [i] weighted by `w[i]` (0.0 when the weight is missing); null where the signed value is null.
 */
private fun recoveryDialogEff(signed: List<Double?>, w: List<Double>, i: Int): Double? =
    signed[i]?.times(w.getOrNull(i) ?: 0.0)

@Composable
private fun EffortDialog(
    d: DayMetrics,
    score: Int,
    mean: Double?,
    onDismiss: () -> Unit,
) {
    // Default mean of 60 when no ready baseline exists. The note tells the user which case
    // applies.
    val m = mean ?: 60.0
    // The steps line wins only when strictly above the heart-rate load. The row shows the larger
    // of the two, never their sum.
    val stepsWin = d.stepsTrimp > d.dailyHrTrimp
    NeedDialog(
        kicker = "Le calcul du jour",
        title = "Effort $score %",
        top = null,
        caption = "Une journée égale à ta moyenne donne 40 %, le double environ 63 %, le triple 80 %. " +
            "Le quotidien prend le plus grand de ta FC hors séance et de tes pas (100 pas ≈ 1 min de marche) : les deux ne s'additionnent pas.",
        lines = listOf(
            NeedLine(
                sign = ' ',
                label = "Séances",
                note = if (d.workouts.isEmpty()) "aucune séance"
                else d.workouts.joinToString { it.typeLabel } + " (FC pendant l'effort)",
                value = F.n0(d.workoutTrimp),
            ),
            NeedLine(
                sign = '+',
                label = "Quotidien",
                note = if (stepsWin) F.n0(d.stepsOutside) + " pas hors séance (plus que ta FC n'en a vu)"
                else "FC hors séance (marche, escaliers, journée)",
                value = F.n0(max(d.dailyHrTrimp, d.stepsTrimp)),
            ),
            NeedLine(sign = '=', label = "Charge du jour", note = null, value = F.n0(d.trimp)),
            NeedLine(
                sign = ' ',
                label = "Ta charge moyenne",
                note = if (mean == null) "valeur par défaut (pas encore assez de jours)"
                else "moyenne de tes jours récents",
                value = F.n0(m),
            ),
            NeedLine(
                sign = '=',
                label = "Effort",
                note = "40 × log2(1 + charge / moyenne)",
                value = "$score %",
            ),
        ),
        onAsk = null,
        onDismiss = onDismiss,
    )
}

@Composable
private fun NeedDialog(
    kicker: String,
    title: String,
    top: (@Composable ColumnScope.() -> Unit)?,
    lines: List<NeedLine>,
    caption: String,
    onAsk: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // Turning off the platform default width lets the content set its own width, capped at 420 dp
    // with 20 dp side margins.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        NeedDialogContent(kicker, title, top, caption, lines, onAsk, onDismiss)
    }
}

/** Content of the need dialog: kicker, title, optional top slot, sign lines, caption and the action row. */
@Composable
private fun NeedDialogContent(
    kicker: String,
    title: String,
    top: (@Composable ColumnScope.() -> Unit)? = null,
    caption: String,
    lines: List<NeedLine>,
    onAsk: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The glow is drawn after the clip, so it stays inside the rounded card.
    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(O.surface(0xF21C1E2AL))
            .drawBehind {
                // Accent glow centred near the top-right corner
                val cc = Offset(size.width * 0.92f, 0f)
                val rr = 150.dp.toPx()
                drawCircle(
                    Brush.radialGradient(
                        listOf(O.accent(0x407C8CFFL), O.accent(0x0F7C8CFFL), Color.Transparent),
                        cc,
                        rr,
                    ),
                    rr,
                    cc,
                )
            }
            .border(1.dp, O.w(0x1AFFFFFFL), RoundedCornerShape(28.dp))
            .padding(22.dp),
    ) {
        Text(
            kicker.uppercase(),
            style = OType.tileLabel.copy(color = O.text(0xFFB9A6FFL), letterSpacing = 1.2.sp),
        )
        Text(title, style = OType.sheetTitle, modifier = Modifier.padding(top = 4.dp))
        // The optional top slot, such as the tonight timeline bar, goes between the title and the
        // rows.
        top?.invoke(this)
        Column(
            modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Rows marked '=' are taller, tinted and outlined. A row right after one gets 8 dp of
            // extra space above it.
            lines.forEachIndexed { index, line ->
                val resultLine = line.sign == '='
                val afterResult = index > 0 && lines[index - 1].sign == '='
                Row(
                    modifier = (
                        if (resultLine) Modifier
                            .padding(top = 4.dp)
                            .fillMaxWidth()
                            .height(42.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Brush.horizontalGradient(
                                listOf(O.accent(0x2E7C8CFFL), O.accent(0x14B9A6FFL)),
                            ))
                            .border(1.dp, O.accent(0x38B9A6FFL), RoundedCornerShape(16.dp))
                            .padding(horizontal = 10.dp)
                        else Modifier
                            .padding(top = if (afterResult) 8.dp else 0.dp)
                            .fillMaxWidth()
                            .height(30.dp)
                        ),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The first row always gets the empty outlined dot, whatever its sign.
                    SignDot(line.sign, first = index == 0)
                    val labelStyle = if (resultLine) OType.bodyStrong else OType.body
                    Text(
                        line.label,
                        style = labelStyle.copy(
                            color = if (resultLine) O.text else O.w(0xFFE6E5ECL),
                            fontSize = 14.sp,
                        ),
                        maxLines = 1,
                    )
                    // The note fills the space between label and value, clipped to it. The marquee
                    // scrolls notes that are too long to fit, after a 1.2 s delay.
                    Box(Modifier.weight(1f).clipToBounds(), contentAlignment = Alignment.TopStart) {
                        line.note?.let {
                            Text(
                                it,
                                style = labelStyle.copy(
                                    color = O.text3,
                                    fontSize = 14.sp,
                                ),
                                maxLines = 1,
                                modifier = Modifier.basicMarquee(
                                    iterations = Int.MAX_VALUE,
                                    initialDelayMillis = 1200,
                                    velocity = 30.dp,
                                ),
                            )
                        }
                    }
                    Text(
                        line.value,
                        style = OType.numberSmall.copy(
                            color = if (resultLine) O.accent(0xFFB9A6FFL) else O.text,
                            fontSize = if (resultLine) 18.sp else 15.sp,
                        ),
                    )
                }
            }
        }
        Text(
            caption,
            style = OType.small.copy(color = O.text3, lineHeight = 17.sp),
            modifier = Modifier.padding(top = 14.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The ask button appears only with a callback, so dialogs without one show a single
            // full-width "Compris" button.
            if (onAsk != null) {
                OrbeGhostButton("Demander à Halyn", onAsk, Modifier.weight(1f), height = 50.dp)
            }
            Row(
                modifier = Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(nightGrad)).coachClickable(onClick = onDismiss),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) { Text("Compris", style = OType.bodyStrong.copy(color = nightInk, fontWeight = FontWeight.Bold)) }
        }
    }
}

// Draws one sign cell: an outlined empty circle for the first cell or a blank sign,
// a gradient dot for '=', and a tinted dot holding the sign otherwise.
@Composable
private fun SignDot(sign: Char, first: Boolean) {
    // Cell choice by sign: an outlined empty circle for the first row or a blank sign, a gradient
    // dot holding "=" for results, and a tinted dot holding the sign otherwise.
    val size = 22.dp
    val mod = Modifier
        .size(size)
        .clip(CircleShape)
    when {
        first || sign == ' ' -> {
            Box(
                modifier = mod.border(1.5.dp, O.accent(0x80d2c6ff), CircleShape)
            )
        }
        sign == '=' -> {
            Box(
                modifier = mod.background(
                    Brush.linearGradient(listOf(
                        O.accent(0xff7c8cff), O.accent(0xffb9a6ff)
                    ))
                ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "=",
                    style = OType.numberSmall.copy(
                        color = nightInk, fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                )
            }
        }
        else -> {
            // Only the Unicode minus (U+2212) gets the distinct tint. An ASCII hyphen would fall
            // into the neutral style.
            val isMinus = sign == '\u2212'
            val bg = if (isMinus) O.accent(0x245bd68a) else O.w(0x14ffffff)
            val fg = if (isMinus) O.normalSoft else O.accent(0xffd2c6ff)
            Box(modifier = mod.background(bg), contentAlignment = Alignment.Center) {
                Text(text = sign.toString(), style = OType.numberSmall.copy(color = fg, fontSize = 14.sp))
            }
        }
    }
}

/**
 * Score gauge dial: a canvas gauge with the kicker, the value (with an optional
 * percent sign) and an optional subtitle stacked from [contentTop].
 */
@Composable
private fun ScoreDial(
    value: Int?,
    colors: List<Color>,
    rising: Boolean,
    size: Dp,
    viewBox: Float,
    r: Float,
    stroke: Float,
    backdrop: Color,
    backdropR: Float,
    kicker: String,
    sub: String?,
    subColor: Color,
    numberSize: TextUnit,
    contentTop: Dp,
    description: String,
    modifier: Modifier = Modifier,
    target: IntRange? = null,
    marker: Int? = null,
    percent: Boolean = true,
    trackAlpha: Float = 0.12f,
    kickerSize: TextUnit = 11.sp,
    decor: DrawScope.(Float) -> Unit,
) {
    // The merged semantics make the dial read as its single description, instead of the kicker,
    // number and subtitle separately.
    Box(
        modifier = modifier
            .size(size)
            .semantics(mergeDescendants = true) { contentDescription = description },
        contentAlignment = Alignment.TopCenter,
    ) {
        // The ring, backdrop, target, marker and decor are all drawn by drawScoreDial on a
        // full-size canvas behind the text.
        Canvas(Modifier.fillMaxSize()) {
            drawScoreDial(
                viewBox, backdrop, backdropR, target, r, marker, stroke, trackAlpha,
                value, rising, colors, decor,
            )
        }
        Column(
            modifier = Modifier.padding(top = contentTop),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                kicker,
                style = OType.tileLabel.copy(
                    color = O.w(0xBFF3F2F7),
                    fontSize = kickerSize,
                    letterSpacing = 1.4.sp,
                ),
            )
            // A dash replaces a null value. The percent sign follows after a thin space, in a
            // smaller dimmed span, only for real values with percent on.
            val number = buildAnnotatedString {
                append(value?.toString() ?: "\u2014")
                if (percent && value != null) {
                    withStyle(SpanStyle(color = O.w(0xB3FFFFFF), fontSize = 22.sp)) {
                        append("\u2009%")
                    }
                }
            }
            // The line height is set 2 sp above the number size, so the tall number does not add
            // extra space around itself.
            Text(
                number,
                style = TextStyle(
                    color = O.w(Color.White),
                    fontSize = numberSize,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = sora,
                    fontFeatureSettings = "tnum",
                    lineHeight = (numberSize.value + 2f).sp,
                ),
            )
            sub?.let {
                Text(
                    it,
                    maxLines = 1,
                    style = OType.caption.copy(color = subColor, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

/**
 * Stat card with a tinted icon, a one-line label, a value with an optional unit,
 * an optional sub-line and an optional extra slot.
 */
@Composable
private fun StatTile(
    label: String,
    icon: ImageVector,
    iconTint: Color,
    value: String,
    unit: String?,
    sub: String?,
    subColor: Color,
    modifier: Modifier,
    extra: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Stat tile layout: an icon and label row, the value with its unit, an optional sub-line, and
    // an optional slot such as a range bar.
    val tileShape = RoundedCornerShape(20.dp)
    Column(
        modifier = modifier
            .clip(tileShape)
            .background(O.plate)
            .border(1.dp, O.w(0x1AFFFFFFL), tileShape)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, modifier = Modifier.size(13.dp), tint = iconTint)
            Spacer(Modifier.width(5.dp))
            Text(
                label,
                style = OType.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier,
            )
        }
        // The unit is appended in a smaller, lighter span after the value.
        Text(
            buildAnnotatedString {
                append(value)
                // The unit is left out when the value is the em-dash placeholder.
                if (value != "\u2014" && unit != null) {
                    withStyle(
                        SpanStyle(
                            color = O.text2,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = inter,
                        ),
                    ) { append(" $unit") }
                }
            },
            style = OType.number,
            maxLines = 1,
            modifier = Modifier.padding(top = 4.dp),
        )
        // The sub-line is bold only when given a colour other than the muted default.
        if (sub != null) {
            Text(
                sub,
                style = OType.micro.copy(
                    color = subColor,
                    fontWeight = if (subColor != O.text3) FontWeight.SemiBold else FontWeight.Normal,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
        if (extra != null) {
            extra()
        }
    }
}

@Composable
private fun RangeTile(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    value: String?,
    unit: String,
    st: Status,
    range: ClosedFloatingPointRange<Float>?,
    current: Float?,
    fmt: (Float) -> String,
    modifier: Modifier,
) {
    // Range tile: value and status word on one row, then a range bar with its end labels, or a
    // message when the range is missing.
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(O.plate)
            .border(width = 1.dp, color = O.w(0x1AFFFFFF), shape = shape)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(14.dp), tint = O.recoverySoft)
            Spacer(Modifier.width(6.dp))
            Text(
                label,
                style = OType.small,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                buildAnnotatedString {
                    // A null value shows a dash without the unit.
                    append(value ?: "—")
                    if (value != null) {
                        withStyle(
                            SpanStyle(
                                color = O.text2,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = inter,
                            )
                        ) { append(" $unit") }
                    }
                },
                modifier = Modifier.weight(1f),
                maxLines = 1,
                style = OType.number.copy(fontSize = 24.sp, lineHeight = 28.sp),
            )
            // Le mot d'état n'est affiché que si statusWord en renvoie un.
            val mot = statusWord(st)
            if (mot != null) {
                Text(
                    mot,
                    style = OType.small.copy(color = orbeStatusColor(st), fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
        }
        // The range labels use fmt, so the HRV tile shows whole milliseconds.
        if (range != null) {
            RangeBar(range, current,
                modifier = Modifier.padding(top = 10.dp),
                barHeight = 5.dp, dot = 11.dp)
            // Libellés sous la rampe — discrets (micro), posés à ses extrémités puis au milieu.
            Row(modifier = Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.Top) {
                Text(fmt(range.start), style = OType.micro)
                Text("ta plage", style = OType.micro.copy(textAlign = TextAlign.Center), modifier = Modifier.weight(1f))
                Text(fmt(range.endInclusive), style = OType.micro)
            }
        } else {
            // With a value but no range the baseline is still being computed. With no value there
            // is no measure.
            Text(
                if (value != null) "Plage en cours de calcul" else "Pas de mesure",
                style = OType.micro,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

/**
 * Neutral has no word, NORMAL reads "Normal", and any other status uses its own label.
 */
private fun statusWord(s: Status): String? = when (s) {
    Status.NORMAL -> "Normal"
    Status.NEUTRAL -> null
    else -> s.label
}

/** Jauge : plage normale sur une piste, et un curseur-point marquant où tu te situes.
 * Pleine largeur, marges à droite/gauche. */
@Composable
private fun RangeBar(
    range: ClosedFloatingPointRange<Float>, current: Float?,
    modifier: Modifier = Modifier,
    barHeight: Dp, dot: Dp
) {
    BoxWithConstraints(modifier.fillMaxWidth().height(dot)) {
        // The span is at least 0.001, so a zero-width range does not divide by zero below.
        val span = (range.endInclusive - range.start).coerceAtLeast(0.001f)
        // Marges : 55 % à gauche, 45 % à droite, élargies si la valeur déborde.
        val lo = minOf(range.start - span * 0.55f, (current ?: range.start) - span * 0.10f)
        // A value of 90 on the same range moves the right end to 92, so the dot stays inside the
        // bar.
        val hi = maxOf(range.endInclusive + span * 0.45f, (current ?: range.endInclusive) + span * 0.10f)
        // Position relative (0..1) d'une valeur sur la jauge.
        fun f(v: Float) = ((v - lo) / (hi - lo)).coerceIn(0f, 1f)
        val w = maxWidth

        Box(Modifier.align(Alignment.CenterStart).fillMaxWidth().height(barHeight)
            .clip(RoundedCornerShape(50)).background(O.w(0x1AFFFFFF)))
        // The normal band is offset and sized by its relative ends on the measured width.
        Box(Modifier.align(Alignment.CenterStart).offset(x = w * f(range.start))
            .width(w * (f(range.endInclusive) - f(range.start)))
            .height(barHeight).clip(RoundedCornerShape(50))
            .background(O.normal.copy(alpha = 0.5f)))
        if (current != null) {
            // The dot is centred on the value, then clamped so it never extends past either end of
            // the bar.
            val x = (w * f(current) - dot / 2).coerceIn(0.dp, w - dot)
            Box(Modifier.align(Alignment.CenterStart).offset(x = x).size(dot)
                .clip(CircleShape).background(O.surface(0xFF191A26))
                .padding(2.dp).clip(CircleShape).background(O.text))
        }
    }
}

/** État vide (aucun article) : pas une rangée vierge, un indice discret. */
@Composable
private fun EmptyPlate(icon: ImageVector, text: String, color: Color = O.plate) {
    // Empty-state row with a muted icon and a caption. The background colour can be overridden, as
    // the night page does.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 54.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(color)
            .border(1.dp, O.border, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = O.text3)
        Spacer(Modifier.width(12.dp))
        Text(text, style = OType.caption)
    }
}

/**
 * Where the base need comes from: profile entry first, then learned with its night count,
 * otherwise the default.
 */
fun baseNote(n: SleepNeed) = when {
    n.manual -> "(saisi dans ton profil)"
    n.learned -> "(appris sur ${n.baseNights} nuits)"
    else -> "(par défaut)"
}

/**
 * With debt, states the quarter repaid, capped at one hour a night. Zero or negative debt reads as
 * no debt.
 */
fun debtNote(n: SleepNeed) = when {
    n.debtMin > 0 -> "(¼ de ta dette de ${F.hm(n.debtMin)}, max 1 h par nuit)"
    else -> "(pas de dette)"
}

/**
 * Text follows the sign of the bank: null for too few consecutive nights, negative for debt,
 * positive for ahead, zero for balanced.
 */
fun bankText(bank: Int?) = when {
    bank == null -> "Banque de sommeil : pas assez de nuits d'affilée pour la calculer (3 au moins). Une nuit sans montre casse la série ; tant qu'elle manque, pas de dette comptée."
    bank < 0 -> "Banque de sommeil (nuits d'affilée, 14 au plus, les nuits récentes pèsent plus) : dette de ${F.hm(-bank)} face à ton besoin de base. On en rembourse un quart par nuit, 1 h au plus : une dette se rattrape sur plusieurs nuits."
    bank > 0 -> "Banque de sommeil (nuits d'affilée) : ${F.hm(bank)} d'avance sur ton besoin de base."
    else -> "Banque de sommeil (nuits d'affilée) : à l'équilibre."
}

/**
 * No extra sentence for a need entered by hand. Otherwise it explains the learned median or the 8
 * h default.
 */
fun baseExplain(n: SleepNeed): String = when {
    n.manual -> ""
    n.learned -> " Le besoin de base est la durée médiane des nuits qui ont précédé tes meilleures récupérations, sur tes 6 derniers mois (sans les nuits de rattrapage après une dette)."
    else -> " Le besoin de base vaut 8 h tant qu'il n'y a pas assez de nuits pour l'apprendre (15 nuits avec une récupération mesurée), ou que tu ne l'as pas saisi dans Réglages › Profil."
}
