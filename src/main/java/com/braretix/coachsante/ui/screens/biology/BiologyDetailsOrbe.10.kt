/*
 * Renders the detail screen for one biomarker, looked up by its key in OTHER_MARKERS, from the
 * latest HealthState. The current period and last shown day are held as local state, and the trend
 * chart's callbacks change them. Each change recomputes the date window, the readings inside it,
 * the latest value and the band that value falls in. These feed a lazy list of hero, cells, chart,
 * an optional interval plate, an optional explanation and the trend list. The header's info button
 * scrolls that same list to the explanation.
 */
package com.braretix.coachsante.ui.screens.biology

// Left out of the build: a second BiomarkerDetailOrbe(marker, healthState, ...) written for another model (Period.ONE_MONTH..ALL, OTHER_MARKERS, BioMarker.entries, HealthState.age); nothing calls it, and BiologyDetailsOrbe.kt keeps the AppContainer entry that BiologyDetails.kt calls.

import androidx.compose.ui.graphics.Color
import com.braretix.coachsante.ui.orbe.O
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.data.prefs.Sex
import com.braretix.coachsante.scoring.BioAge
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.screens.activity.ActivityMetrics
import com.braretix.coachsante.ui.screens.activity.IntervalSpec
import com.braretix.coachsante.ui.screens.activity.Period
import java.time.LocalDate
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.scoring.BioMarker
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbeDetailScaffold
import com.braretix.coachsante.ui.orbe.OrbeFrame
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.screens.activity.Band
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyItemScope
import com.braretix.coachsante.ui.F
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.sora
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.bio.BloodStore
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import com.braretix.coachsante.bio.BloodTest
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.OrbeGhostButton
import com.braretix.coachsante.ui.theme.Inter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import kotlin.ranges.coerceIn
import androidx.compose.ui.unit.Dp

/**
 * When intervalEpochDay is given, it sets the initial last shown day and also turns on the
 * interval item; otherwise the window ends today and no interval plate is shown.
 */
@Composable
fun BiomarkerDetailOrbe(
    marker: String,
    healthState: StateFlow<HealthState>,
    initialPeriod: Period? = null,
    intervalEpochDay: Long? = null,
    onBack: () -> Unit,
) {
    val state by healthState.collectAsState()
    // Remembered once, so the default end day stays fixed while the screen stays composed, even
    // across midnight.
    val today = remember { LocalDate.now() }
    // Période de l'écran : celle fournie, sinon 1 mois.
    var period by remember { mutableStateOf(initialPeriod ?: Period.ONE_MONTH) }
    // Dernier jour affiché (epoch day) ; par défaut aujourd'hui.
    var endDay by remember { mutableLongStateOf(intervalEpochDay ?: today.toEpochDay()) }
    // The scope and the list state are shared with the info button, which launches the scroll on
    // this list.
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()

    // An unknown key ends composition here and draws nothing; the remember calls above still run
    // first, so their order stays the same on every pass.
    val m = OTHER_MARKERS.firstOrNull { it.key == marker } ?: return
    // Matched by enum name; when there is no match, norm, bands, band and zone are all null and
    // the status label is empty.
    val bioMarker = BioMarker.entries.firstOrNull { it.name == m.name }
    val explanation: Pair<String, String>? = m.explanation
    val end = LocalDate.ofEpochDay(endDay)
    // Rebuilt from the current period and end, so picking another period or day in the chart also
    // changes the interval plate.
    val interval: IntervalSpec? = intervalEpochDay?.let { IntervalSpec.of(period, end) }
    // from is an exclusive lower bound: ONE_WEEK with end day E keeps days E-6 through E, seven
    // days in all; ALL uses LocalDate.MIN so every dated point passes.
    val from = when (period) {
        Period.ONE_WEEK -> end.minusDays(7)
        Period.ONE_MONTH -> end.minusMonths(1)
        Period.THREE_MONTHS -> end.minusMonths(3)
        Period.SIX_MONTHS -> end.minusMonths(6)
        Period.ONE_YEAR -> end.minusYears(1)
        Period.ALL -> LocalDate.MIN
    }
    val to = end
    val series = biomarkerSeries(state, m)
    // The last element of this filtered list, in series order, is taken as the current reading.
    val inWin = series.filter { it.first > from && it.first <= to }
    val lastPt = inWin.lastOrNull()
    val last = lastPt?.second
    val age = state.age
    val norm = bioMarker?.norm(age)
    val dir = m.direction
    val bands: List<Band>? = bioMarker?.bands(age)
    // Picks the first band whose upTo is at least the value; with bands at 50, 80 and
    // Double.MAX_VALUE, 65 falls in the second band and exactly 50 falls in the first.
    val band = last?.let { v -> bands?.firstOrNull { v <= it.upTo } }
    // Shows a dash when the window holds no reading.
    val headline = last?.let { m.format(it) } ?: "—"
    val unitShown = m.unitLabel
    val statusLabel = band?.label.orEmpty()
    // Falls back to the first effort tone when there is no band.
    val statusColor = band?.let { orbeTone(it.color) } ?: O.effort[0]

    OrbeFrame {
        OrbeDetailScaffold(
            header = {
                OrbeDetailHeader(
                    title = m.label,
                    onBack = onBack,
                    subtitle = bioMarker?.let { "${it.category.label} · biomarqueur de l'âge" }
                        ?: when (m) {
                            // Subtitle used only when the marker has no BioMarker counterpart.
                            OtherMarker.HRV, OtherMarker.RHR -> "Référence lissée sur 7 jours"
                            else -> "Composition corporelle"
                        },
                    trailing = if (explanation != null) {
                        {
                            // Items are hero 0, cells 1, chart 2, then interval 3 when present, so
                            // the explanation title sits at 4 with an interval and at 3 without.
                            // Keying remember on interval rebuilds the lambda when that index
                            // shifts.
                            GlassButton(
                                Lucide.info,
                                explanation.first,
                                remember(scope, list, interval) {
                                    {
                                        // Fait défiler jusqu'à la section d'explication.
                                        scope.launch { list.animateScrollToItem(if (interval != null) 4 else 3) }
                                    }
                                },
                            )
                        }
                    } else {
                        // A null trailing slot means the header shows no info button.
                        null
                    },
                )
            },
        ) {
            OrbePage(state = list) {
                item("hero") {
                    BioHero(lastPt, headline, unitShown, statusLabel, statusColor)
                }
                item("cells") {
                    BioMarkerCells(bioMarker, inWin, norm, last, age, m, dir, unitShown)
                }
                item("chart") {
                    val first = inWin.firstOrNull()
                    val lastW = inWin.lastOrNull()
                    // Needs at least two readings in the window; readings of 60 then 54 give a
                    // change of -6.
                    val change = if (first != null && lastW != null && inWin.size >= 2) {
                        lastW.second - first.second
                    } else {
                        null
                    }
                    // Zone de référence du graphe : bornes de la tranche courante.
                    val zone = band?.let { b ->
                        val lower = bands!!.getOrNull(bands.indexOf(b) - 1)?.upTo
                        // Double.MAX_VALUE marks an open-ended top band, which gets no upper
                        // bound.
                        val upper = b.upTo.takeIf { it != Double.MAX_VALUE }
                        // The label prefers the lower bound, for example "label · dès 50" for a
                        // band above 50. It falls back to the upper bound, and it is null when the
                        // band has neither.
                        val label = lower?.let { "${b.label} · dès ${m.format(it)}" }
                            ?: upper?.let { "${b.label} · jusqu'à ${m.format(it)}" }
                        ChartZone(lower, upper, label, orbeTone(b.color))
                    }
                    OrbePlate(
                        modifier = Modifier.fullBleed(4.dp).padding(top = 14.dp),
                        radius = 28.dp,
                        color = O.plateStrong,
                        glow = O.effort[0],
                        glowAlignment = Alignment.TopCenter,
                        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp),
                        spacing = 0.dp,
                    ) {
                        // The chart gets the full series plus the window. Its period and endDay
                        // setters trigger recomposition, which recomputes from, inWin, band and
                        // interval.
                        BioTrendChart(
                            series, m, unitShown, zone, norm, from, to, last,
                            period, { period = it }, endDay, { endDay = it }, end,
                            inWin, change, dir,
                        )
                    }
                }
                // Inserting this item shifts the explanation items down by one, which is why the
                // scroll target above depends on interval.
                if (interval != null) {
                    item("interval") {
                        IntervalPlate(interval, m)
                    }
                }
                if (explanation != null) {
                    // The title and body are separate items so that the title has a fixed index to
                    // scroll to.
                    val (title, body) = explanation
                    item("eh") {
                        Box(Modifier.padding(top = 18.dp, bottom = 10.dp)) {
                            BioSectionTitle(title)
                        }
                    }
                    item("eb") {
                        BioTextPlate(body, Modifier.fullBleed(4.dp))
                    }
                }
                // Receives the whole series, not just the windowed readings.
                item("trends") {
                    BioTrendList(series, m)
                }
            }
        }
    }
}
