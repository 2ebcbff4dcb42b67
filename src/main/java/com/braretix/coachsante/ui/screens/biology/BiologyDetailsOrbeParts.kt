/*
 * Builds the Compose pieces of the biology detail pages: the age-marker page (header, lazy-list
 * items, evolution chart, interval plate, trends) and the blood-marker page (header, hero value,
 * range gauge, period navigation, list rows). biomarkerDetailContent and biomarkerDetailItems
 * share one LazyListState, and the header's info button scrolls to an item by its index, so the
 * order of items emitted in biomarkerDetailItems fixes that index. The chart and gauge helpers map
 * values to canvas pixels through a padded min/max range that never has zero width. Period state
 * (periodState, endDayState) belongs to the caller; the bars here only report choices and steps
 * through callbacks.
 */
package com.braretix.coachsante.ui.screens.biology

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.bio.BloodMarker
import com.braretix.coachsante.scoring.BioMarker
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.GlassButton
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeButton
import com.braretix.coachsante.ui.orbe.OrbeDetailHeader
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.screens.activity.Band
import com.braretix.coachsante.ui.screens.activity.IntervalSpec
import com.braretix.coachsante.ui.screens.activity.Period
import com.braretix.coachsante.ui.screens.activity.orbeTone
import com.braretix.coachsante.ui.theme.Lucide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Pièces des pages de détail Biologie (marqueur d'âge et marqueur sanguin). */

private val navFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

/** Un point d'une série de marqueur : le jour et sa valeur, absente les jours sans mesure. */
typealias OtherMarkerPt = Pair<LocalDate, Double?>

/** Fin de la phrase de variation : « sur 7 jours », « sur 3 mois »… selon la période. */
internal fun periodWords(p: Period): String = when (p) {
    // Each Period gives the tail of the change sentence. Because the when has no else branch, a
    // new Period value will not compile here until it is given words. M means a rolling 30 days,
    // not a calendar month.
    Period.D -> "sur la journée"
    Period.W -> "sur 7 jours"
    Period.M -> "sur 30 jours"
    Period.Q -> "sur 3 mois"
    Period.Y -> "sur un an"
    Period.YTD -> "depuis janvier"
}

/** En-tête de la page d'un marqueur d'âge : titre, retour et bouton qui défile jusqu'à l'explication. */
@Composable
internal fun biomarkerDetailContent(
    m: OtherMarker,
    onBack: () -> Unit,
    bioMarker: BioMarker?,
    explanation: Pair<String, String>?,
    scope: CoroutineScope,
    list: LazyListState,
    interval: IntervalSpec?,
) {
    // The subtitle uses the category label when a BioMarker is known. Otherwise HRV and RHR get
    // the 7-day smoothed-reference text, and every other OtherMarker is labelled as body
    // composition.
    OrbeDetailHeader(
        title = m.label,
        onBack = onBack,
        subtitle = bioMarker?.let { "${it.category.label} · biomarqueur de l'âge" }
            ?: when (m) {
                OtherMarker.HRV, OtherMarker.RHR -> "Référence lissée sur 7 jours"
                else -> "Composition corporelle"
            },
        trailing = if (explanation != null) {
            {
                // The page header is item 0, so the explanation title follows hero, cells and chart
                // (and the interval plate when there is one).
                GlassButton(Lucide.info, explanation.first, {
                    // The target index counts items in the list: header 0, hero 1, cells 2, chart
                    // 3, then the interval at 4 when there is one. The explanation title "eh" is
                    // therefore at 5 with an interval and at 4 without. Adding, removing or
                    // reordering items in biomarkerDetailItems moves this target.
                    scope.launch { list.animateScrollToItem(if (interval != null) 5 else 4) }
                })
            }
        } else null,
    )
}

/** Éléments de la page d'un marqueur d'âge : héros, cellules, évolution, intervalle, explication, tendances. */
internal fun biomarkerDetailItems(
    interval: IntervalSpec?,
    explanation: Pair<String, String>?,
    lastPt: Pair<LocalDate, Double>?,
    headline: String,
    unitShown: String,
    statusLabel: String?,
    statusColor: Color,
    bioMarker: BioMarker?,
    inWin: List<Pair<LocalDate, Double>>,
    norm: Double?,
    last: Double?,
    age: Int,
    m: OtherMarker,
    dir: Int,
    band: Band?,
    bands: List<Band>?,
    series: List<OtherMarkerPt>,
    from: LocalDate,
    to: LocalDate,
    periodState: MutableState<Period>,
    endDayState: MutableLongState,
    end: LocalDate,
    scope: LazyListScope,
) = with(scope) {
    // A null status label is passed on as an empty string, so the hero item always receives a
    // non-null text.
    item("hero") { biomarkerHeroItem(lastPt, headline, unitShown, statusLabel.orEmpty(), statusColor) }
    item("cells") { biomarkerComparisonItem(bioMarker, inWin, norm, last, age, m, dir, unitShown) }
    item("chart") {
        // first and lastW are the window's end points; with a window going from 60.0 to 57.5 the
        // change is -2.5.
        val first = inWin.firstOrNull()
        val lastW = inWin.lastOrNull()
        // A change needs two points in the window.
        val change = if (first != null && lastW != null && inWin.size >= 2) lastW.second - first.second else null
        // Zone de référence du graphe : bornes de la tranche courante.
        val zone = band?.let { b ->
            val lower = bands?.getOrNull(bands.indexOf(b) - 1)?.upTo
            // A band whose upTo is Double.MAX_VALUE is the open top band, so its upper bound
            // becomes null. The lower bound is the previous band's upTo; for the first band
            // indexOf - 1 is -1, and getOrNull returns null.
            val upper = b.upTo.takeIf { it != Double.MAX_VALUE }
            // The label prefers "dès" with the lower bound and falls back to "jusqu'à" with the
            // upper one. With bands Bas ≤ 50, Normal ≤ 70, Élevé open: Normal gives 50–70 and
            // "Normal · dès 50"; Bas gives only 50 and "Bas · jusqu'à 50"; Élevé gives from 70
            // upward.
            val label = lower?.let { "${b.label} · dès ${m.format(it)}" } ?: upper?.let { "${b.label} · jusqu'à ${m.format(it)}" }
            ChartZone(lower, upper, label, orbeTone(b.color))
        } ?: ChartZone(null, null, null, Color.Transparent)
        OrbePlate(
            modifier = Modifier.fullBleed(4.dp).padding(top = 14.dp),
            radius = 28.dp,
            color = O.plateStrong,
            glow = O.effort[0],
            glowAlignment = Alignment.TopCenter,
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 14.dp),
            spacing = 0.dp,
        ) {
            // Everything the evolution plate needs is passed down, including the caller's period
            // and end-day state, so stepping through periods there changes state the caller owns.
            EvolutionPlate(series, m, unitShown, zone, norm, from, to, last, periodState, endDayState, end, inWin, change, dir)
        }
    }
    // The interval item exists only when an IntervalSpec is given; this matches the 5-or-4 scroll
    // index in the header.
    if (interval != null) item("interval") { IntervalItem(interval, m) }
    if (explanation != null) {
        // The explanation title and its text are separate items, so the header button can scroll
        // straight to the title with the text just below it.
        item("eh") { Box(Modifier.padding(top = 18.dp, bottom = 10.dp)) { BioSectionTitle(explanation.first) } }
        item("eb") { BioTextPlate(explanation.second, Modifier.fullBleed(4.dp)) }
    }
    // Trends read the whole series, not only the chart window.
    item("trends") { biomarkerDetailOrbeItem(series, m) }
}

/** Titre de section en petites capitales, avec un complément à droite. */
@Composable
internal fun BioSectionTitle(text: String, meta: String? = null) {
    // Bottom alignment lines up the small meta text with the foot of the capital title. The title
    // takes all the width the meta leaves.
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.Bottom) {
        Text(text.uppercase(), Modifier.weight(1f), style = OType.kicker.copy(letterSpacing = 1.sp))
        if (meta != null) Text(meta, style = OType.small.copy(color = O.text3))
    }
}

/** Plaque de texte : un paragraphe, et une note plus discrète dessous. */
@Composable
internal fun BioTextPlate(text: String, modifier: Modifier = Modifier, note: String? = null) {
    OrbePlate(modifier = modifier, radius = 24.dp, color = O.plate, spacing = 8.dp) {
        // The paragraph uses a fixed 20sp line height for easier reading of long explanations.
        Text(text, style = OType.body.copy(color = O.text2, lineHeight = 20.sp))
        if (note != null) Text(note, style = OType.small.copy(color = O.text3))
    }
}

/** Héros d'un marqueur : date de la mesure, grande valeur avec son unité et statut coloré. */
@Composable
internal fun BioMetricHero(dateLabel: String, value: String, unit: String?, status: String?, tone: Color) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        // The date label comes first and the value below it, left-aligned with the section titles
        // by the same 4dp padding.
        Text(dateLabel, style = OType.small.copy(color = O.text3))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, style = OType.heroNumber.copy(color = O.text))
            // The bottom padding lifts the smaller unit toward the baseline of the large number.
            // With no unit, only the number shows.
            if (unit != null) Text(unit, Modifier.padding(start = 6.dp, bottom = 6.dp), style = OType.caption.copy(color = BioO.unitSoft))
        }
        // The status row is left out entirely when the status is null or empty, so there is no
        // lone coloured dot.
        if (!status.isNullOrEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(tone))
                Text(status, Modifier.padding(start = 6.dp), style = OType.bodyStrong.copy(color = tone.orbeSoft()))
            }
        }
    }
}

/** Pastille de conseil flottante : le titre et le détail de l'aperçu ; un appui pose la question. */
@Composable
internal fun OrbeFloatingNudge(insight: PageInsight, onSubmit: (String, String?) -> Unit, modifier: Modifier = Modifier) {
    // One shape is used for both the clip and the border, so the outline follows the clipped
    // corners.
    val shape = RoundedCornerShape(22.dp)
    Row(
        modifier
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(O.plateStrong)
            .border(1.dp, O.borderStrong, shape)
            .coachClickable { onSubmit(insight.title, insight.detail) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The sparkle icon is dimmed while the insight is still thinking and pink once it is
        // ready.
        Icon(Lucide.sparkles, null, Modifier.size(18.dp), tint = if (insight.thinking) O.text3 else BioO.pink)
        Column(Modifier.weight(1f)) {
            Text(insight.title, style = OType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The detail line is shown only when it is not blank, on at most two lines.
            insight.detail?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = OType.small.copy(color = O.text2), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Icon(Lucide.chevronRight, null, Modifier.size(16.dp), tint = O.text3)
    }
}

/**
 * Courbe d'évolution : les jours mesurés reliés, placés sur toute la fenêtre, avec la zone de
 * référence en fond et une ligne de référence facultative.
 */
@Composable
internal fun OrbeEvolutionChart(
    series: List<Pair<LocalDate, Double?>>,
    format: (Double) -> String,
    unit: String,
    colors: List<Color>,
    tone: Color,
    zone: ChartZone?,
    reference: Pair<Double, String>?,
    dots: Boolean,
    description: String,
    modifier: Modifier = Modifier,
) {
    // Each measured point keeps its index in the full series, so missing days still take up
    // horizontal space. A 30-day series measured only on days 0 and 29 spans the whole width.
    val pts = series.withIndex().mapNotNull { (i, p) -> p.second?.let { i to it } }
    Column(modifier.fillMaxWidth()) {
        // With no measurement, a placeholder of the same 140dp height keeps the layout and the
        // accessibility description.
        if (pts.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(140.dp).semantics { contentDescription = description }, contentAlignment = Alignment.Center) {
                Text("Aucune mesure", style = OType.small.copy(color = O.text3))
            }
            return@Column
        }
        // The scale takes in the reference value and the zone bounds as well as the measurements,
        // so the dashed line and the shaded zone stay in view.
        val values = pts.map { it.second } + listOfNotNull(reference?.first, zone?.lo, zone?.hi)
        val lo = values.min(); val hi = values.max()
        // A flat set of values would give zero span; 1.0 is used instead. Values 60 to 80 give
        // span 20 and a drawn range of 58 to 82 after the 10% margins.
        val span = (hi - lo).takeIf { it > 0.0 } ?: 1.0
        val bottom = lo - span * 0.1; val top = hi + span * 0.1
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // The header shows the last measured value, not the last day of the window.
            Text(format(pts.last().second) + if (unit.isNotEmpty()) " $unit" else "", style = OType.small.copy(color = tone.orbeSoft()))
            if (zone?.label != null) Text(zone.label, style = OType.micro.copy(color = zone.color.orbeSoft()))
        }
        Canvas(Modifier.fillMaxWidth().height(140.dp).padding(top = 6.dp).semantics { contentDescription = description }) {
            // A one-day series puts its point in the middle, which avoids dividing by zero.
            fun x(i: Int) = if (series.size <= 1) size.width / 2f else size.width * i / (series.size - 1)
            // Canvas y grows downward, so top maps to 0 and bottom to the full height.
            fun y(v: Double) = (size.height * (1 - (v - bottom) / (top - bottom))).toFloat()
            if (zone != null && (zone.lo != null || zone.hi != null)) {
                // An open side of the zone runs to the edge of the drawn range, so an open top
                // band is shaded up to the chart's top.
                val zt = y(zone.hi ?: top); val zb = y(zone.lo ?: bottom)
                drawRect(zone.color.copy(alpha = 0.12f), Offset(0f, zt), androidx.compose.ui.geometry.Size(size.width, zb - zt))
            }
            if (reference != null) {
                val ry = y(reference.first)
                drawLine(O.w(0x59FFFFFF), Offset(0f, ry), Offset(size.width, ry), 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())))
            }
            val path = Path()
            pts.forEachIndexed { k, (i, v) -> if (k == 0) path.moveTo(x(i), y(v)) else path.lineTo(x(i), y(v)) }
            // A horizontal gradient needs at least two colours: an empty list becomes the tone
            // twice, and a single colour is doubled.
            drawPath(path, Brush.horizontalGradient(colors.ifEmpty { listOf(tone, tone) }.let { if (it.size < 2) it + it else it }),
                style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
            // Dots are drawn when asked for, and always when there is only one point, because a
            // path with just a moveTo draws nothing.
            if (dots || pts.size == 1) pts.forEach { (i, v) -> drawCircle(tone, 3.5.dp.toPx(), Offset(x(i), y(v))) }
            val (li, lv) = pts.last()
            // The last measured point gets a white marker drawn over the line.
            drawCircle(Color.White, 4.dp.toPx(), Offset(x(li), y(lv)))
        }
        if (reference != null) Text(reference.second, style = OType.micro.copy(color = O.text3))
    }
}

/** Barre de période : les périodes en puces, et le pas en arrière / en avant. */
@Composable
internal fun OrbePeriodBar(
    period: Period,
    onPeriod: (Period) -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    canForward: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        GlassButton(Lucide.chevronLeft, "Période précédente", onBack, size = 32.dp)
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The chips follow the order returned by Period.getRanges, and the chip equal to the
            // current period is highlighted.
            Period.getRanges().forEach { p ->
                val on = p == period
                Box(
                    Modifier.clip(RoundedCornerShape(12.dp))
                        .background(if (on) O.seg.bg else Color.Transparent)
                        .coachClickable { onPeriod(p) }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                ) {
                    Text(p.label, style = OType.small.copy(color = if (on) O.text else O.text3, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal))
                }
            }
        }
        // The forward button is always drawn, but it ignores taps while canForward is false.
        GlassButton(Lucide.chevronRight, "Période suivante", { if (canForward) onForward() }, size = 32.dp)
    }
}

/** Plaque d'intervalle : les tranches en barre colorée, le curseur de la valeur et la note. */
@Composable
internal fun OrbeIntervalPlate(iv: IntervalSpec, format: (Double) -> String, modifier: Modifier = Modifier) {
    // The current band is the first one whose upTo is at least the value; a value above every
    // bound falls back to the last band. With no bands the result is null and no label is shown.
    val current = iv.bands.firstOrNull { iv.value <= it.upTo } ?: iv.bands.lastOrNull()
    OrbePlate(modifier = modifier, radius = 26.dp, color = O.plateStrong, spacing = 10.dp) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("Ton intervalle", Modifier.weight(1f), style = OType.bodyStrong)
            if (current != null) Text(current.label, style = OType.bodyStrong.copy(color = orbeTone(current.color).orbeSoft()))
        }
        // Open bands marked with Double.MAX_VALUE are left out of the scale, which would otherwise
        // stretch without limit.
        val finite = iv.bands.map { it.upTo }.filter { it != Double.MAX_VALUE }
        val lo = minOf(finite.minOrNull() ?: iv.value, iv.value)
        // The range always includes the value itself. When lo and hi are equal, hi becomes lo + 1
        // so the division below never gets a zero width.
        val hi = maxOf(finite.maxOrNull() ?: iv.value, iv.value).let { if (it <= lo) lo + 1.0 else it }
        val max = hi + (hi - lo) * 0.15
        // Both ends get 15% of the span. Bands up to 50, 70 and open with value 40 give lo 40, hi
        // 70, and a drawn range of 35.5 to 74.5.
        val min = (lo - (hi - lo) * 0.15)
        Canvas(Modifier.fillMaxWidth().height(18.dp)) {
            // Bands are laid end to end, each starting where the previous ended. The first starts
            // at the padded minimum, and the open band is cut off at the padded maximum.
            var start = min
            iv.bands.forEach { b ->
                val endV = b.upTo.coerceAtMost(max)
                val x0 = (size.width * ((start - min) / (max - min))).toFloat().coerceIn(0f, size.width)
                val x1 = (size.width * ((endV - min) / (max - min))).toFloat().coerceIn(0f, size.width)
                // A band that clamps to zero or negative width is skipped.
                if (x1 > x0) drawRect(orbeTone(b.color).copy(alpha = 0.55f), Offset(x0, size.height * 0.25f), androidx.compose.ui.geometry.Size(x1 - x0, size.height * 0.5f))
                start = endV
            }
            // The white cursor is clamped to the bar, so it stays visible even outside the drawn
            // range.
            val vx = (size.width * ((iv.value - min) / (max - min))).toFloat().coerceIn(0f, size.width)
            drawLine(Color.White, Offset(vx, 0f), Offset(vx, size.height), 3.dp.toPx(), cap = StrokeCap.Round)
        }
        Text("Ta valeur : ${format(iv.value)}", style = OType.small.copy(color = O.text2))
        Text(iv.note, style = OType.small.copy(color = O.text3))
    }
}

/** Tendances : moyenne des 7, 30 et 90 derniers jours mesurés, et l'écart à la précédente. */
@Composable
internal fun OrbeTrends(series: List<OtherMarkerPt>, format: (Double) -> String, unit: String?, modifier: Modifier = Modifier) {
    // Days without a value are dropped; the averages use only measured days.
    val measured = series.mapNotNull { (d, v) -> v?.let { d to it } }
    val lastDay = measured.lastOrNull()?.first
    Column(modifier.fillMaxWidth()) {
        BioSectionTitle("Tendances")
        OrbePlate(modifier = Modifier.fullBleed(4.dp).padding(top = 10.dp), radius = 24.dp, color = O.plateStrong, padding = PaddingValues(vertical = 2.dp), spacing = 0.dp) {
            listOf(7L to "7 derniers jours", 30L to "30 derniers jours", 90L to "90 derniers jours").forEachIndexed { idx, (days, label) ->
                if (idx > 0) BioDivider()
                // Windows count back from the last measured day, not from today. isAfter(lastDay
                // minus 7) keeps exactly the seven days ending on lastDay. An empty window gives
                // null.
                val avg = lastDay?.let { ld -> measured.filter { it.first.isAfter(ld.minusDays(days)) }.map { it.second }.takeIf { it.isNotEmpty() }?.average() }
                Row(Modifier.fillMaxWidth().heightIn(min = 46.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, Modifier.weight(1f), style = OType.body)
                    // A window without measurements shows an em dash in a dimmed colour.
                    Text(avg?.let { format(it) + (unit?.let { u -> " $u" } ?: "") } ?: "—", style = OType.bodyStrong.copy(color = if (avg == null) O.text3 else O.text))
                }
            }
        }
    }
}

// ── Marqueur sanguin ─────────────────────────────────────────────────────────

/** En-tête d'un marqueur sanguin : retour, nom du marqueur et ajout d'un bilan. */
@Composable
internal fun BioHeader(marker: BloodMarker, onBack: () -> Unit, onAdd: () -> Unit) {
    // The trailing plus button lets the user add a blood panel directly from the marker's page.
    OrbeDetailHeader(
        title = marker.label,
        onBack = onBack,
        kicker = "Bilan sanguin · marqueur de l'âge",
        trailing = { GlassButton(Lucide.plus, "Ajouter un bilan sanguin", onAdd) },
    )
}

/** Valeur du dernier bilan : libellé, grande valeur, unité et statut ; une lueur quand il y a une valeur. */
@Composable
internal fun HeroMetric(label: String, value: String, unit: String, sub: String, accent: Color, orb: Boolean) {
    Box(Modifier.fillMaxWidth().padding(top = 14.dp), contentAlignment = Alignment.Center) {
        // The radial glow sits behind the text in the same centred Box and is drawn only when orb
        // is true.
        if (orb) {
            Canvas(Modifier.size(160.dp)) {
                drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = 0.28f), Color.Transparent)))
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, style = OType.kicker.copy(letterSpacing = 1.sp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(value, style = OType.heroNumber.copy(color = O.text))
                Text(unit, Modifier.padding(start = 6.dp, bottom = 6.dp), style = OType.caption.copy(color = BioO.unitSoft))
            }
            Text(sub, style = OType.bodyStrong.copy(color = accent.orbeSoft()))
        }
    }
}

/** Plaque titrée : titre en capitales, une ligne d'information, puis le contenu. */
@Composable
internal fun PanelCard(title: String, meta: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The plate is widened by fullBleed(4.dp) to line up with the other full-width plates on these
    // pages.
    OrbePlate(modifier = Modifier.fullBleed(4.dp).padding(top = 14.dp), radius = 26.dp, color = O.plateStrong, spacing = 10.dp) {
        Text(title, style = OType.kicker.copy(letterSpacing = 1.sp))
        if (meta != null) Text(meta, style = OType.small.copy(color = O.text3))
        content()
    }
}

/** Jauge de la plage normale : bas, normal, élevé, et le curseur de la valeur. */
@Composable
internal fun RangeIndicator(value: Double?, refLow: Double, refHigh: Double) {
    // The gauge adds half the normal width on each side. With refLow 4 and refHigh 6, span is 2,
    // the gauge runs from 3 to 7, and 4 lands at 25% of the width. A non-positive span falls back
    // to 1.
    val span = (refHigh - refLow).takeIf { it > 0.0 } ?: 1.0
    val min = refLow - span * 0.5
    val max = refHigh + span * 0.5
    val low = O.warn; val normal = O.normal
    Column(Modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(20.dp)) {
            fun x(v: Double) = (size.width * ((v - min) / (max - min))).toFloat().coerceIn(0f, size.width)
            val h = size.height * 0.4f; val t = (size.height - h) / 2f
            // Three segments follow each other: below normal, normal, and above normal. Both outer
            // segments use the warning colour.
            drawRect(low.copy(alpha = 0.4f), Offset(0f, t), androidx.compose.ui.geometry.Size(x(refLow), h))
            drawRect(normal.copy(alpha = 0.55f), Offset(x(refLow), t), androidx.compose.ui.geometry.Size(x(refHigh) - x(refLow), h))
            drawRect(low.copy(alpha = 0.4f), Offset(x(refHigh), t), androidx.compose.ui.geometry.Size(size.width - x(refHigh), h))
            // The value cursor is clamped to the canvas, so a value far outside the range sits at
            // an edge.
            if (value != null) drawLine(Color.White, Offset(x(value), 0f), Offset(x(value), size.height), 3.dp.toPx(), cap = StrokeCap.Round)
        }
        Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
            // The two outer labels share the leftover width equally, which keeps the value label
            // in the middle.
            Text(F.n1(refLow), Modifier.weight(1f), style = OType.micro.copy(color = O.text3))
            Text(value?.let { F.n1(it) } ?: "—", style = OType.micro.copy(color = O.text))
            Text(F.n1(refHigh), Modifier.weight(1f), style = OType.micro.copy(color = O.text3, textAlign = androidx.compose.ui.text.style.TextAlign.End))
        }
    }
}

/** Navigation de période : les puces des périodes, le pas et le retour à aujourd'hui. */
@Composable
internal fun PeriodNav(period: Period, end: LocalDate, onPeriod: (Period) -> Unit, onStep: (Int) -> Unit, onToday: () -> Unit) {
    // from and to are the window of the current period ending on end; they feed only the
    // date-range text.
    val (from, to) = period.window(end)
    val today = LocalDate.now()
    Column(Modifier.fillMaxWidth()) {
        // Going forward is allowed only while the window ends before today.
        OrbePeriodBar(period, onPeriod, { onStep(-1) }, { onStep(1) }, end.isBefore(today))
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${navFmt.format(from)} – ${navFmt.format(to)}", Modifier.weight(1f), style = OType.small.copy(color = O.text3))
            // The "Aujourd'hui" shortcut appears only when the window ends before today, the same
            // condition as going forward.
            if (end.isBefore(today)) {
                Text("Aujourd'hui", Modifier.coachClickable { onToday() }.padding(4.dp), style = OType.small.copy(color = BioO.pinkText, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}

/** Courbe d'un marqueur sur la fenêtre, points mesurés seulement. */
@Composable
internal fun FloatingTrendChart(series: List<Pair<LocalDate, Double?>>, color: Color, valueFormat: (Double) -> String) {
    // A bare chart: no unit, no zone or reference line, and dots always on. The accessibility
    // description lists every measured value with its date, separated by commas.
    OrbeEvolutionChart(series, valueFormat, "", listOf(color, color), color, null, null, true,
        series.mapNotNull { (d, v) -> v?.let { "${valueFormat(it)} le $d" } }.joinToString(", "), Modifier.padding(top = 8.dp))
}

/** Phrase d'aide discrète. */
@Composable
internal fun Hint(text: String) {
    // Vertical padding separates the hint from the items above and below it.
    Text(text, Modifier.padding(vertical = 6.dp), style = OType.small.copy(color = O.text3))
}

/** Action principale d'une page vide. */
@Composable
internal fun PageAction(label: String, onClick: () -> Unit) {
    // The button fills the width and always shows the plus icon.
    OrbeButton(label, onClick, Modifier.fillMaxWidth().padding(top = 8.dp), icon = Lucide.plus)
}

/** Ligne de liste : pastille d'état, titre, sous-titre et chevron. */
@Composable
internal fun ListRow(title: String, subtitle: String, onClick: () -> Unit, leadOrb: Boolean) {
    Row(
        Modifier.fullBleed(4.dp).fillMaxWidth().heightIn(min = 50.dp).clip(RoundedCornerShape(14.dp))
            .coachClickable { onClick() }.padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The leading dot is green when leadOrb is true and uses the warning colour otherwise.
        Box(Modifier.size(10.dp).clip(CircleShape).background(if (leadOrb) O.normal else O.warn))
        Column(Modifier.weight(1f)) {
            Text(title, style = OType.body)
            Text(subtitle, style = OType.small.copy(color = O.text3), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Lucide.chevronRight, null, Modifier.size(16.dp), tint = O.text3)
    }
}
