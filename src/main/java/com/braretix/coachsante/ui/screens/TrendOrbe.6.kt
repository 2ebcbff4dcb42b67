package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import java.time.LocalDate
import kotlin.math.abs
import kotlin.math.max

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
    orbePage.item(key = "chips") {
        Row(
            modifier = Modifier
                .bleed(20.dp)
                .horizontalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 6.dp, end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            list.forEachIndexed { i, trend ->
                GlassChip(trend.title, i == orbeTrendIndex(index)) {
                    selectTrendChip(i, index)
                }
            }
        }
    }
    orbePage.item(key = "value") { trendValueItem(resolved, date, t, dayState, this) }
    orbePage.item(key = "chart") {
        Column(Modifier.padding(top = 18.dp)) {
            val first = resolved?.first ?: Status.NORMAL
            val color = if (resolved != null) orbeStatusColor(first) else null
            // Without a resolved status, the plate falls back to accent.first(), so accent must
            // not be empty.
            val plate = color ?: accent.first()
            GlowPlate(
                color = plate,
                padding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 12.dp),
            ) {
                plateContent(known, days, values, band, accent, t, unit, avg, periodState, today0, dayState, calendarState, this)
            }
        }
    }
    val today = t.values.lastOrNull()
    // The range row needs a band, a last value and a status, and is skipped if any is null.
    if (band != null && today != null && resolved != null) orbePage.item(key = "range") {
        rangeItem(t, band, today, resolved, unit, this)
    }
    // Average of the known values over the last seven points, for each point
    val rolling = values.indices.map { i -> values.subList(max(0, i - 6), i + 1).filterNotNull().let { b -> if (b.isEmpty()) null else b.average() } }
    // Change of that average over 3, 7, 30 and 90 points, at most three rows
    val rows = listOf(3, 7, 30, 90).filter { it < values.size }.mapNotNull { w ->
        val last = rolling.lastOrNull() ?: return@mapNotNull null
        // Index size-1-w is the average w points before the last one. With 10 values and w = 3,
        // that is index 6 against index 9. The size filter keeps this index at zero or above. A
        // window with no known values gives null, and that row is dropped.
        val prior = rolling.getOrNull(rolling.size - 1 - w) ?: return@mapNotNull null
        // The w+1 slice covers both ends of the change and may still hold nulls for MiniTrend.
        Triple(w, last - prior, rolling.takeLast(w + 1))
    }.take(3)
    // The take(3) keeps the first three windows that yield a value, so the 90 row appears only
    // when a shorter window was dropped. With no rows, neither the header nor the card is added.
    if (rows.isNotEmpty()) {
        orbePage.item(key = "anaH") {
            Text("ce que déjà recule", style = OType.eyebrow.copy(color = O.text), modifier = Modifier.padding(start = 6.dp, top = 18.dp, bottom = 10.dp))
        }
        orbePage.item(key = "ana") {
            val shape = RoundedCornerShape(22.dp)
            Column(
                Modifier.fillMaxWidth().clip(shape).background(O.surface(0xBD141620))
                    .border(1.dp, O.border, shape).padding(horizontal = 16.dp, vertical = 6.dp)
            ) {
                rows.forEachIndexed { i, (w, delta, vals) ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(O.w(0x0FFFFFFF)))
                    Row(Modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("$w jours", modifier = Modifier.width(70.dp), style = OType.caption.copy(color = O.text2))
                        // Zero shows as "+". The magnitude goes through abs so the sign is never
                        // printed twice.
                        val sign = if (delta >= 0) "+" else "−"
                        Text("$sign${t.format(abs(delta))}$unit", modifier = Modifier.weight(1f), maxLines = 1, style = OType.numberSmall.copy(color = soft, fontSize = 14.sp))
                        MiniTrend(vals, accent.first(), Modifier.width(76.dp).height(26.dp))
                    }
                }
            }
        }
    }
    // The insight is added only once at least three known points exist.
    if (known.size >= 3) orbePage.item(key = "insight") {
        insightItem(known, resolved, t, date, band, avg, periodState, container, atm, orbeAsk, this)
    }
}
