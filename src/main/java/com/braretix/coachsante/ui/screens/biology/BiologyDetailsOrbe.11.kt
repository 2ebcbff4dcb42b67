/*
 * Renders a detail page for one blood marker: it finds the marker by key, reads the tests from the
 * view model's bloodTests flow, and turns each test carrying that marker into a date-to-value
 * pair. The newest pair drives the headline, status text and tone. A reference band widened to
 * cover every recorded value feeds the "Période optimale" row. A chosen period sets a window
 * ending today that limits which values count toward the change figure. Period state lives in the
 * outer composable and only changes through the callback handed to BloodMarkerTrendContent.
 */
package com.braretix.coachsante.ui.screens.biology

// Left out of the build: a second BloodMarkerOrbe(markerKey, viewModel: BioViewModel, ...) and its BloodMarkerTrendContent, written for another model (BioViewModel, BloodMarker.fmt/isGood/referenceLow, Period.Y1/Y2, OrbeScaffold); nothing calls it, and BiologyDetailsOrbe.kt keeps the AppContainer entry that BiologyDetails.kt calls. Its BloodRangePlate stays in BiologyDetailsOrbe.kt.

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

// Detail screen for one blood marker: header, latest value, reference range and trend.
@Composable
fun BloodMarkerOrbe(markerKey: String, viewModel: BioViewModel, onBack: () -> Unit, onAdd: () -> Unit) {
    // Collecting with the lifecycle stops updates while the screen is stopped, and the list shown
    // is whatever the flow last held.
    val tests by viewModel.bloodTests.collectAsStateWithLifecycle()
    // An unknown key makes the whole page emit nothing, not an error screen.
    val m = BloodMarker.values().firstOrNull { it.key == markerKey } ?: return

    // The pairs keep the order of the tests list, so "last" below is simply the final matching
    // test in that list.
    val pts = tests.filter { it.hasValue(m) }.map { it.date to it.findByTitle(m.title)!!.value!!.toDouble() }
    val last = pts.lastOrNull()
    val headline = last?.let { m.fmt(it.second) } ?: "—"
    // isGood is checked against the latest value only, so older out-of-range results never change
    // the status.
    val status = if (last == null) "—" else if (m.isGood(last.second)) "✓ OK" else "⚠ ÉCART"
    // The three tones match the three status cases: no value, a value that passes isGood, and any
    // other value.
    val tone = when {
        last == null -> Color(0xFF7A8A92)
        m.isGood(last.second) -> Color(0xFF9BC269)
        else -> Color(0xFFF59E0B)
    }

    // Plain remember keeps the period only while this composable stays in composition, so it
    // starts again at Y1 when the screen is recreated.
    var period by remember { mutableStateOf(Period.Y1) }
    var endDay by remember { mutableLongStateOf(LocalDate.now().toEpochDay()) }

    // Each bound falls back from the marker's reference limit to the extreme recorded value and
    // then to 0.0. rlo and rhi then stretch the band to take in every value. For example, with
    // reference 4–6 and values 3.5 and 7, the band becomes 3.5–7 (as formatted by fmt).
    // adultValueText is shown only when the widened bounds do not overlap.
    OrbeScaffold(onBack = onBack, ambient = false) {
        val series = pts.map { it.first to it.second }
        val lo = m.referenceLow?.toDouble() ?: pts.minOfOrNull { it.second } ?: 0.0
        val hi = m.referenceHigh?.toDouble() ?: pts.maxOfOrNull { it.second } ?: 0.0
        val rlo = Math.min(lo, pts.minOfOrNull { it.second } ?: lo)
        val rhi = Math.max(hi, pts.maxOfOrNull { it.second } ?: hi)
        val optimal = if (lo <= rhi && hi >= rlo) "${m.fmt(rlo)}–${m.fmt(rhi)}" else m.adultValueText
        val end = LocalDate.ofEpochDay(endDay)
        // Y1 looks back 365 days and Y2 looks back 730; any other period looks back 1095. For Y2
        // with today at epoch day 20000, the window starts at day 19270.
        val start = endDay - if (period == Period.Y1) 365 else if (period == Period.Y2) 730 else 1095
        val from = LocalDate.ofEpochDay(start)
        val to = end

        // The short name replaces the label only when the label is over 22 characters and the
        // short form is shorter. The Scaffold's padding goes to the list as content padding, so
        // rows are not hidden behind the header.
        Scaffold(
            topBar = {
                // Header
                OrbeDetailHeader(
                    title = m.short.takeIf { it.length < m.label.length && m.label.length > 22 } ?: m.label,
                    onBack = onBack,
                    kicker = "Bilan sanguin · marqueur de l'âge",
                    trailing = {
                        GlassButton(Lucide.plus, "Ajouter un bilan sanguin", onAdd)
                    },
                )
            },
        ) { padding ->
            LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp), contentPadding = padding) {

                // Status hero
                item {
                    // When no test has this marker, the hero shows a dash for both value and
                    // status and "Aucun bilan" instead of a date.
                    Box(Modifier.padding(top = 14.dp)) {
                        BioMetricHero(
                            dateLabel = last?.let { "Bilan du ${longFmt.format(it.first)}" } ?: "Aucun bilan",
                            value = headline,
                            unit = m.unit,
                            status = status,
                            tone = tone,
                        )
                    }
                }

                // Range plate
                item {
                    // A null value is passed when there is no test, so the plate must cope with
                    // having no marker position.
                    BloodRangePlate(m = m, value = last?.second,
                        modifier = Modifier.fullBleed(4.dp).padding(top = 14.dp))
                }

                // Trend plate
                item {
                    // Both window ends are inclusive, so a test dated exactly on the start day or
                    // today counts.
                    val inWin = pts.filter { it.first >= from && it.first <= to }
                    val first = inWin.firstOrNull()
                    // The change subtracts the window's first value from the overall latest value,
                    // and needs at least two values in the window. For example, values 5.0 then
                    // 5.6 give +0.6. With one value the change is null and shows as a dash.
                    val change = if (first != null && last != null && inWin.size >= 2) last.second - first.second else null
                    OrbePlate(
                        modifier = Modifier.fullBleed(4.dp).padding(top = 14.dp),
                        radius = 28.dp,
                        fill = O.plateStrong,
                        topRule = BioO.pink,
                        alignment = Alignment.TopStart,
                        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp),
                        spacing = 0.dp,
                    ) {
                        // Changing the period writes the outer state, which recomputes the window
                        // and the change on the next composition.
                        BloodMarkerTrendContent(m = m, optimal = optimal,
                            period = period, onPeriodChange = { period = it }, change = change)
                    }
                }
            }
        }
    }
}

/**
 * Lays out the trend plate body: a title, the signed change with its caption, a tappable period
 * chip, and the widened band row. It holds no state and reports period taps only through
 * onPeriodChange.
 */
@Composable
private fun BloodMarkerTrendContent(
    m: BloodMarker,
    optimal: String,
    period: Period,
    onPeriodChange: (Period) -> Unit,
    change: Double?,
) {
    Text("ÉVOLUTION", fontSize = 11.sp, letterSpacing = 1.sp)
    Spacer(Modifier.height(10.dp))

    // Change over the window, next to a chip that cycles the period
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Only non-negative changes get an explicit "+" in front, so a zero change reads as
            // "+" followed by fmt(0).
            Text(
                text = change?.let { ((if (it >= 0) "+" else "") + m.fmt(it)) } ?: "—",
                fontSize = 28.sp, fontWeight = FontWeight.Bold
            )
            Text(text = "écart sur la période", fontSize = 12.sp)
        }
        // Each tap moves to the next Period by ordinal and wraps back to Y1 after the last entry.
        // The chip shows the current period's label.
        Box(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { onPeriodChange(if (period.ordinal + 1 == Period.values().size) Period.Y1 else Period.values()[period.ordinal + 1]) }
                .padding(horizontal = 10.dp, vertical = 6.dp)
        ) { Text(period.label, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
    }
    Spacer(Modifier.height(8.dp))

    // SpaceBetween pins the caption to the left edge and the band text to the right.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), Arrangement.SpaceBetween) {
        Text("Période optimale", fontSize = 12.sp)
        Text(optimal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
