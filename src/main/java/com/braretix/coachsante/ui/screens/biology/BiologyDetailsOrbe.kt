/*
 * Builds the two biology drill-down screens: one for body and heart markers (OtherMarker) read
 * from the health state, and one for blood-test markers (BloodMarker) read from a BloodStore. Each
 * screen turns its raw points into a date window chosen by a Period and an end day, which are kept
 * as saveable state. From that window it derives the latest value, a status and a per-day series,
 * and passes them to item composables that draw the hero, comparison cells, chart, period bar and
 * range gauge. The period state objects are handed down to the plate composables, which write to
 * them directly, and a forward shift is never allowed past today. Each screen also builds a
 * plain-text summary of its data for a page insight and for the floating nudge's prompt.
 */
package com.braretix.coachsante.ui.screens.biology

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
import com.braretix.coachsante.ui.screens.activity.orbeTone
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
 * French-locale formatter with an abbreviated month and the year, used in the compact date ranges
 * of chart descriptions, nudge facts and blood value lists.
 */
private val dFmt = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)
/**
 * Full month name with the year; used for the last date in the measurement count and for each row
 * of the blood history.
 */
private val longFmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH)
/**
 * Day and full month with no year; used in the hero label and for the first date in the
 * measurement count.
 */
private val dayMonth = DateTimeFormatter.ofPattern("d MMMM", Locale.FRENCH)
/**
 * Month name only, used for the "depuis <month>" suffix after a blood-marker change.
 */
private val monthFmt = DateTimeFormatter.ofPattern("MMMM", Locale.FRENCH)

/**
 * Keyed by OtherMarker.key and holding a (title, body) pair. A key with no entry yields a null
 * explanation, which makes the takeaway text end with an empty string. The takeaway reuses only
 * the body's first sentence, cut at the first ". ".
 */
private val explanationsOrbe: Map<String, Pair<String, String>> = mapOf(
    "weight" to ("Poids" to "Le poids seul dit peu de choses : sa tendance, combinée à la masse grasse et à la masse maigre, montre si tu prends du muscle ou du gras."),
    "hrv" to ("Qu'est-ce que la VFC de référence ?" to "La variabilité de ta fréquence cardiaque pendant le sommeil, lissée sur 7 nuits. Plus elle est haute par rapport à ton habitude, mieux ton système nerveux récupère."),
    "rhr" to ("Qu'est-ce que la FC de repos de référence ?" to "Ta fréquence cardiaque la plus basse au repos, lissée sur 7 jours. Elle baisse avec la condition cardio et monte avec la fatigue, le stress, l'alcool ou une maladie."),
    "fat" to ("Gras corporel" to "La part de graisse dans ton poids, mesurée par ta balance ou ta montre. Les intervalles sont standardisés selon l'âge et le sexe."),
    "lean" to ("Masse maigre" to "Tout ce qui n'est pas de la graisse : muscles, os, eau, organes. Sa hausse avec l'entraînement de force est un bon signe pour vieillir en forme."),
    "vo2" to ("Qu'est-ce que la VO₂ max ?" to "La quantité maximale d'oxygène que ton corps peut utiliser à l'effort. C'est l'un des meilleurs prédicteurs de longévité."),
)

/**
 * Returns the favorable direction of change: +1 when a rise is good, -1 when a fall is good, and 0
 * for weight, where neither direction is judged. The when has no else branch, so the compiler
 * requires every OtherMarker case to be listed here.
 */
private fun goodDirection(m: OtherMarker): Int = when (m) {
    OtherMarker.VO2, OtherMarker.HRV, OtherMarker.LEAN -> 1   // monter = bien
    OtherMarker.RHR, OtherMarker.FAT -> -1                     // baisser = bien
    OtherMarker.WEIGHT -> 0
}

/** Couleur d'une variation : neutre sans direction ou sans changement, sinon selon qu'elle va dans le bon sens. */
private fun changeColor(delta: Double, dir: Int): Color = when {
    // The 1e-9 tolerance treats a floating-point difference that is effectively zero as no change,
    // so it gets the neutral color instead of good or bad.
    dir == 0 || abs(delta) < 1e-9 -> O.text
    // A positive product means the change goes the favorable way. For example, RHR rising by 2
    // gives dir -1 × 2 = -2, which picks warnSoft, while HRV rising by 3 gives 1 × 3, which picks
    // normalSoft.
    dir * delta > 0 -> O.normalSoft
    else -> BioO.warnSoft
}

/** Nombre signé pour l'affichage, avec un vrai signe moins (−). */
private fun signed(v: Double, format: (Double) -> String): String =
    (if (v >= 0) "+" else "\u2212") + format(abs(v))

/**
 * Screen for one OtherMarker. It collects health state and settings, derives the window, the
 * latest value, band, trend and series, and passes them to header and item builders. It then
 * composes a floating nudge whose prompt carries a text summary of the same data.
 */
@Composable
fun BiomarkerDetailOrbe(
    container: AppContainer,
    key: String,
    onBack: () -> Unit,
    onNudge: (String, String) -> Unit,
) {
    // The route key picks the marker; every later lookup (points, bands, explanation, bio-age
    // entry) is driven by m.
    val m = OtherMarker.of(key)
    // Collected with lifecycle awareness, so new health data recomposes the page and changes
    // state.updatedAt, which invalidates the remembered points.
    val state by container.health.state.collectAsStateWithLifecycle()
    // A default AppSettings is used until the first emission, so the first frame uses the default
    // profile.
    val profile by container.settings.settings.collectAsStateWithLifecycle(initialValue = AppSettings())
    // A missing age falls back to 30. That value feeds the bands, the decade label and the VO2
    // reference.
    val age = profile.profile.age ?: 30
    // Any sex value other than FEMALE, including an unset one, selects the male bands and the
    // "hommes" label.
    val female = profile.profile.sex == Sex.FEMALE

    // Provides ui.bio, whose markers supply the biological-age delta shown in the first comparison
    // cell.
    val ui = rememberBioUi(container)

    // Fenêtre affichée : période et dernier jour.
    val periodState = rememberSaveable { mutableStateOf(Period.Q) }
    // The end day is stored as an epoch-day Long, so it can be saved and restored across
    // configuration changes; it starts at today.
    val endDayState = rememberSaveable { mutableLongStateOf(LocalDate.now().toEpochDay()) }
    val period by periodState
    val endDay by endDayState
    // The end date is rebuilt from the saved Long on each composition; the window and the shift
    // callbacks are computed from it.
    val end = LocalDate.ofEpochDay(endDay)
    // Later steps (lastOrNull, first/last of inWin, the change over the period) treat this list as
    // ascending by date.
    val pts = remember(state.updatedAt, m) { m.points(state) }
    // The filter below keeps points with from <= date <= to, so both ends of the window count as
    // inside it.
    val (from, to) = period.window(end)
    // With two points on the same date, the later one in the list wins.
    val byDay = remember(pts) { pts.toMap() }
    val inWin = pts.filter { it.first >= from && it.first <= to }
    // Dernier point de la fenêtre, sinon le dernier point avant la fin de la fenêtre.
    val lastPt = inWin.lastOrNull() ?: pts.lastOrNull { !it.first.isAfter(to) }
    val last = lastPt?.second
    val bands = m.bands(age, female)
    // bands is null for markers that have no standardized ranges; in that case no band, no
    // interval plate and no band-based status are shown.
    val band = if (last == null || bands == null) null else ActivityMetrics.band(bands, last)
    // The trend compares the mean of the first quarter of the window with the mean of the last
    // quarter. For example, 10 points give q = 2, so points 1–2 are compared with points 9–10. At
    // least 4 points are needed so that q >= 1. The third argument is larger for HRV and RHR than
    // for the other markers.
    val trend = if (inWin.size >= 4) {
        val q = inWin.size / 4
        BioAge.trendLabel(inWin.take(q).map { it.second }.average(), inWin.takeLast(q).map { it.second }.average(),
            if (m == OtherMarker.HRV || m == OtherMarker.RHR) 1.5 else 0.4)
    } else null
    // Integer division rounds the age down to its decade, so an age of 47 gives "40 – 49 ans".
    val decade = "${(age / 10) * 10} – ${(age / 10) * 10 + 9} ans"
    // One entry for every day from..to, with null on days that have no measurement. It is
    // recomputed when the points, period or end day change.
    val series = remember(pts, period, endDay) { ActivityMetrics.days(from, to).map { it to byDay[it] } }
    // The interval plate needs both reference bands and a value to place on them.
    val interval = if (bands != null && last != null) {
        IntervalSpec(bands, last, "Standardisé pour $decade, ${if (female) "femmes" else "hommes"}")
    } else null
    // Lookup by m.key; a missing entry gives a null explanation.
    val explanation = explanationsOrbe[m.key]
    val headline = last?.let { m.format(it) } ?: "—"
    // For VO2 only, an empty unit is replaced in the hero by "ml/kg/min"; other markers with an
    // empty unit show no unit.
    val unitShown = m.unit.ifEmpty { if (m == OtherMarker.VO2) "ml/kg/min" else "" }
    // The band label takes priority over the trend label. If both are null, the hero gets no
    // status.
    val statusLabel = band?.label ?: trend
    // The status color comes only from the band; a trend-only status stays gray.
    val statusColor = band?.let { orbeTone(it.color) } ?: O.text2

    // The nudge text uses the band label first, then the trend label, then a generic question
    // about the marker.
    val nudge = band?.let { "${m.label} : ${it.label.lowercase()}" }
        ?: trend?.let { "${m.label} : ${it.lowercase()}" }
        ?: "Questions sur ${m.label.lowercase()} ?"

    // Null when there is no bio-age data or when this marker is not part of it; in that case the
    // first cell falls back to the change over the period.
    val bioMarker = ui.bio?.markers?.firstOrNull { it.key == m.key }
    // Only VO2 has a reference value for age and sex. It fills the second comparison cell and can
    // be drawn as a reference line on the chart.
    val norm = if (m == OtherMarker.VO2) BioAge.vo2Norm(age, female) else null

    // The same list state is given to the page and to the header builder, so the header can scroll
    // the list through scope.
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The sign convention used by every change color on this page (+1, -1 or 0).
    val dir = goodDirection(m)

    // The outer Box lets the floating nudge be aligned to the bottom center above the scrolling
    // page.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The header and items are built by separate functions that receive every derived value. The
    // items builder also receives the lazy list scope as its last argument.
    OrbePage(
        atmosphere = Atmosphere.AUBE, heroHeight = 300.dp, contentPadding = 84.dp, topPadding = 0.dp,
        state = list,
        header = { biomarkerDetailContent(m, onBack, bioMarker, explanation, scope, list, interval) },
        items = { biomarkerDetailItems(interval, explanation, lastPt, headline, unitShown, statusLabel, statusColor, bioMarker, inWin, norm, last, age, m, dir, band, bands, series, from, to, periodState, endDayState, end, this) },
    )
    // Nudge contextuel de la page.
    val unitPart = m.unit.takeIf { u -> u.isNotEmpty() }?.let { u -> " $u" } ?: ""
    // Prefixed with " — " when present and empty otherwise, so a missing status leaves no dangling
    // separator.
    val statusPart = statusLabel?.let { " — $it" } ?: ""
    // The summary gives the latest value, the window dates and up to the last 40 measured days as
    // "date=value" pairs. The dates use LocalDate's ISO text, and empty days are dropped before
    // the limit is applied.
    val bioFacts = "${m.label} : $headline$unitPart$statusPart (${dFmt.format(from)} – ${dFmt.format(to)}). \nSérie : " +
        series.mapNotNull { p -> p.second?.let { v -> "${p.first}=${m.format(v)}" } }.takeLast(40).joinToString(", ")
    // The status is lower-cased and joined with " · " in the takeaway.
    val tonePart = statusLabel?.let { " · ${it.lowercase()}" } ?: ""
    // The takeaway is the latest value with its unit, the optional status, then the first sentence
    // of the explanation body with its final period restored.
    val takeaway =
        "${m.label} : $headline${m.unit.takeIf { u -> u.isNotEmpty() }?.let { u -> " $u" } ?: ""}$tonePart. ${explanation?.second?.substringBefore(". ")?.plus(".") ?: ""}"
    // The insight is keyed by "bio:<marker key>", so each marker gets its own page insight.
    val insight = rememberPageInsight(container, "bio:${m.key}", "Biologie · ${m.label}", bioFacts, nudge, takeaway)
    // The callback receives a title and an optional detail from the nudge and forwards them,
    // together with the facts, to biomarkerDetailOrbeNudge.
    OrbeFloatingNudge(insight, { t, d -> biomarkerDetailOrbeNudge(onNudge, m, end, bioFacts, t, d) },
        Modifier.align(Alignment.BottomCenter))
    }
}


// ──────────────────────────────────────────────────────────────────────────────
// Carte héros : label de date + valeur + statut
// ──────────────────────────────────────────────────────────────────────────────
@Composable
internal fun LazyItemScope.biomarkerHeroItem(
    lastPt: Pair<LocalDate, Double>?,
    headline: String,
    unitShown: String,
    statusLabel: String,
    statusColor: Color,
) {
        // The hero card shows the date of the point chosen as latest, or "Aucune mesure" when
        // there is none. An empty unit is passed as null so that no unit is shown.
        Box(Modifier.padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
            BioMetricHero(
                if (lastPt != null) "Mesure du ${dayMonth.format(lastPt.first)}" else "Aucune mesure",
                headline,
                unitShown.ifEmpty { null },
                statusLabel,
                statusColor,
            )
        }
    }

// ──────────────────────────────────────────────────────────────────────────────
// Deux cellules : âge biologique ou évolution, puis référence ou moyenne
// ──────────────────────────────────────────────────────────────────────────────
@Composable
internal fun LazyItemScope.biomarkerComparisonItem(
    bioMarker: BioMarker?,
    inWin: List<Pair<LocalDate, Double>>,
    norm: Double?,
    last: Double?,
    age: Int,
    m: OtherMarker,
    dir: Int,
    unitShown: String,
) {
    // The first cell prefers the biological-age delta, then the change across the window (which
    // needs at least 2 points), then a placeholder. A delta within ±0.05 gets no sign and uses the
    // "gained" wording and color. The note becomes plural at 2 years or more, so a delta of 2.3
    // gives "+" and "ans de plus", while -0.8 gives "−" and "an gagné".
    val cellA: Cell = bioMarker?.deltaYears?.let { delta ->
            val sign = when { delta > 0.05 -> "+"; delta < -0.05 -> "−"; else -> "" }
            Cell(
                label = "Âge biologique",
                value = sign + F.n1(abs(delta)),
                valueColor = if (delta > 0.05) O.warn else O.normal,
                note = if (delta > 0.05) "an${if (delta >= 2.0) "s" else ""} de plus" else "an${if (-delta >= 2.0) "s" else ""} gagné${if (-delta >= 2.0) "s" else ""}",
                noteColor = if (delta > 0.05) BioO.warnSoft else BioO.young,
            )
        }
        ?: inWin.takeIf { it.size >= 2 }?.let { sorted ->
            val changed = sorted.last().second - sorted.first().second
            // The change is the last value in the window minus the first. For example, RHR going
            // from 62 to 60 gives -2; with dir -1 the color is normalSoft, and the unit is shown
            // as the note.
            Cell(
                label = "Sur la période",
                value = signed(changed, m::format),
                valueColor = changeColor(changed, dir),
                note = unitShown,
                noteColor = O.text2,
            )
        }
        ?: Cell(
            label = "Sur la période",
            value = "—",
            valueColor = O.text3,
            note = "pas assez de mesures",
            noteColor = O.text3,
        )

        // The second cell compares the latest value with the VO2 reference when there is one. For
        // example, latest 42 and reference 38 give d = 4, shown as "+" and "au-dessus". A
        // difference of exactly zero also reads as "au-dessus".
        val cellB: Cell = if (norm != null && last != null) {
            val d = last - norm
            Cell(
                label = "Référence à $age ans",
                value = F.n1(norm),
                valueColor = O.text,
                note = "${signed(d, F::n1)} ${if (d >= 0) "au-dessus" else "en dessous"}",
                noteColor = O.text2,
            )
        } else {
            // Without a reference, the latest value is compared with the mean of the window. When
            // inWin is not empty, last is the window's own last value.
            inWin.takeIf { it.isNotEmpty() && last != null }?.let { list ->
                val mean = list.map { it.second }.average()
                // The takeIf above already requires last != null, so this non-null assertion
                // holds.
                val d = last!! - mean
                Cell(
                    label = "Moyenne de la période",
                    value = m.format(mean),
                    valueColor = O.text,
                    note = "${signed(d, m::format)} ${if (d >= 0) "au-dessus" else "en dessous"}",
                    noteColor = O.text2,
                )
            } ?: Cell(
                label = "Moyenne de la période",
                value = "—",
                valueColor = O.text3,
                note = null,
                noteColor = O.text3,
            )
        }

        // Both cells are passed to TwoCells, which lays them out side by side.
        Box(Modifier.padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
            TwoCells(cellA, cellB)
        }
    }

/**
 * Evolution block for an OtherMarker: a header with the signed change, the chart, the period bar
 * and a measurement count. periodState and endDayState belong to the caller and are written here
 * directly. Choosing a new period keeps the current end day.
 */
@Composable
internal fun ColumnScope.EvolutionPlate(
    series: List<Pair<LocalDate, Double?>>, m: OtherMarker, unitShown: String, zone: ChartZone, norm: Double?,
    from: LocalDate, to: LocalDate, last: Double?, periodState: MutableState<Period>, endDayState: MutableLongState, end: LocalDate,
    inWin: List<Pair<LocalDate, Double>>, change: Double?, dir: Int
) {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        Text("Évolution", Modifier.weight(1f), style = OType.section)
        // When there is no change value, only the "Évolution" title is shown.
        if (change != null) {
            val cc = changeColor(change, dir)
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = cc, fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                        val fmtC = remember(m) { m::format }
                        append(signed(change, fmtC))
                    }
                    // periodWords turns the current period into the phrase that follows the signed
                    // change.
                    append(" ${periodWords(periodState.value)}")
                },
                style = OType.caption
            )
        }
    }
    // Remembered per marker so the chart receives the same formatter reference across
    // recompositions.
    val fmt = remember(m) { m::format }
    // The chart gets the daily series with its gaps, a three-color gradient, a selected tone, the
    // chart zone, an optional reference line labeled with the VO2 norm, and a text summary of the
    // window and the latest value.
    OrbeEvolutionChart(
        series, fmt, unitShown, listOf(BioO.pink, O.effort[0], O.effort[1]),
        O.effort[0], zone,
        norm?.let { it to "Référence ${F.n1(it)}" },
        false,
        "${m.label} du ${dFmt.format(from)} au ${dFmt.format(to)}" +
            (last?.let { ", dernière valeur ${m.format(it)}" } ?: ""),
        Modifier.padding(top = 8.dp)
    )
    // The back callback moves the end back by one period step. Both callbacks are remembered with
    // end as a key, so they always shift from the current end rather than a captured old one. The
    // enabled flag is true only while end is before today.
    OrbePeriodBar(
        periodState.value, remember(periodState) { { p: Period -> periodState.value = p } },
        remember(endDayState, periodState, end) {
            { endDayState.longValue = periodState.value.shift(end, -1).toEpochDay() }
        },
        // Moving forward never goes past today.
        remember(endDayState, periodState, end) {
            { endDayState.longValue = minOf(periodState.value.shift(end, 1), LocalDate.now()).toEpochDay() }
        },
        end.isBefore(LocalDate.now()),
        Modifier.padding(top = 8.dp)
    )
    // The count text uses the first and last points of the window as its earliest and latest
    // dates; "mesure" gets a plural s only above 1.
    Text(
        if (inWin.isEmpty()) "Aucune mesure sur cette période."
        else "${inWin.size} mesure${if (inWin.size > 1) "s" else ""} du ${
            dayMonth.format(inWin.first().first)} au ${longFmt.format(inWin.last().first)}",
        modifier = Modifier.padding(top = 6.dp),
        style = OType.small.copy(color = O.text3)
    )
}

/**
 * Wraps the interval plate for the current band spec, with the marker's formatter remembered per
 * marker.
 */
@Composable
internal fun LazyItemScope.IntervalItem(iv: IntervalSpec, m: OtherMarker) {
    val fmt = remember(m) { m::format }
    // fullBleed(4.dp) is the same width treatment the comparison cells use.
    OrbeIntervalPlate(
        iv, fmt,
        Modifier.fullBleed(4.dp).padding(top = 14.dp)
    )
}

// ─── Tendances ────────────────────────────────────────────────────────────────────

@Composable
internal fun LazyItemScope.biomarkerDetailOrbeItem(series: List<OtherMarkerPt>, m: OtherMarker) {
    // The formatter is remembered per marker so OrbeTrends receives the same function reference
    // across recompositions.
    val format = remember(m) { m::format }
    // Une unité vide n'est pas affichée.
    OrbeTrends(series, format, if (m.unit.isEmpty()) null else m.unit, Modifier.padding(top = 18.dp))
}

/**
 * Builds the nudge id and prompt for an OtherMarker page.
 */
private fun biomarkerDetailOrbeNudge(
    onNudge: (id: String, prompt: String) -> Unit,
    m: OtherMarker,
    end: LocalDate,
    facts: String,
    t: String,
    d: String?,
) {
    // The id is "nudge:bio:<key>:<end date>", so the same marker with a different window end gives
    // a different id. The prompt is the title, a blank line, the detail (or nothing), then a
    // bracketed context header followed by the facts.
    onNudge(
        "nudge:bio:${m.key}:$end",
        t + "\n\n" + (d ?: "") + "\n\n\u27e6Contexte pour Halyn\u27e7\n" + facts,
    )
}

// ─── Ligne à deux cellules séparées par un trait ──────────────────────────────────

@Composable
private fun TwoCells(a: Cell, b: Cell) {
    // The same shape is used for both clipping and the border, so the border follows the rounded
    // corners.
    val shape = RoundedCornerShape(22.dp)
    Row(
        Modifier
            .fullBleed(4.dp)
            .fillMaxWidth()
            .heightIn(min = 66.dp)
            .clip(shape)
            .background(O.surface(0x99161222))
            .border(1.dp, O.w(0x1AFFFFFF), shape),
    ) {
        // A 1dp divider is drawn only before the second cell. Its 66dp height matches the row's
        // minimum height.
        listOf(a, b).forEachIndexed { i, c ->
            if (i > 0) Box(Modifier.width(1.dp).height(66.dp).background(O.w(0x14FFFFFF)))
            Column(
                Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // The label is kept to one line with an ellipsis, so long labels never push the
                // value down.
                Text(c.label, style = OType.small.copy(color = O.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(modifier = Modifier.padding(top = 2.dp)) {
                    // The value and its note are aligned by baseline, so the smaller note sits on
                    // the same text line as the large value.
                    Text(
                        c.value,
                        style = TextStyle(color = c.valueColor, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = sora),
                        maxLines = 1,
                        modifier = Modifier.alignByBaseline(),
                    )
                    // A null note leaves the value alone on its line.
                    if (c.note != null) {
                        Text(c.note, style = OType.caption.copy(color = c.noteColor), maxLines = 1,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp).alignByBaseline())
                    }
                }
            }
        }
    }
}

/** Drilldown d'un MARQUEUR SANGUIN. Valeur du dernier bilan, orbe + tendance, plage, historique, conseil — chaque bilan s'ouvre dans sa revue. Aucune intelligence ici : le statut vient de BloodMarker.status. */
@Composable
fun BloodMarkerOrbe(
    container: AppContainer,
    key: String,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onOpenTest: (String) -> Unit,
    onNudge: (String, String) -> Unit,
) {
    // An unknown key falls back to ALBUMIN instead of failing, so the screen always has a marker.
    val marker = BloodMarker.of(key) ?: BloodMarker.ALBUMIN
    // The store and its observed flow are recreated when container.space changes; the history list
    // starts empty until the first emission.
    val store = remember(container.space) { BloodStore(container.db) }
    val tests by remember(container.space) { store.observe() }.collectAsStateWithLifecycle(initialValue = emptyList())
    // The blood screen opens on the Y period by default, unlike the Q default on the OtherMarker
    // screen.
    var period by rememberSaveable { mutableStateOf(Period.Y) }
    var endDay by rememberSaveable { mutableLongStateOf(LocalDate.now().toEpochDay()) }
    val end = LocalDate.ofEpochDay(endDay)
    // Keeps only tests that have a value for this marker and sorts them by date in ascending
    // order. Because the sort is stable, tests on the same date keep their input order, and toMap
    // then keeps the last one.
    val pts = tests.mapNotNull { t -> t.value(marker)?.let { t.localDate to it } }
        .sortedBy { (d, _) -> d }
    // Courbe = la période, comme les métriques du suivi
    val (from, to) = period.window(end)
    val byDay = pts.toMap()
    // Dernière valeur mesurée jusqu'à la fin de la période affichée
    val last = pts.lastOrNull { (d, _) -> !d.isAfter(to) }
    // One entry per day in the window, null on days without a test; this is the input to the
    // chart.
    val series = ActivityMetrics.days(from, to).map { d -> d to byDay[d] }
    // Status strings are compared as text: exactly "Normal" gives the normal accent, any other
    // status gives warn, and no value gives gray.
    val status = last?.let { marker.status(it.second) }
    val accent = when (status) {
        null -> O.text2
        "Normal" -> O.normal
        else -> O.warn
    }
    // The hero value uses one decimal, or a dash when there is no test yet.
    val lastTxt = last?.let { F.n1(it.second) } ?: "—"
    // The normal range text is reused in the nudge text below.
    val optimal = "Plage normale : ${F.n1(marker.refLow)} – ${F.n1(marker.refHigh)} ${marker.unit}"
    // The nudge text holds the marker's short name and its status in lower case, or an invitation
    // to add a test when there is no value.
    val nudge = last?.let { "${marker.short} : ${marker.status(it.second).lowercase()}" } ?: "Ajouter un bilan"
    // The history lists tests that have a value for this marker, sorted in descending order by
    // date.
    val withValue = tests.filter { it.value(marker) != null }.sortedByDescending { it.date }
    // The Box lets the floating nudge be aligned over the bottom of the page.
    Box(Modifier.fillMaxSize()) {
        // OrbePage takes the background, the orb and content spacing, the header with the add
        // action, and a list builder of keyed items.
        OrbePage(
            Atmosphere.AUBE,
            orbSize = 300.dp,
            contentTop = 84.dp,
            contentBottom = 0.dp,
            header = { BioHeader(marker = marker, onBack = onBack, onAdd = onAdd) },
        ) {
            // The orb is shown in the hero only when a value exists; without one, the subtitle
            // becomes the add-a-test prompt.
            item("hero") {
                HeroMetric(
                    label = "DERNIER BILAN",
                    value = lastTxt,
                    unit = marker.unit,
                    sub = status ?: "Ajouter un bilan",
                    accent = accent,
                    orb = last != null,
                )
            }
            item("range") {
                // RangeIndicator receives a null value when there is no test, so it shows only the
                // reference range.
                PanelCard(title = "PLAGE", meta = "Plage normale : ${F.n1(marker.refLow)} – ${F.n1(marker.refHigh)} ${marker.unit}") {
                    RangeIndicator(value = last?.second, refLow = marker.refLow, refHigh = marker.refHigh)
                }
            }
            item("chart") {
                PanelCard(
                    title = "ÉVOLUTION",
                    meta = "${marker.label} · ${period.label}",
                ) {
                    // Choosing a period resets the end to today. A step moves the end by n periods
                    // through Period.shift, and "today" jumps back to the current date.
                    PeriodNav(
                        period = period,
                        end = end,
                        onPeriod = { period = it; endDay = LocalDate.now().toEpochDay() },
                        onStep = { n -> endDay = period.shift(end, n).toEpochDay() },
                        onToday = { endDay = LocalDate.now().toEpochDay() },
                    )
                    // The chart is drawn only when at least one day in the window has a value;
                    // otherwise a hint is shown.
                    if (series.any { it.second != null }) {
                        FloatingTrendChart(series = series, color = accent, valueFormat = F::n1)
                    } else {
                        Hint("Aucun bilan dans cette période.")
                    }
                }
            }
            // The count meta is hidden when the history is empty; "bilan" gets a plural s only
            // above 1.
            item("hist-h") {
                Box(Modifier.padding(top = 18.dp, bottom = 10.dp)) {
                    BioSectionTitle(
                        "Historique",
                        meta = if (withValue.isEmpty()) null
                        else "${withValue.size} bilan" + (if (withValue.size > 1) "s" else ""),
                    )
                }
            }
            // With no values, a hint and an add action are shown. Otherwise there is one row per
            // test, and tapping a row opens that test by id.
            item("hist") {
                if (withValue.isEmpty()) {
                    Hint("Aucune valeur enregistrée.")
                    PageAction("Ajouter un bilan", onAdd)
                } else withValue.forEach { t ->
                    val v = t.value(marker) ?: return@forEach
                    // The leading orb marks rows whose value has the "Normal" status.
                    ListRow(
                        title = t.date,
                        subtitle = "$v ${marker.unit}",
                        onClick = { onOpenTest(t.id) },
                        leadOrb = marker.status(v) == "Normal",
                    )
                }
            }
            // The "À propos" header and its text plate are kept as separate keyed items.
            item("eh") {
                Box(Modifier.padding(top = 18.dp, bottom = 10.dp)) {
                    BioSectionTitle("À propos")
                }
            }
            // The about text is shown with a fixed disclaimer line under it.
            item("eb") {
                BioTextPlate(
                    marker.about,
                    Modifier.fullBleed(4.dp),
                    "Valeurs indicatives : seul ton médecin interprète ton bilan.",
                )
            }
        }
        // The page context lists the label, the unit, the normal range and every dated value in
        // ascending order, joined as "date=value". With no values it only says that nothing is
        // recorded.
        val pageCtx = buildString {
                    if (pts.isEmpty()) {
                            append("" + marker.label + " : aucune valeur enregistrée.")
                    } else {
                            val med = marker.label + " (" + marker.unit + "), plage normale " + marker.refLow + "–" + marker.refHigh + ". Valeurs : " + pts.joinToString(", ") { (d, v) -> "${d}=$v" }
                            append(med)
                    }
                }
        // The "sang:" prefix keeps blood insight keys apart from the "bio:" keys of the other
        // detail page.
        val pageKey = "sang:${marker.key}"
        val title = "Biologie · bilan sanguin · ${marker.label}"
        // The nudge text gives the latest value, the range text with its first letter lower-cased,
        // and the first sentence of the about text.
        val nudgeText = buildString {
                    if (pts.isEmpty()) {
                            append("Pas encore de valeur : ajoute un bilan sanguin (saisi ou pris en photo) " + "pour suivre ${marker.label.lowercase()}.")
                    } else {
                            append("" + marker.label + " : $lastTxt ${marker.unit}, " + "${optimal.replaceFirstChar { it.lowercase() }}. " + "${marker.about.substringBefore(". ")}.")
                    }
                }
        // The page insight is built from the key, title, page context and the two nudge strings
        // above.
        val insight = rememberPageInsight(container, pageKey, title, pageCtx, nudge, nudgeText)
        // The nudge id is "nudge:sang:<key>:<end date>". The prompt joins the question, the answer
        // (or nothing) and the page context, in the same shape as biomarkerDetailOrbeNudge.
        OrbeFloatingNudge(
            insight,
            { question, answer -> onNudge("nudge:$pageKey:$end", question + "\n\n" + (answer ?: "") + "\n\n\u27e6Contexte pour Halyn\u27e7\n" + pageCtx) },
            Modifier.align(Alignment.BottomCenter),
        )
    }
}



// --- Bloc "Évolution" : variation + chart + barre de période + insight ---

@Composable
private fun ColumnScope.bloodMarkerOrbeEvolution(
    series: List<Pair<LocalDate, Double?>>,
    marker: BloodMarker,
    tone: Color,
    status: String?,
    from: LocalDate,
    to: LocalDate,
    inWin: List<Pair<LocalDate, Double>>,
    optimal: String,
    periodState: MutableState<Period>,
    endDayState: MutableLongState,
    end: LocalDate,
    change: Double?,
    first: Pair<LocalDate, Double>?,
) {
    // Evolution block for a blood marker. It is shaped like EvolutionPlate but takes the normal
    // range as its chart zone and shifts the period through the helper functions below.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Text("Évolution", Modifier.weight(1f), style = OType.section)
        // The signed change is shown only when change is not null.
        if (change != null) {
            // "+/− v" (teinte d'alerte si le statut n'est pas normal) + le mois du 1er dosage.
            Text(
                buildAnnotatedString {
                    // The change is drawn with the warning tint whenever the status is anything
                    // but "Normal", including when it is null.
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, color = if (status == "Normal") O.text else BioO.warnSoft, fontFamily = sora)) { append(signed(change, F::n1)) }
                    // This requires that callers pass a non-null first whenever change is not
                    // null; its date gives the month after "depuis".
                    append(" depuis " + monthFmt.format(first!!.first))
                },
                style = OType.caption,
            )
        }
    }

    // The gradient runs from pink to the tone that the caller passes in.
    val pinkGrad = listOf(BioO.pink, tone)
    // Teinte d'alerte si le statut n'est pas "Normal", rose sinon.
    val selectedTone = if (status == null || status == "Normal") BioO.pink else O.warn
    // The normal range is drawn as the chart zone in the normal color.
    val chartZone = ChartZone(marker.refLow, marker.refHigh, "Plage normale", O.normal)
    // Lists each value in the window with its date, for example "4.2 le 3 mars 2024"; an empty
    // window makes the summary say "aucune valeur".
    val joined = inWin.joinToString(", ") { F.n1(it.second) + " le " + dFmt.format(it.first) }
    // The null argument leaves out the reference line, and the flag is true here while
    // EvolutionPlate passes false.
    OrbeEvolutionChart(
        series,
        F::n1,
        marker.unit,
        pinkGrad,
        selectedTone,
        chartZone,
        null,
        true,
        "${marker.label} du ${dFmt.format(from)} au ${dFmt.format(to)} : ${joined.ifEmpty { "aucune valeur" }}. $optimal",
        Modifier.padding(top = 8.dp),
    )
    // The period is read once, so the bar and its two shift helpers work from the same value.
    val p = periodState.value
    // The back and forward steps use the two helpers below; the bar is enabled only while end is
    // before today.
    OrbePeriodBar(p, { periodState.value = it }, { shiftEndBack(end, periodState, endDayState) }, { shiftEndForward(end, periodState, endDayState) }, end.isBefore(LocalDate.now()), Modifier.padding(top = 6.dp))
    Text(optimal, style = OType.small.copy(color = O.text3), modifier = Modifier.padding(top = 6.dp))
}

// Décale la fin de plage d'un pas de la période ; vers l'avant, sans dépasser aujourd'hui.
private fun shiftEndBack(end: LocalDate, periodState: MutableState<Period>, endDayState: MutableLongState) {
    // The period is read at call time, so a period just chosen on the bar sets the step size.
    val p = periodState.value
    // The end moves back by one step with no lower limit.
    endDayState.longValue = p.shift(end, -1).toEpochDay()
}
private fun shiftEndForward(end: LocalDate, periodState: MutableState<Period>, endDayState: MutableLongState) {
    // The period is read at call time, as in shiftEndBack.
    val p = periodState.value
    // minOf clamps the new end to today. If end is today and the shift would land in the future,
    // the end stays today.
    endDayState.longValue = minOf(p.shift(end, 1), LocalDate.now()).toEpochDay()
}

/** « Sanguin » : un marqueur mesuré plusieurs fois. Une plaque avec
 *  l'historique des bilans (la valeur de chaque test + son statut couleur
 *  + labo). Tap sur un bilan → son détail. */
@Composable
private fun LazyItemScope.BloodMarkerOrbeItem(
    m: BloodMarker,
    withValue: List<BloodTest>,
    onOpenTest: (BloodTest) -> Unit,
    onAdd: () -> Unit,
) {
    // Lays out the history plate and the add button, spaced 10dp apart.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The plate holds one row per test, or a single empty message.
        OrbePlate(
            modifier = Modifier.fullBleed(4.dp),
            radius = 24.dp,
            color = O.plateStrong,
            padding = PaddingValues(vertical = 2.dp),
            spacing = 0.dp,
        ) {
            // The empty message is drawn inside the plate, so the plate keeps its shape when there
            // is no data.
            if (withValue.isEmpty()) {
                Text(
                    "Aucune valeur enregistrée pour ce marqueur.",
                    style = OType.body.copy(color = O.text3),
                    modifier = Modifier.padding(16.dp),
                )
            }
            // A divider is drawn between rows but not above the first one.
            withValue.forEachIndexed { idx, test ->
                if (idx > 0) BioDivider()
                // This requires that withValue holds only tests with a value for m, as the filter
                // in BloodMarkerOrbe ensures; otherwise the assertion throws.
                val v = test.value(m)!!
                // The whole row is clickable and opens that test; it is at least 50dp tall.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .coachClickable { onOpenTest(test) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The date takes the remaining width; the lab line is shown only when the test
                    // has a lab.
                    Column(Modifier.weight(1f)) {
                        Text(longFmt.format(test.localDate), style = OType.body)
                        test.lab?.let {
                            Text(
                                it,
                                style = OType.small.copy(color = O.text3),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Any status other than "Normal" tints the value with the warning color.
                    val statusColor = when (m.status(v)) {
                        "Normal" -> O.text
                        else -> BioO.warnSoft
                    }
                    // The number uses one decimal in the row style, and the unit is appended in a
                    // smaller, lighter span.
                    Text(
                        buildAnnotatedString {
                            append(F.n1(v))
                            withStyle(SpanStyle(
                                color = O.text2,
                                fontSize = 12.sp,
                                fontFamily = Inter,
                                fontWeight = FontWeight.Normal,
                            )) { append(" ${m.unit}") }
                        },
                        style = OType.numberSmall.copy(color = statusColor, fontSize = 16.sp),
                    )
                    // The chevron has no content description and only signals that the row opens.
                    Icon(
                        Lucide.chevronRight,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = O.text3,
                    )
                }
            }
        }
        // The add button is always shown under the plate, whether or not there is any history.
        OrbeGhostButton(
            "Ajouter un bilan sanguin",
            onAdd,
            Modifier.fillMaxWidth(),
            icon = Lucide.plus,
            height = 48.dp,
        )
    }
}

// ──────────────────────────────────────────────────────────────────────────
// Plate gauge de la plage de référence et du curseur de valeur.
// ──────────────────────────────────────────────────────────────────────────
@Composable
private fun BloodRangePlate(
    m: BloodMarker,
    value: Double?,
    modifier: Modifier = Modifier,
) {
    // Status and tone are null and gray without a value, green for "Normal" and the warning color
    // otherwise.
    val status = value?.let { m.status(it) }
    val tone = when (status) {
        null -> O.text2
        "Normal" -> O.normal
        else -> O.warn
    }
    // The same rounded shape is used for the clip and the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(O.surface(0x9E161222))
            .border(1.dp, O.w(0x1AFFFFFF), RoundedCornerShape(26.dp))
            .padding(16.dp),
    ) {
        // The headline states the status, or a plain title when there is no value.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            Text(
                text = buildAnnotatedString {
                    if (status != null) {
                        append("Ton intervalle est ")
                        withStyle(SpanStyle(color = tone.orbeSoft())) { append(status) }
                    } else append("Plage de référence")
                },
                style = OType.bodyStrong.copy(fontSize = 16.sp),
                modifier = Modifier.weight(1f),
            )
            // The gap to the range is measured from the nearer bound. For example, with refHigh
            // 5.0 and value 6.2 the text reads as 1.2 "au-dessus"; a value between the bounds,
            // both included, reads "dans la plage".
            if (value != null) {
                Text(
                    text = when {
                        value > m.refHigh -> "${F.n1(value - m.refHigh)} au-dessus"
                        value < m.refLow -> "${F.n1(m.refLow - value)} en dessous"
                        else -> "dans la plage"
                    },
                    style = OType.small,
                )
            }
        }
        // BoxWithConstraints supplies the available width, which every position on the gauge is
        // scaled against.
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 14.dp)) {
            val w = this.maxWidth
            // scaleMax is the value at the gauge's right edge; 0 is at the left edge.
            val max = m.scaleMax
            val gap = 3.dp
            // Bound positions are scaled from the width. For example, with w 300dp and max 10,
            // refLow 3.5 lands at 105dp and refHigh 5 at 150dp.
            val lowW = xOf(w, max, m.refLow)
            val highX = xOf(w, max, m.refHigh)
            Column {
                Box(Modifier.fillMaxWidth().height(36.dp)) {
                    // The row puts a gap between segments, and that gap is taken off each
                    // fixed-width segment, so the bounds stay at their scaled positions. The high
                    // segment takes whatever width remains through its weight.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(24.dp)
                            .align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // ── Segment "Bas" ──────────────────────────────────
                        if (m.refLow > 0) {
                            // The low segment runs from 0 to refLow; it is skipped when refLow is
                            // 0 or less, since that would leave no room.
                            Segment(
                                label = "Bas",
                                width = (lowW - gap),
                                shape = RoundedCornerShape(12.dp, 4.dp, 4.dp, 12.dp),
                                bg = SolidBg(O.warn.copy(0.16f)),
                                textColor = O.accent(0xBFFFD296),
                                align = Alignment.CenterStart,
                            )
                        }

                        // ── Segment "Normal" ───────────────────────────────
                        val normalX0 = if (m.refLow > 0) lowW else 0.dp
                        // In the earlier example, 150 − 105 − 3 gives a 42dp normal segment, which
                        // is too narrow for its label.
                        val normalW = (highX - normalX0 - gap)
                        // When there is no low segment, the normal segment takes the rounded left
                        // end.
                        Segment(
                            label = "Normal",
                            width = normalW,
                            shape = if (m.refLow > 0) RoundedCornerShape(4.dp)
                            else RoundedCornerShape(12.dp, 4.dp, 4.dp, 12.dp),
                            bg = SolidBg(O.normal.copy(0.55f)),
                            textColor = O.surface(0xFF0E2A18),
                            align = Alignment.Center,
                        )

                        // ── Segment "Élevé" ─────────────────────────────────
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(4.dp, 12.dp, 12.dp, 4.dp))
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(
                                            O.warn.copy(0.75f),
                                            O.warn.copy(0.25f),
                                        ),
                                    ),
                                )
                                .padding(end = 10.dp),
                            contentAlignment = Alignment.CenterEnd,
                        ) {
                            // The "Élevé" label is always drawn, at the right end of the remaining
                            // width.
                            Text(
                                "Élevé",
                                style = OType.micro.copy(
                                    color = O.text(0xD9FFE2B4),
                                    fontWeight = FontWeight.SemiBold,
                                ),
                                maxLines = 1,
                            )
                        }
                    }

                    // Curseur de la valeur, placé sur la jauge via un offset.
                    if (value != null) {
                        // The cursor position is clamped to the gauge, so values outside 0..max
                        // are pinned to an edge.
                        val pointerX = xOf(w, max, value)
                        // Offsetting by −2dp centers the 4dp-wide cursor on the value's position.
                        Canvas(
                            modifier = Modifier
                                .offset(x = pointerX - 2.dp, y = 0.dp)
                                .size(4.dp, 36.dp)
                                .semantics { contentDescription = "Valeur ${F.n1(value)} ${m.unit}" },
                        ) {
                            // The glow starts 10dp left and spans 24dp, so it is centered on the
                            // 4dp bar (−10 + 12 = 2dp).
                            this.drawRoundRect(
                                brush = Brush.radialGradient(
                                    listOf(O.accent(0xE6FFC98C), Color.Transparent),
                                    center = this.center,
                                    radius = 14.dp.toPx(),
                                ),
                                topLeft = Offset(-10.dp.toPx(), 0f),
                                size = Size(24.dp.toPx(), this.size.height),
                                cornerRadius = CornerRadius(12.dp.toPx()),
                            )
                            // The solid white bar fills the whole canvas on top of the glow.
                            this.drawRoundRect(
                                color = O.w(Color.White),
                                topLeft = Offset.Zero,
                                size = this.size,
                                cornerRadius = CornerRadius(2.dp.toPx()),
                            )
                        }
                    }
                }
                // ── Rangée des étiquettes (sous la gauge) ──────────────
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp)
                        .height(16.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The cursor position is null when there is no value, so all scale labels are
                    // shown.
                    val dotDx = value?.let { xOf(w, max, it) }
                    // Each scale label is hidden when the cursor is within 30dp of it, so it does
                    // not collide with the bold value under the cursor.
                    if (far(dotDx, 0.dp)) {
                        Text("0", style = OType.micro, modifier = Modifier.align(Alignment.CenterStart))
                    }
                    // The refLow label is shown only when a low segment exists, centered in a 40dp
                    // box on the bound.
                    if (m.refLow > 0 && far(dotDx, lowW)) {
                        Text(
                            F.n1(m.refLow),
                            style = OType.micro,
                            modifier = Modifier
                                .width(40.dp)
                                .offset(x = lowW - 20.dp, y = 0.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The upper bound label is tinted in the soft normal color.
                    if (far(dotDx, highX)) {
                        Text(
                            F.n1(m.refHigh),
                            style = OType.micro.copy(color = O.normalSoft),
                            modifier = Modifier
                                .width(40.dp)
                                .offset(x = highX - 20.dp, y = 0.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The scale maximum is printed with no decimals at the right edge.
                    if (far(dotDx, w)) {
                        Text(
                            F.n0(max),
                            style = OType.micro,
                            modifier = Modifier.align(Alignment.CenterEnd),
                        )
                    }
                    // The cursor's value is printed in bold under it.
                    if (value != null && dotDx != null) {
                        // Valeur en gras sous le curseur, bornée pour rester dans la largeur de la jauge.
                        val dotX = (dotDx - 22.dp).coerceIn(0.dp, w - 44.dp)
                        Text(
                            F.n1(value),
                            style = OType.micro.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                            modifier = Modifier
                                .width(44.dp)
                                .offset(x = dotX, y = 0.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
        // A fixed note under the gauge describes the reference range.
        Text(
            text = "Plage de référence usuelle des laboratoires (adulte)",
            style = OType.small.copy(color = O.text3),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

// Horizontal position of value v on a plate of width w, clamped to [0, w].
private fun xOf(w: Dp, max: Double, v: Double): Dp =
    (w * ((v / max).coerceIn(0.0, 1.0).toFloat()))

// True when there is no previous position or it lies more than 30dp away from x.
private fun far(vx: Dp?, x: Dp): Boolean = vx == null || abs((x - vx).value) > 30f

/**
 * Draws one fixed-width gauge segment with a label, used for the low and normal parts of
 * BloodRangePlate.
 */
@Composable
private fun Segment(
    label: String,
    width: Dp,
    shape: RoundedCornerShape,
    bg: SolidBg,
    textColor: Color,
    align: Alignment,
) {
    // A width of zero or less draws nothing. This happens when bounds close together leave no room
    // once the gap is taken off.
    if (width <= 0.dp) return
    Box(
        Modifier.width(width).fillMaxHeight().clip(shape).background(bg.color).padding(horizontal = 10.dp),
        contentAlignment = align,
    ) {
        // The label is drawn only above 52dp, because the box also has 10dp of horizontal padding
        // on each side.
        if (width > 52.dp) {
            Text(
                label,
                maxLines = 1,
                style = OType.micro.copy(color = textColor, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
