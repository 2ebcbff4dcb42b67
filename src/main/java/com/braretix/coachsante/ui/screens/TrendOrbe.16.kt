/*
 * Builds the detail page for one Trend as items of a lazy Orbe page. buildTrendPageItems appends
 * keyed items to a LazyListScope: a chip row to switch between the trends of `list`, the value of
 * the chosen day, a chart plate, an optional range item, an analysis card of changes in a
 * seven-point rolling average, and an insight item once there are enough known points.
 * OrbeTrendPage derives the day list, series, stats and evolution from `t` with `remember`, and
 * holds the chosen index and day as state. That state drives three items: a chart block with a
 * floating evolution bar, a row with the day's value and status pill, and a range section. While
 * the chart is scrubbed, a scrub fraction is turned into an index into the range points, and the
 * evolution figure gains an ≈ prefix.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.OrbeDatePickerSheet
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.components.drawScrub
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbeDialog
import com.braretix.coachsante.ui.orbe.OrbePage
import com.braretix.coachsante.ui.screens.activity.RoundArrow
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

// Left out of the build. TrendOrbe.kt keeps OrbeTrendPage(container, date, list, start, atm, page,
// onClose), the one DetailOrbe.kt calls. This OrbeTrendPage(t, onBack) reads names that stand nowhere
// in the tree (Trend.name, Trend.range as a String, orbeTrendPageRollingDays, orbeTrendPageSeries,
// orbeTrendPageStats, orbeTrendPageEvo, orbeTrendPageValueOn, orbeTrendPageStatusOn, Timeline, Chart,
// orbeFmt, rememberCollapsingHeaderOffset, OrbePage(title, backLabel, onBack, collapseOffsetPx)).
// buildTrendPageItems is called by nobody; it types Trend.resolved as Pair<Status, Double>, the
// period as an Int and the known points as date pairs, which fit neither Trend nor the helpers kept
// in TrendOrbe.kt, and it calls lifted lambdas that stand nowhere (orbeTrendIndex, selectTrendChip,
// trendValueItem, plateContent, rangeItem, insightItem).

// Adds the chips, value, chart, range, analysis and insight items to the trend page list
private fun buildTrendPageItems(
    t: Trend,
    band: ClosedFloatingPointRange<Double>?,
    resolved: Pair<Status, Double>?,
    values: List<Double?>,
    known: List<Pair<LocalDate, Double>>,
    list: List<Trend>,
    index: MutableIntState,
    date: LocalDate,
    dayState: MutableState<LocalDate?>,
    accent: List<Color>,
    days: List<LocalDate>,
    unit: String,
    avg: Double?,
    periodState: MutableState<Int>,
    today0: LocalDate,
    calendarState: MutableState<Boolean>,
    soft: Color,
    container: AppContainer,
    atm: Atmosphere,
    orbeAsk: (quality: String, title: String, category: String, kind: String) -> Unit,
    orbePage: LazyListScope,
) {
    // Each item has a fixed key, so the lazy list keeps the state of "value", "chart" and the rest
    // when the optional "range", "ana" and "insight" items come and go.
    orbePage.item(key = "chips") {
        Row(
            modifier = Modifier
                .bleed(20.dp)
                .horizontalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 6.dp, end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is drawn for every trend in `list`. It is selected when its position equals
            // orbeTrendIndex(index), and a tap hands that position and the shared index state to
            // selectTrendChip.
            list.forEachIndexed { i, trend ->
                GlassChip(trend.title, i == orbeTrendIndex(index)) {
                    selectTrendChip(i, index)
                }
            }
        }
    }
    // The value item gets the resolved status, the page date and the shared day state, so it reads
    // the same chosen day as the chart plate.
    orbePage.item(key = "value") { trendValueItem(resolved, date, t, dayState, this) }
    orbePage.item(key = "chart") {
        Column(Modifier.padding(top = 18.dp)) {
            // Status.NORMAL only fills `first` when `resolved` is null, and in that case `color`
            // is null anyway and the plate falls back to the first accent colour.
            val first = resolved?.first ?: Status.NORMAL
            val color = if (resolved != null) orbeStatusColor(first) else null
            // `accent` must hold at least one colour, because `first()` is also used by the chart
            // fallback and by every MiniTrend row.
            val plate = color ?: accent.first()
            GlowPlate(
                color = plate,
                padding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 12.dp),
            ) {
                // The plate content receives the chart data together with the period, day and
                // calendar states, so the chart, the period choice and the date picker all share
                // this page's state.
                plateContent(known, days, values, band, accent, t, unit, avg, periodState, today0, dayState, calendarState, this)
            }
        }
    }
    // `today` is the last entry of t.values, not the value of the chosen day.
    val today = t.values.lastOrNull()
    // The range item appears only when a band exists, t has at least one value and a status is
    // resolved; if any of the three is missing, the key "range" is left out.
    if (band != null && today != null && resolved != null) orbePage.item(key = "range") {
        rangeItem(t, band, today, resolved, unit, this)
    }
    // Average of the known values over the last seven points, for each point
    val rolling = values.indices.map { i -> values.subList(max(0, i - 6), i + 1).filterNotNull().let { b -> if (b.isEmpty()) null else b.average() } }
    // Change of that average over 3, 7, 30 and 90 points, at most three rows
    val rows = listOf(3, 7, 30, 90).filter { it < values.size }.mapNotNull { w ->
        val last = rolling.lastOrNull() ?: return@mapNotNull null
        // `rolling` has one entry per value and w < values.size, so this index is never negative;
        // `prior` is null only when its seven-point window held no known value. Example with 10
        // points and w = 7: delta = rolling[9] − rolling[2].
        val prior = rolling.getOrNull(rolling.size - 1 - w) ?: return@mapNotNull null
        // The third field holds the last w + 1 rolling averages (8 of them for w = 7) for the mini
        // chart, and nulls can remain among them.
        Triple(w, last - prior, rolling.takeLast(w + 1))
    }.take(3)
    // With four or fewer values no window passes the filter, so neither the header nor the card is
    // added.
    if (rows.isNotEmpty()) {
        orbePage.item(key = "anaH") {
            Text("ce que déjà recule", style = OType.eyebrow.copy(color = O.text), modifier = Modifier.padding(start = 6.dp, top = 18.dp, bottom = 10.dp))
        }
        orbePage.item(key = "ana") {
            val shape = RoundedCornerShape(22.dp)
            // The shape is clipped before the background so the fill follows the rounded corners,
            // the border uses the same shape, and the padding comes last so it insets only the
            // rows.
            Column(
                Modifier.fillMaxWidth().clip(shape).background(O.surface(0xBD141620))
                    .border(1.dp, O.border, shape).padding(horizontal = 16.dp, vertical = 6.dp)
            ) {
                // A 1 dp separator is drawn above every row except the first.
                rows.forEachIndexed { i, (w, delta, vals) ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(O.w(0x0FFFFFFF)))
                    Row(Modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("$w jours", modifier = Modifier.width(70.dp), style = OType.caption.copy(color = O.text2))
                        // A delta of zero shows "+". The magnitude goes through t.format, so the
                        // sign, a typographic minus for negatives, is written only once.
                        val sign = if (delta >= 0) "+" else "−"
                        Text("$sign${t.format(abs(delta))}$unit", modifier = Modifier.weight(1f), maxLines = 1, style = OType.numberSmall.copy(color = soft, fontSize = 14.sp))
                        MiniTrend(vals, accent.first(), Modifier.width(76.dp).height(26.dp))
                    }
                }
            }
        }
    }
    // The insight item needs at least three known points; below that the key "insight" is left
    // out.
    if (known.size >= 3) orbePage.item(key = "insight") {
        insightItem(known, resolved, t, date, band, avg, periodState, container, atm, orbeAsk, this)
    }
}

/**
 * Page for a single Trend. It remembers the day list, series, stats and evolution, and it keeps
 * the chosen timeline index and day as state. The chart block, the value row and the range section
 * all read that state.
 */
@Composable
fun OrbeTrendPage(t: Trend, onBack: (() -> Unit)?) {
    // Remembered with no key, so the day list is built once and is not rebuilt when `t` changes.
    // The initial index is its last position.
    val days = remember { orbeTrendPageRollingDays() }
    val seriesData = remember(t) { orbeTrendPageSeries(t) }
    val date = seriesData.first
    // A series of two points or fewer becomes null, which sends the chart block to the last-value
    // fallback.
    val data = remember(seriesData) { seriesData.second.takeIf { it.size > 2 } }
    // rangePts is the number of points that a scrub fraction is mapped onto.
    val (rangePts, seriesStats) = remember(data) { orbeTrendPageStats(data) }
    val evo = remember(t, data) { orbeTrendPageEvo(t, data) }
    val offset = rememberCollapsingHeaderOffset()

    // Timeline de cette page : index du jour choisi et jour affiché.
    var index by remember { mutableIntStateOf(days.lastIndex) }
    // `day` starts at the series date and has no key, so it keeps its value if `t` changes while
    // this page stays composed.
    var day by remember { mutableStateOf(date) }
    val todayV = orbeTrendPageValueOn(t, date, day)
    // Recomputed when `t` or `day` changes. The pair is later destructured into the status and the
    // label of the pill.
    val resolved = remember(t, day) { orbeTrendPageStatusOn(t, day) }

    // The collapse offset remembered above is handed to the page header. The content lambda adds
    // three items: the chart block, the value row and the range section.
    OrbePage(
        title = t.name,
        backLabel = "Tendances",
        onBack = onBack,
        collapseOffsetPx = offset,
    ) {
        item {
            // Keyed on `day`, so a new state holding null is created whenever another day is
            // chosen, which clears any scrub in progress.
            val scrubFraction = remember(day) { mutableStateOf<Float?>(null) }
            val frac = scrubFraction.value
            // The fraction is scaled to 0..rangePts−1, rounded and clamped. With 30 points, 0.5
            // gives 14.5, which rounds to 15.
            val scrubIdx = frac?.let { ((it * (rangePts - 1)).roundToInt()).coerceIn(0, rangePts - 1) }
            // Courbe pleine largeur + barre flottante « Évolution / période » (contrôle unique du range).
            Box {
                // The checks run in order: fewer than two days shows the empty message even when
                // data exists, then a null series shows the last value, and only otherwise the
                // timeline and chart appear.
                when {
                    // Vide explicite : un message au lieu d'un écran sans courbe.
                    days.size < 2 -> {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(210.dp),
                            contentAlignment = Alignment.Center,
                        ) { orbeTrendPageTrendEmpty() }
                    }
                    // Pas de série quotidienne exploitable : on affiche la dernière valeur, et le
                    // compteur "aujourd'hui" si dispo.
                    data == null -> {
                        val fallback = Modifier.fillMaxWidth().height(210.dp)
                        // A count that is missing or not above zero becomes null, and the caption
                        // then reads only "aujourd'hui".
                        val todayC = remember(t) { orbeTrendPageTodayCount(t)?.takeIf { it > 0 } }
                        Box(
                            modifier = fallback.padding(horizontal = 12.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            Column {
                                Text(
                                    "DERNIÈRE VALEUR",
                                    style = OType.label.copy(color = O.muted3, letterSpacing = 1.2.sp),
                                )
                                Spacer(Modifier.height(6.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Values longer than six characters drop from 60 sp to 48 sp.
                                    Text(
                                        t.value,
                                        style = TextStyle(
                                            color = O.text,
                                            fontSize = if (t.value.length > 6) 48.sp else 60.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            fontFamily = sora,
                                            fontFeatureSettings = "tnum",
                                            letterSpacing = (-2).sp,
                                        ),
                                    )
                                    // The unit and its spacer appear only when t.unit is not null.
                                    t.unit?.let {
                                        Spacer(Modifier.width(6.dp))
                                        Text(it, style = OType.body.copy(color = O.muted, fontSize = 17.sp))
                                    }
                                }
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    if (todayC != null) "$todayC aujourd'hui" else "aujourd'hui",
                                    style = OType.caption.copy(color = O.text2),
                                )
                            }
                        }
                    }
                    else -> {
                        // Moving the index also moves `day`; an index outside `days` updates only
                        // the index and leaves the day as it was.
                        val setIndex: (Int) -> Unit = { i -> index = i; days.getOrNull(i)?.let { day = it } }
                        Timeline(rangePts, day, scrubIdx, setIndex)
                        // Chart writes the scrub fraction into the same state that feeds scrubIdx
                        // above, so the timeline marker and the ≈ prefix follow the finger.
                        Chart(data, scrubFracState = scrubFraction)
                    }
                }
                // The bar is aligned to the bottom centre of the Box that holds the chart, so it
                // floats over the curve. Background and border are applied before the inner
                // padding so both wrap the text.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 16.dp, end = 16.dp, bottom = 18.dp)
                        .background(O.glassFill, RoundedCornerShape(18.dp))
                        .border(1.dp, O.glassStroke, RoundedCornerShape(18.dp))
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                ) {
                    val evoFmt = evo?.let {
                        orbeFmt(it.diff) + " " + t.unit
                    }
                    val evoArrow = evo?.let {
                        if (it.diff >= 0) "▲" else "▼"
                    }
                    // Without an evolution the bar shows "—" with the arrow "·".
                    val show = evoFmt ?: "—"
                    val arrow = evoArrow ?: "·"
                    // `good` is a nullable Boolean: true uses the accent, false uses amber, and
                    // null uses the plain muted colour.
                    val tint = when {
                        evo == null -> O.muted2
                        evo.good == true -> O.accent
                        evo.good == false -> O.amber
                        else -> O.muted
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Column {
                            Text("Évolution (${orbeTrendPageLabel(t.range)})",
                                style = OType.label.copy(color = O.muted3, letterSpacing = 1.2.sp))
                            Spacer(Modifier.height(7.dp))
                            // For the range "SANT_TODAY" the bar reads "Aujourd'hui" until a scrub
                            // starts, and then it switches to the figure with ≈.
                            if (t.range == "SANT_TODAY" && scrubIdx == null) {
                                Text(
                                    "Aujourd'hui",
                                    style = TextStyle(color = O.muted2, fontSize = 22.sp,
                                        fontWeight = FontWeight.Medium, fontFamily = sora, lineHeight = 26.sp),
                                )
                            } else {
                                // The figure stays the evolution's diff while scrubbing; only the
                                // ≈ prefix changes.
                                val prefix = if (scrubIdx != null) "≈" else ""
                                Text(
                                    "$prefix$show",
                                    style = TextStyle(color = tint, fontSize = 26.sp,
                                        fontWeight = FontWeight.Medium, fontFamily = sora,
                                        fontFeatureSettings = "tnum", lineHeight = 30.sp),
                                )
                            }
                        }
                        // A diff of exactly zero shows the up arrow.
                        Text(arrow, style = TextStyle(color = tint, fontSize = 27.sp,
                            fontWeight = FontWeight.Bold, fontFamily = sora, lineHeight = 29.sp))
                    }
                }
            }
        }

        // Valeur du jour affiché, son titre, et le statut à droite.
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 16.dp, end = 2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        // On the series date the preformatted t.value is shown. For any other day
                        // the value is looked up and formatted, or "—" when that day has none.
                        val value = if (day == date) {
                            t.value
                        } else {
                            orbeTrendPageValueOn(t, date, day)?.let { t.format(it) } ?: "—"
                        }
                        Text(
                            value,
                            maxLines = 1,
                            style = TextStyle(
                                color = O.text,
                                fontSize = if (value.length > 6) 48.sp else 64.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = sora,
                                fontFeatureSettings = "tnum",
                                letterSpacing = (-2).sp,
                                lineHeight = 66.sp,
                            ),
                        )
                        // The unit is hidden when the value is "—".
                        if (value != "—") {
                            t.unit?.let {
                                Text(
                                    it,
                                    modifier = Modifier.padding(start = 6.dp, bottom = 12.dp),
                                    style = OType.body.copy(color = O.muted, fontSize = 17.sp),
                                )
                            }
                        }
                    }
                    Text(
                        orbeDayTitle(day),
                        modifier = Modifier.padding(top = 2.dp),
                        style = OType.caption.copy(color = O.text2),
                    )
                }
                // The pill appears only when a status resolved for the chosen day.
                resolved?.let { (status, label) ->
                    Box(Modifier.padding(bottom = 22.dp)) {
                        StatusPill(label, status)
                    }
                }
            }
        }

        item {
            // The range section gets the series stats, the series date and the value on the chosen
            // day.
            orbeTrendPageRangeSection(t, seriesStats, date, todayV)
        }
    }
}
