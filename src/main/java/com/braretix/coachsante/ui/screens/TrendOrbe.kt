/*
 * Builds the Compose screens for one health metric's trend: lazy-list cards with a sparkline, and
 * a detail page with period chips, circular navigation between metrics, a calendar and a large
 * interactive chart. On the detail page, each day's value comes from the trend's pick function or,
 * failing that, from valueOn, which counts back from the end of its values list. The resulting
 * nullable series feeds the charts. smoothPaths turns such a series into curved segments broken at
 * nulls; the sparklines and the detail drawing both use it, and niceTicks sets the detail axis
 * steps. OrbeTrendPage keeps the selected index, period, current day and dialog flags in
 * remembered state, so any change redraws the sheet from that state, and the atmosphere picks the
 * accent gradient and soft tint through atmColors and atmSoft.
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
import com.braretix.coachsante.ui.theme.CoachColors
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

/**
 * Long French pattern with weekday and full month name; the French names come out lowercase, which
 * orbeDayTitle corrects.
 */
private val longDay: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
/**
 * Day and abbreviated month, used for the chart's date axis and the scrub label.
 */
private val shortDay: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)

/**
 * Maps an atmosphere to the accent gradient list: NUIT and BRAISE have their own, and every other
 * value, AUBE included, falls back to the recovery set.
 */
fun atmColors(a: Atmosphere) = when (a) {
    Atmosphere.NUIT -> O.sleep
    Atmosphere.BRAISE -> O.effort
    else -> O.recovery
}

/**
 * Same mapping as atmColors, for the single soft tint used on icons; both whens must stay in step
 * so gradient and tint match.
 */
fun atmSoft(a: Atmosphere) = when (a) {
    Atmosphere.NUIT -> O.sleepSoft
    Atmosphere.BRAISE -> O.effortSoft
    else -> O.recoverySoft
}

private fun LazyListScope.orbeTrendsItem(t: Trend, onOpen: (Int) -> Unit, i: Int, accent: List<Color>, soft: Color, scope: androidx.compose.foundation.lazy.LazyItemScope) {}

// Élargit le contenu de h de chaque côté, pour déborder du padding horizontal du parent.
fun androidx.compose.ui.Modifier.bleed(h: Dp) =
    this.layout { m, c -> val e = h.roundToPx() * 2
        // Loosens both width bounds by e, twice h in pixels, so the child is measured that much
        // wider than the parent allows; with h = 8 dp at density 2, e = 32 px.
        val p = m.measure(c.copy(minWidth = c.minWidth + e, maxWidth = c.maxWidth + e))
        // Reports a width e smaller than the child, so siblings lay out as if nothing changed, and
        // shifts the child left by e/2 so it overhangs by h on each side.
        layout(p.width - e, p.height) { p.place(-e / 2, 0) } }

/**
 * Soft text tint per status: the three good statuses share one, WARN and LOW share another, and
 * NEUTRAL reuses the secondary text colour.
 */
fun statusSoft(s: Status) = when (s) {
    Status.NORMAL, Status.GOOD_LOW, Status.GOOD_HIGH -> O.normalSoft
    Status.WARN, Status.LOW -> O.accent(0xFFFFC266); Status.ALERT -> O.accent(0xFFFF9A9A)
    Status.ABOVE -> O.accent(0xFF8CC4FF); Status.NEUTRAL -> O.text2 }

/**
 * Adds one lazy item per trend, keyed by its title, so titles must be unique within the list; the
 * index i is what onOpen receives, matching the start parameter of OrbeTrendPage.
 */
fun androidx.compose.foundation.lazy.LazyListScope.orbeTrends(list: List<Trend>, accent: List<Color>, soft: Color, onOpen: (Int) -> Unit) {
    list.forEachIndexed { i, t -> item(key = "otrend-${t.title}") { orbeTrendItem(t, onOpen, i, accent, soft) } }
}

/**
 * Only the first character is uppercased, with the root locale, so the weekday starts with a
 * capital and the rest is left as formatted.
 */
fun orbeDayTitle(d: LocalDate): String =
    longDay.format(d).replaceFirstChar { it.uppercase(Locale.ROOT) }

// One trend card: icon and title, value with its unit, optional status line, sparkline and chevron.
@Composable
private fun LazyItemScope.orbeTrendItem(
	trend: Trend,
	onOpen: (Int) -> Unit,
	i: Int,
	accent: List<Color>,
	soft: Color
) {
	// Nullable pair of status and label; when it is null the card shows no status line.
	val st = trend.resolved
	// The whole card is the tap target and reports its list position through onOpen.
	Row(
		Modifier.fillMaxWidth()
			.clip(RoundedCornerShape(22.dp)).background(O.plate)
			.border(1.dp, O.border, RoundedCornerShape(22.dp))
			.coachClickable { onOpen(i) }
			.padding(start = 14.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
		verticalAlignment = Alignment.CenterVertically)
	{
		// Weight 1 lets the text column take whatever width remains after the fixed 118 dp
		// sparkline, spacers and chevron; long titles ellipsize instead of pushing those out.
		Column(Modifier.weight(1f)) {
			Row(verticalAlignment = Alignment.CenterVertically) {
				// Icon and spacer are both skipped when the trend has no icon, so the title starts
				// flush left.
				trend.icon?.let { Icon(it, null, Modifier.size(14.dp), tint = soft); Spacer(Modifier.width(6.dp)) }
				Text(trend.title, style = OType.small.copy(color = O.text2),
					maxLines = 1, overflow = TextOverflow.Ellipsis)
			}
			Text(buildAnnotatedString {
				append(trend.value)
				// The unit is appended only to a real value; the dash placeholder is shown alone.
				if (trend.value != "—") trend.unit?.let {
					withStyle(SpanStyle(color = O.text2, fontSize = 12.sp,
						fontWeight = FontWeight.Medium, fontFamily = inter)) { append(" $it") }
				}
			}, style = OType.number, maxLines = 1, modifier = Modifier.padding(top = 3.dp))
			if (st != null) {
				val (status, s) = st
				Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
					// The dot takes the full status colour while the label beside it uses the
					// softer tint from statusSoft.
					Box(Modifier.size(6.dp).clip(CircleShape).background(orbeStatusColor(status)))
					Spacer(Modifier.width(5.dp))
					Text(s, maxLines = 1, style = OType.micro.copy(color = statusSoft(status), fontWeight = FontWeight.SemiBold))
				}
			}
		}
		Spacer(Modifier.width(10.dp))
		// Values and range are passed as they are; TrendSpark itself handles nulls, a missing
		// range and series too short to draw.
		TrendSpark(trend.values, trend.range, accent, Modifier.width(118.dp).height(46.dp))
		Spacer(Modifier.width(6.dp))
		Icon(Lucide.chevronRight, null, Modifier.size(16.dp), tint = O.text3)
	}
}

/** Sparkline de série, tirets si série sparse, surlignage de la
 *  plage normale si fournie. */
@Composable
private fun TrendSpark(
    values: List<Float?>, band: ClosedFloatingPointRange<Float>?,
    accent: List<Color>, modifier: Modifier,
) {
    Canvas(modifier) {
        // Only non-null values decide whether a curve can be drawn and set the vertical scale.
        val known = values.filterNotNull()
        if (known.size < 2) {
            // série trop sparse/vide : ligne en tirets
            drawLine(O.line, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
                strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 5f)))
            return@Canvas
        }
        // The scale is widened to include the normal range, so the highlighted band stays fully
        // inside the box even when every value sits above or below it.
        var lo = known.min(); var hi = known.max()
        band?.let { lo = minOf(lo, it.start); hi = maxOf(hi, it.endInclusive) }
        // A flat series would make hi − lo zero and divide by zero in y; opening it by one unit
        // each way puts the line mid-height, e.g. all 60 gives 59..61.
        if (hi - lo < 1e-3f) { hi += 1f; lo -= 1f }
        val pad = 4.dp.toPx()
        // n counts null days too, so each day keeps its own x slot and gaps show as breaks rather
        // than squeezing the curve.
        val n = values.size.coerceAtLeast(2)
        fun x(i: Int) = i * size.width / (n - 1)
        // Inverted axis with a 4 dp inset: lo maps to height − pad and hi to pad; with lo 50 and
        // hi 70, a value of 60 lands exactly mid-height.
        fun y(v: Float) = pad + (size.height - 2 * pad) * (1f - (v - lo) / (hi - lo))

        band?.let {
            // The upper bound gives the smaller y because the axis is inverted; a minimum height
            // of 2 px keeps a zero-width range visible as a thin strip.
            val top = y(it.endInclusive); val bot = y(it.start)
            drawRoundRect(
                color = O.normal.copy(alpha = 0.14f),
                topLeft = Offset(0f, top), size = Size(size.width, (bot - top).coerceAtLeast(2f)),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
        }
        // Null days split the curve into separate segments; y receives the Double back from
        // smoothPaths and converts it to the Float scale.
        smoothPaths(values.map { it?.toDouble() }, ::x) { d -> y(d.toFloat()) }.forEach { path ->
            drawPath(path, Brush.horizontalGradient(accent), style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
        }
        // The last non-null day gets a translucent halo and a solid dot in the last accent colour;
        // nothing is drawn when indexOfLast returns −1.
        values.indexOfLast { it != null }.takeIf { it >= 0 }?.let { li ->
            val c = Offset(x(li), y(values[li]!!))
            drawCircle(accent.last().copy(alpha = 0.25f), 6.dp.toPx(), c)
            drawCircle(accent.last(), 3.dp.toPx(), c)
        }
    }
}

/** Découpe la série aux valeurs nulles et lisse chaque segment (au moins deux points)
 *  par des courbes de Bézier cubiques dont les points de contrôle sont au milieu en x. */
fun smoothPaths(values: List<Double?>, x: (Int) -> Float, y: (Double) -> Float): List<Path> {
    // Collects one Path per run of consecutive non-null values.
    val out = mutableListOf<Path>()
    var pts = mutableListOf<Offset>()
    // Closes the current run: a run of a single point produces no path, and pts is reset in every
    // case so the next run starts empty.
    fun flush() {
        if (pts.size >= 2) {
            out += Path().apply {
                moveTo(pts[0].x, pts[0].y)
                for (i in 1 until pts.size) {
                    val p0 = pts[i - 1]; val p1 = pts[i]
                    // Both control points sit at the horizontal midpoint, one at each end's
                    // height, so every point has a flat tangent and the curve never goes above or
                    // below its two endpoints; from (0, 10) to (20, 30) this gives cubicTo(10, 10,
                    // 10, 30, 20, 30).
                    val mx = (p0.x + p1.x) / 2f
                    cubicTo(mx, p0.y, mx, p1.y, p1.x, p1.y)
                }
            }
        }
        pts = mutableListOf()
    }
    // A null ends the current run; values map through the caller's x and y, so the same routine
    // serves every chart scale.
    values.forEachIndexed { i, v ->
        if (v == null) flush() else pts += Offset(x(i), y(v))
    }
    // Emits the trailing run, which no null has closed.
    flush()
    return out
}

@Composable
fun OrbeTrendPage(
    container: AppContainer,
    date: LocalDate,
    list: List<Trend>,
    start: Int,
    atm: Atmosphere,
    page: String,
    onClose: () -> Unit,
) {
    // The system back gesture closes the page the same way as the close mark.
    BackHandler(onBack = onClose)
    // Clamps the requested start into the list's indices, e.g. 7 with five trends becomes 4.
    var selected by remember { mutableIntStateOf(start.coerceIn(0, list.lastIndex)) }
    var period by remember { mutableStateOf(OrbeTrendPeriod.M1) }
    var showInfo by remember { mutableStateOf(false) }
    // Callback read from the composition, invoked at the bottom of the sheet with the atmosphere
    // name, title, day and note.
    val askGuide = LocalOrbeAsk.current
    // focus is re-read on each recomposition, so changing selected swaps title, values, range,
    // note and calendar labels together.
    val focus = list[selected]
    val accent = atmColors(atm)
    val soft = atmSoft(atm)
    // Date courante + calendrier pour la changer.
    var currentDate by remember { mutableStateOf(date) }
    var showCalendar by remember { mutableStateOf(false) }
    // Computed once and kept for the life of this composition; it is the calendar's latest
    // selectable day.
    val today = remember { LogicalDay.today() }
    if (showCalendar) {
        // Picking a day moves currentDate and closes the sheet. Day labels are counted back from
        // the date parameter, not from currentDate: 12345 becomes "12k", 1500 becomes F.n1 of 1.5
        // followed by k, and smaller values use the trend's own format.
        OrbeDatePickerSheet(
            title = focus.title,
            selected = currentDate,
            onSelect = {
                currentDate = it
                showCalendar = false
            },
            onDismiss = { showCalendar = false },
            maxDate = today,
            // Valeur du jour dans le calendrier : en k (entier) dès 10000, en k à une décimale dès 1000.
            valueLabel = { d -> valueOn(focus, date, d)?.let { v -> if (v >= 10000) "${(v / 1000.0).roundToInt()}k" else if (v >= 1000) "${F.n1(v / 1000.0)}k" else focus.format(v) } },
        )
    }
    // Jours de la période, du plus ancien à la date courante.
    val dates =
        (period.days - 1 downTo 0).map { currentDate.minusDays(it.toLong()) }
    // Source typée du trend en priorité ; sinon la valeur du jour, seulement en vue M1 ou D.
    val displayedValues = dates.map { d -> focus.pick?.invoke(d) ?: if (period == OrbeTrendPeriod.M1 || period == OrbeTrendPeriod.D) valueOn(focus, date, d) else null }
    // Non-null days of the period; their count decides whether the chart can be drawn and feeds
    // the coverage line.
    val known = displayedValues.filterNotNull()
    // Null when no day has a value, which later shows as a dash.
    val averageValue = known.takeIf { it.isNotEmpty() }?.average()
    // Widened to Double for the chart; null when the trend has no range, in which case the chart
    // is replaced by a text.
    val band = focus.range?.let { it.start.toDouble()..it.endInclusive.toDouble() }
    val resolved = focus.resolved
    // Includes its leading space, or is empty without a unit, so it can be glued straight after a
    // formatted number.
    val unitLabel = focus.unit?.let { " $it" }.orEmpty()
    // The info dialog shows the trend's note and closes on both dismiss and confirm.
    if (showInfo) {
        OrbeDialog(
            onDismiss = { showInfo = false },
            title = focus.title,
            body = focus.note,
            confirm = "Compris",
            onConfirm = { showInfo = false },
            null,
        )
    }
    // hero and sheet are slots; the sheet lambda builds a lazy list with one item per block.
    OrbePage(
        atm = atm,
        heroHeight = 300.dp,
        sheetOverlap = 0.dp,
        hero = {
            Column(Modifier.fillMaxSize().padding(14.dp)) {
                // Top bar: close mark on the left, page label centred by the two weighted spacers,
                // info mark on the right.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("✕", Modifier.clickable(onClick = onClose))
                    Spacer(Modifier.weight(1f))
                    Text(page)
                    Spacer(Modifier.weight(1f))
                    Text("?", Modifier.clickable { showInfo = true })
                }
                // The weighted spacer pushes the title to the bottom of the 300 dp hero.
                Spacer(Modifier.weight(1f))
                Text(focus.title)
            }
        },
        sheet = {
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping the date opens the calendar sheet declared above.
                    Text(currentDate.toString(), Modifier.clickable { showCalendar = true })
                    Spacer(Modifier.weight(1f))
                    // Status label, or nothing when the trend has no resolved status.
                    Text(resolved?.second.orEmpty())
                }
            }
            // Navigation circulaire entre les indicateurs de la liste.
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Adding list.size before the modulo keeps the index non-negative: from 0 with
                    // five trends, (−1 + 5) % 5 = 4.
                    Text("‹", Modifier.clickable { selected = ((selected - 1) + list.size) % list.size })
                    Spacer(Modifier.weight(1f))
                    Text(focus.title)
                    Spacer(Modifier.weight(1f))
                    // Wraps forward: from 4 with five trends, (4 + 1) % 5 = 0.
                    Text("›", Modifier.clickable { selected = (selected + 1) % list.size })
                }
            }
            item {
                // One equal-width label per period; tapping one sets period, which rebuilds dates
                // and values on the next composition.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OrbeTrendPeriod.entries.forEach { entry ->
                        Text(entry.label, Modifier.weight(1f).clickable { period = entry })
                    }
                }
            }
            item {
                // As in TrendPlateContent: the chart only with at least two known values.
                if (known.size >= 2 && band != null) OrbeTrendChart(
                    days = dates,
                    values = displayedValues,
                    band = band,
                    accent = accent,
                    format = focus.format,
                    zeroBased = focus.zeroBased,
                    unit = unitLabel,
                )
                else Text("Pas encore assez de données sur cette période.")
            }
            item {
                Column {
                    // Average in the trend's own format with its unit, or a dash when no day has a
                    // value.
                    Text(averageValue?.let { "${focus.format(it)}$unitLabel" } ?: "—")
                    // Coverage as known days over days in the period, e.g. "12 / 30".
                    Text("${known.size} / ${displayedValues.size}")
                }
            }
            item {
                // The question mark hands the trend and the page's date parameter to the ask
                // callback.
                Text(
                    "?",
                    Modifier.clickable { askGuide(atm.name, focus.title, date.toString(), focus.note.orEmpty()) },
                )
            }
        },
    )
}

// Value of the trend on day d: the trend's own picker if it yields one, otherwise the entry
// counted back from the end of its values by the days between d and date.
internal fun valueOn(t: Trend, date: LocalDate, d: LocalDate): Double? {
    // A non-null result from pick wins; a null result falls through to the positional lookup.
    t.pick?.let { f -> f(d)?.let { return it } }
    // Number of days from d up to date; a day after date gives a negative count and so no value.
    val idx = ChronoUnit.DAYS.between(d, date).toInt()
        .takeIf { it >= 0 }
    // Counts back from the last element: with 30 values and d two days before date, idx 2 reads
    // values[27]; getOrNull returns null once d is older than the list.
    return idx?.let { t.values.getOrNull(t.values.size - 1 - it)?.toDouble() }
}

/* Header of the trend detail page; shows an info button when the trend has a note. */
@Composable
internal fun orbeDetailContent(t: Trend, onClose: () -> Unit, page: String, infoDelegate: MutableState<Boolean>) {
    // Delegates to the caller's MutableState, so setting infoShown writes straight into state the
    // caller owns.
    var infoShown by infoDelegate
    // The help button is offered only for trends with a note.
    OrbeDetailHeader(title = t.title, onClose = onClose, page = page,
        right = if (t.note != null) {
            {
                // The click lambda is remembered so the button receives the same instance across
                // recompositions.
                GlassButton(Lucide.circleHelp, "À propos : ${t.title}",
                    remember { { infoShown = true } })
            }
        } else null)
}

// ─── Écran Orbe : tendance d'une métrique choisie ────────────────

@Composable
private fun ColumnScope.TrendPlateContent(
    known: List<Double>, days: List<LocalDate>, values: List<Double>,
    band: ClosedFloatingPointRange<Double>, accent: List<Color>, trend: Trend,
    unit: String, average: Double?, periodState: MutableState<OrbeTrendPeriod>,
    today: LocalDate, dayState: MutableState<LocalDate>, calendarState: MutableState<Boolean>,
) {
    // Same two-value threshold as the detail page; below it a padded caption takes the chart's
    // place.
    if (known.size >= 2) OrbeTrendChart(days, values, band, accent, trend.format, trend.zeroBased, unit)
    else Text(
        "Pas encore assez de données sur cette période.",
        style = OType.caption.copy(color = O.text3), modifier = Modifier.padding(vertical = 30.dp),
    )
    // The period lives in the caller's state; this switch only writes it.
    PeriodSwitch(period = periodState.value, modifier = Modifier.padding(top = 10.dp), onPick = { periodState.value = it })
    // Day arrows and the date chip appear only in the single-day period.
    if (periodState.value == OrbeTrendPeriod.D) {
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Going back has no lower bound.
            RoundArrow(Lucide.chevronLeft, "Jour précédent", true, onClick = {
                dayState.value = dayState.value.minusDays(1)
            })
            // Tap sur la date → feuille calendrier.
            Row(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(O.w(0x0DFFFFFF))
                    .coachClickable(onClick = { calendarState.value = true })
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Lucide.calendar, null, Modifier.size(16.dp), tint = O.text)
                Text(
                    orbeDayTitle(dayState.value),
                    style = OType.small.copy(color = O.text, fontWeight = FontWeight.SemiBold),
                )
            }
            // The arrow is disabled once the day reaches today, and the click re-checks, so
            // dayState never passes today.
            RoundArrow(Lucide.chevronRight, "Jour suivant", dayState.value.isBefore(today), onClick = {
                if (dayState.value.isBefore(today)) dayState.value = dayState.value.plusDays(1)
            })
        }
    }
    // The average line is omitted when no day has a value.
    average?.let { avg ->
        Text(
            buildAnnotatedString {
                append("Moyenne sur la période : ")
                withStyle(SpanStyle(color = O.w(0xFFD6D7E0), fontWeight = FontWeight.SemiBold, fontFamily = sora)) {
                    // unit is expected to carry its leading space, as OrbeTrendPage builds it.
                    append(trend.format(avg) + unit)
                }
            },
            style = OType.small.copy(color = O.text3),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    trend.note?.let {
        Text(it, style = OType.small.copy(color = O.text3), modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun LazyItemScope.rangePlateItem(t: Trend, band: ClosedFloatingPointRange<Double>, today: Float, resolved: Pair<Status, String>, unit: String) {
    // The Float reading is widened to Double, and the plate gets a 12 dp top gap.
    Column(Modifier.padding(top = 12.dp)) { RangePlate(t, band, today.toDouble(), resolved, unit) }
}

//  Insight — clé jour+période ; contexte chiffré auto ; ouverture chat = juste
//  pour aller au-delà.

@Composable
private fun LazyItemScope.trendInsightItem(known: List<Double>, resolved: Pair<Status, String>?, t: Trend, date: LocalDate, band: ClosedFloatingPointRange<Double>?, avg: Double?, periodDelegate: MutableState<OrbeTrendPeriod>, container: AppContainer, atm: Atmosphere, orbeAsk: (coach: String, coachNom: String, sujet: String, contexte: String) -> Unit) {
    // Means of the first and last thirds, by integer division: 10 values give three each. With
    // fewer than three values the thirds are empty and average() returns NaN.
    val first = known.take(known.size / 3).average()
    val last = known.takeLast(known.size / 3).average()
    // Only the status label text is used here, not the status itself.
    val statut = resolved?.second
    // One French sentence of facts (value, status, usual range, average, min, max, start and end
    // of period) plus an instruction line; it seeds both the inline insight and the chat context.
    val facts = "Tendance « ${t.title} » au " + date + ", période " + periodDelegate.value.label + " : aujourd'hui " + t.value + (t.unit?.let { " $it" } ?: "") + (statut?.let { ", $it" } ?: "") +
            (if (band != null) ", plage habituelle ${t.format(band.start)}–${t.format(band.endInclusive)}" else "") +
            ", moyenne ${t.format(avg!!)}, min ${t.format(known.min())}, max ${t.format(known.max())}, " +
            "début de période ${t.format(first)} → fin ${t.format(last)}. " +
            "Consigne : explique où se situe la valeur du jour et la tendance de fond, avec le levier principal."
    Column(Modifier.padding(top = 14.dp)) {
        // Ouvre le chat du coach lié à l'ambiance, avec le contexte chiffré de la tendance
        val onAllerPlusLoin = remember(atm, orbeAsk, t, facts) {
            { title: String, detail: String? ->
                val (c, n) = when (atm) { Atmosphere.NUIT -> "sommeil" to "Sommeil"; Atmosphere.BRAISE -> "effort" to "Effort"; Atmosphere.AUBE -> "recuperation" to "Récupération"; else -> "accueil" to "Accueil" }
                // Coach id and name come from the atmosphere, AUBE mapping to recovery and any
                // other value to the home coach; the facts travel after a marker line, below the
                // tapped title and detail.
                orbeAsk(c, n, "tendance:${t.title}", "$title\n\n${detail ?: ""}\n\n⟦Contexte pour Halyn⟧\n$facts")
            }
        }
        // The key joins title, period name and date, so each day-and-period pair has its own
        // insight entry.
        InlineInsight(container, "trend:${t.title}:${periodDelegate.value.name}:$date", "Tendance · ${t.title}",
            facts, t.title, "", onClick = onAllerPlusLoin)
    }
}

/** Auswählbarer Pillen-Chip. */
@Composable
fun GlassChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    // bg is applied as the text colour: a selected chip draws O.bg text on an O.text fill, so the
    // two colours swap roles.
    val bg = if (selected) O.bg else O.w(0xFFE4E2EE)
    Box(
        modifier = Modifier.height(34.dp).clip(shape)
            .background(if (selected) O.text else O.w(0x14FFFFFF))
            .border(1.dp, if (selected) Color.Transparent else O.w(0x24FFFFFF), shape)
            .coachClickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp), contentAlignment = Alignment.Center,
    ) {
        Text(text, maxLines = 1, style = OType.small.copy(color = bg, fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium))
    }
}

/** Status-Pille (Farbpunkt + Text). */
@Composable
fun StatusPill(label: String, s: Status) {
    // One status colour drives the fill at 16 % alpha, the border at 30 % and the solid dot; the
    // label uses statusSoft.
    val c = orbeStatusColor(s)
    val shape = RoundedCornerShape(50)
    Row(
        Modifier.height(28.dp).clip(shape).background(c.copy(alpha = 0.16f))
            .border(1.dp, c.copy(alpha = 0.30f), shape).padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(6.dp))
        Text(label, maxLines = 1, style = OType.caption.copy(color = statusSoft(s), fontWeight = FontWeight.SemiBold))
    }
}

@Composable
fun GlowPlate(
    glow: Color?,
    modifier: Modifier = Modifier,
    radius: Dp = 26.dp,
    color: Color = O.plateStrong,
    glowAlpha: Float = 0.14f,
    glowAtStart: Boolean = false,
    padding: PaddingValues = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 14.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // The order matters: clipping first keeps both fill and glow inside the rounded shape, the
    // border is drawn over the glow, and padding applies only to the content.
    val shape = RoundedCornerShape(radius)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color)
            .then(
                if (glow != null) Modifier.androidxDrawGlow(glow, glowAlpha, glowAtStart) else Modifier
            )
            .border(1.dp, O.w(0x17FFFFFFL), shape)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

// Radial glow drawn behind the content, centred on the top edge near the start or the end.
private fun Modifier.androidxDrawGlow(c: Color, a: Float, atStart: Boolean): Modifier = drawBehind {
    // Centre at 12 % or 88 % of the width on the top edge, so half of the 120 dp circle falls
    // outside the bounds; in GlowPlate the earlier clip trims it to the plate.
    val cx = if (atStart) size.width * 0.12f else size.width * 0.88f
    val cy = 0f
    val center = Offset(cx, cy)
    val r = 120.dp.toPx()
    // Alpha fades from 1.6·a at the centre to 0.5·a midway to transparent at the rim; with the
    // default 0.14 that is about 0.22, then 0.07.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(c.copy(alpha = a * 1.6f), c.copy(alpha = a * 0.5f), Color.Transparent),
            center = center,
            radius = r
        ),
        radius = r,
        center = center
    )
}

/**
 * Courbe de tendance. Elle resserre son échelle sur la vraie donnée — pas sur une
 * plage normale ancrée à zéro : un poids de 52 à 58 remplit toute la hauteur au lieu
 * de ramper sur une colonne morte en bas. Les valeurs hors plage restent visibles
 * (leur amplitude, elles), sans que la tracé sorte du cadre.
 */
private fun DrawScope.orbeTrendChartDraw(
    known: List<Double>,
    band: ClosedFloatingPointRange<Double>?,
    zeroBased: Boolean,
    values: List<Double?>,
    accent: List<Color>,
    scrub: MutableState<Float?>,
    measurer: TextMeasurer,
    format: (Double) -> String,
    days: List<LocalDate>,
    unit: String,
) {
    // The x-axis line sits 166 dp from the top with date labels below it, so the canvas must be
    // taller than that.
    val axis = 166.dp.toPx()
    // The plot width leaves 28 dp on the right for tick labels.
    val w = size.width - 28.dp.toPx()
    val top = 10.dp.toPx()
    // The upper bound includes the band's top; yMin drops to 0 for zero-based trends and otherwise
    // includes the band's bottom.
    val yMax = max(known.max(), band?.endInclusive ?: known.max())
    val yMin = if (zeroBased) 0.0 else min(known.min(), band?.start ?: known.min())
    // A flat series that matches its band would give zero span; 1.0 keeps the scale finite.
    val span = (yMax - yMin).let { if (it > 1e-6) it else 1.0 }
    // 12 % headroom on each side: values 52..58 give span 6, hi 58.72 and lo 51.28; zero-based
    // charts keep 0 at the bottom with no margin.
    val hi = yMax + span * 0.12
    val lo = if (zeroBased) 0.0 else yMin - span * 0.12
    val plotBottom = axis - 12.dp.toPx()
    fun y(v: Double): Float =
        (plotBottom - ((v - lo) / (hi - lo)).toFloat() * (plotBottom - top)).coerceIn(top, axis)
    val n = values.size.coerceAtLeast(2)
    // Days sit 6 dp inside each edge of the plot width; n counts null days, keeping each day's
    // slot.
    fun x(i: Int): Float = 6.dp.toPx() + (w - 12.dp.toPx()) * i.toFloat() / (n - 1)
    val labelStyle = TextStyle(color = O.text3, fontSize = 10.sp, fontFamily = inter)
    // Grille horizontale + étiquettes d'axe à droite du tracé.
    for (tick in niceTicks(lo, hi)) {
        // Each tick draws a faint full-width line and its formatted value right of w, vertically
        // centred on the line.
        val ty = y(tick)
        drawLine(O.w(0x0DFFFFFF), Offset(0f, ty), Offset(w, ty), 1f)
        val l = measurer.measure(format(tick), labelStyle)
        drawText(l, topLeft = Offset(w + 8.dp.toPx(), ty - l.size.height / 2f))
    }
    // Bande de normalité, ses bornes en pointillés et leurs étiquettes.
    if (band != null) {
        // endInclusive gives the top since larger values have smaller y.
        val bandTop = y(band.endInclusive)
        val bandBottom = y(band.start)
        drawRoundRect(
            Brush.verticalGradient(
                listOf(O.normal.copy(alpha = 0.22f), O.normal.copy(alpha = 0.10f)),
                startY = bandTop, endY = bandBottom),
            topLeft = Offset(0f, bandTop),
            size = Size(w, (bandBottom - bandTop).coerceAtLeast(2f)),
            cornerRadius = CornerRadius(8.dp.toPx()))
        val dash = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 4.dp.toPx()))
        drawLine(O.normal.copy(alpha = 0.45f), Offset(0f, bandTop), Offset(w, bandTop), 1f, pathEffect = dash)
        drawLine(O.normal.copy(alpha = 0.45f), Offset(0f, bandBottom), Offset(w, bandBottom), 1f, pathEffect = dash)
        val bandLbl = measurer.measure(format(band.endInclusive), TextStyle(color = O.normalSoft, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter))
        // The upper label sits just above the band's top line, held at y ≥ 0 so it is not cut off.
        drawText(bandLbl, topLeft = Offset(6.dp.toPx(), (bandTop - bandLbl.size.height - 2.dp.toPx()).coerceAtLeast(0f)))
        val bandLblLo = measurer.measure("${format(band.start)} · ta plage", TextStyle(color = O.normalSoft, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter))
        // The lower label sits just below the band's bottom line, capped so it ends at the axis.
        drawText(bandLblLo, topLeft = Offset(6.dp.toPx(), (bandBottom + 2.dp.toPx()).coerceAtMost(axis - bandLblLo.size.height)))
    }
    // Tracé lissé + points.
    for (p in smoothPaths(values, { x(it) }, { y(it) })) {
        // The gradient spans 0..w, so each colour marks a fixed horizontal position however the
        // curve is split.
        drawPath(p, Brush.horizontalGradient(accent, startX = 0f, endX = w),
            style = Stroke(2.2.dp.toPx(), cap = StrokeCap.Round))
    }
    val lastIdx = values.indexOfLast { it != null }
    // Separate dots only up to 45 values, so longer periods show just the curve; the last known
    // point is skipped here and drawn larger below.
    if (values.size <= 45) {
        for ((i, v) in values.withIndex()) {
            if (v != null && i != lastIdx) {
                drawCircle(O.surface(0xFF14151E), 2.4.dp.toPx(), Offset(x(i), y(v)))
                drawCircle(accent.first().copy(alpha = 0.85f), 2.4.dp.toPx(), Offset(x(i), y(v)), style = Stroke(1.5.dp.toPx()))
            }
        }
    }
    // Dernier point connu, mis en avant par un halo.
    if (lastIdx >= 0) {
        // Halo at 25 % alpha, then a solid dot ringed in the surface colour.
        val cx = x(lastIdx); val cy = y(values[lastIdx]!!)
        drawCircle(accent.last().copy(alpha = 0.25f), 9.dp.toPx(), Offset(cx, cy))
        drawCircle(accent.last(), 4.6.dp.toPx(), Offset(cx, cy))
        drawCircle(O.surface(0xFF14151E), 4.6.dp.toPx(), Offset(cx, cy), style = Stroke(1.5.dp.toPx()))
    }
    drawLine(O.line, Offset(0f, axis), Offset(w, axis), 1f)
    // Axe des jours : début, tiers et fin.
    val idxs = listOf(0, (n - 1) / 3, (n - 1) * 2 / 3, n - 1).distinct()
    idxs.forEachIndexed { pos, i ->
        val lbl = shortDay.format(days[i])
        val l = measurer.measure(lbl, labelStyle)
        // Placement goes by slot in idxs: the first starts at the left edge (x(0) minus its 6 dp
        // inset), slot 3 is right-aligned to w, the rest are centred on their day, and the clamp
        // keeps each label inside 0..w. When distinct drops entries, the last date is centred,
        // then clamped.
        val tx = when (pos) {
            0 -> (x(i) - 6.dp.toPx()); 3 -> w - l.size.width; else -> x(i) - l.size.width / 2f
        }.coerceIn(0f, w - l.size.width)
        drawText(l, topLeft = Offset(tx, axis + 5.dp.toPx()))
    }
    // Repère de scrub : valeur du jour sous le doigt.
    scrub.value?.let { sx ->
        val i = (((sx - x(0)) / (x(n - 1) - x(0))) * (n - 1)).toInt().coerceIn(0, values.size - 1)
        // The finger's x becomes a day by its fraction across x(0)..x(n − 1), truncated and
        // clamped: halfway across 31 days gives 15. A day with no value passes a null y and a dash
        // in the label.
        val v = values[i]
        val cx = x(i)
        val cy = v?.let { y(it) }
        val label = "${shortDay.format(days[i])} · ${v?.let { format(it) + unit } ?: "—"}"
        drawScrub(measurer, cx, cy, top, axis, label, accent.last(), size.width)
    }
}


// Round axis ticks: the smallest 1/2/2.5/5/10 step covering a third of the range, at most five ticks.
private fun niceTicks(lo: Double, hi: Double): List<Double> {
    // Aims for about three intervals across the range.
    val raw = (hi - lo) / 3.0
    // An empty or inverted range has no ticks, and log10 below needs a positive value.
    if (raw <= 0) return emptyList()
    // mag is the power of ten at or below raw, so raw/mag lies in [1, 10) and 10·mag always
    // qualifies; for lo 51.28 and hi 58.72, raw is 2.48, mag 1 and step 2.5.
    val mag = 10.0.pow(floor(log10(raw))); val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { s -> s * mag }.first { it >= raw }
    // First multiple of step at or above lo: ceil(51.28 / 2.5) = 21, so 52.5.
    val start = ceil(lo / step) * step
    // Stops past hi or at five ticks; the example yields 52.5, 55 and 57.5.
    return generateSequence(start) { it + step }.takeWhile { it <= hi }.take(5).toList()
}

// Sparkline of the values, with a dot on the last non-null point.
@Composable
private fun MiniTrend(values: List<Double?>, color: Color, modifier: Modifier) {
    Canvas(modifier) {
        // Nothing is drawn with fewer than two known values.
        val v = values.filterNotNull(); if (v.size < 2) return@Canvas
        // A flat series gets hi = lo + 1, so the line runs along the bottom inset instead of
        // dividing by zero.
        val lo = v.min(); val hi = v.max().let { if (it - lo < 1e-6) lo + 1.0 else it }; val pad = 3.dp.toPx()
        // Slots count null days too; coercing the divisor to 1 covers a one-element list.
        fun x(i: Int) = pad + i * (size.width - 2 * pad) / (values.size - 1).coerceAtLeast(1)
        fun y(mv: Double) = pad + (size.height - 2 * pad) * (1f - ((mv - lo) / (hi - lo)).toFloat())
        // Function references fit smoothPaths directly since y already takes a Double.
        for (p in smoothPaths(values, ::x, ::y)) drawPath(p, color, style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round))
        val last = values.indexOfLast { it != null }
        // The last known day gets a dot in the line colour.
        if (last >= 0) drawCircle(color, 2.4.dp.toPx(), Offset(x(last), y(values[last]!!)))
    }
}

// Draws the range plate that shows where today sits within the band, with the status line and the band text below it.
@Composable
private fun RangePlate(t: Trend, band: ClosedFloatingPointRange<Double>, today: Double, resolved: Pair<Status, String>, unit: String) {
    // Position d'aujourd'hui sur l'axe placé vers les bornes des bandes :
    // segments Warn | Normal (x1,3) | Above ; hors-bande de 0.05 à 0.95, dans la bande clampé de 0.04 à 0.96.
    val span = (band.endInclusive - band.start).takeIf { it > 1e-9 } ?: 1.0
    // With range 50..70 (span 20): 45 is a quarter span below, giving segment 0 at (1 − 0.25)·0.9
    // + 0.05 = 0.725, near the band side; 80 gives segment 2 at 0.5; 60 gives segment 1 at 0.5.
    // Readings a full span or more outside pin to 0.05 or 0.95.
    val (seg, pos) = when {
        today < band.start ->
            0 to (1.0 - ((band.start - today) / span).coerceIn(0.0, 1.0)).toFloat() * 0.9f + 0.05f
        today > band.endInclusive ->
            2 to ((today - band.endInclusive) / span).coerceIn(0.0, 1.0).toFloat() * 0.9f + 0.05f
        else ->
            1 to ((today - band.start) / span).toFloat().coerceIn(0.04f, 0.96f)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(O.surface(0xBD141620))
            .border(1.dp, O.border, RoundedCornerShape(24.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Segments proportionnels + marqueur
        Row(
            modifier = Modifier.fillMaxWidth().height(14.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Three segments weighted 1, 1.3 and 1; the third element is the index compared with
            // seg.
            listOf(Triple(1f, O.warn, 0), Triple(1.3f, O.normal, 1), Triple(1f, O.above, 2))
                .forEach { (w, c, idx) ->
                    Box(modifier = Modifier.weight(w).height(14.dp), contentAlignment = Alignment.TopStart) {
                        // A 10 dp bar centred in a 14 dp cell; only the segment holding today is
                        // fully opaque, the others drop to 30 %.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(10.dp)
                                .align(Alignment.Center)
                                .clip(RoundedCornerShape(5.dp))
                                .background(c.copy(alpha = if (idx == seg) 1f else 0.30f)),
                        )
                        // The marker is drawn only inside the segment that holds today.
                        if (idx == seg) {
                            Box(modifier = Modifier.fillMaxSize().layout { m, c2 ->
                                val p = m.measure(c2.copy(minWidth = 0, minHeight = 0))
                                // The layout fills the segment and leaves the marker's placement
                                // to placeMarker with the fraction pos.
                                layout(c2.maxWidth, c2.maxHeight) { placeMarker(p, c2, pos, this) }
                            }) {
                                Box(
                                    modifier = Modifier
                                        .size(14.dp)
                                        .clip(CircleShape)
                                        .background(O.surface(0xFF14151E))
                                        .padding(3.dp)
                                        .clip(CircleShape)
                                        .background(O.text),
                                )
                            }
                        }
                    }
                }
        }
        // Caption weights match the segment weights, so each caption sits under its segment.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text("En dessous", modifier = Modifier.weight(1f), style = OType.micro)
            Text(
                "${t.format(band.start)} – ${t.format(band.endInclusive)}$unit",
                modifier = Modifier.weight(1.3f),
                style = OType.micro.copy(textAlign = TextAlign.Center),
            )
            Text("Au-dessus", modifier = Modifier.weight(1f), style = OType.micro.copy(textAlign = TextAlign.End))
        }
        val sentence = buildAnnotatedString {
            append("Aujourd'hui : ")
            // The status label is lowercased to read within the sentence, in the status's soft
            // tint.
            withStyle(SpanStyle(color = statusSoft(resolved.first))) { append(resolved.second.lowercase()) }
        }
        Text(sentence, modifier = Modifier.padding(top = 10.dp), style = OType.bodyStrong)
        // The explanation depends on t.band, not on the band argument that the plate draws.
        Text(
            if (t.band != null) "Ta plage personnelle, calculée sur ta base." else "Ta moyenne ± 1 écart-type sur 30 jours.",
            modifier = Modifier.padding(top = 2.dp),
            style = OType.small,
        )
    }
}

/** Grande courbe interactive : aire en gradient atmosphérique, axe X sur ~5 repères,
 *  bande de plage normale, repère sur le premier minimum et le dernier point,
 *  et défilement tactile pour inspecter un point. */
@Composable
private fun OrbeTrendChart(
    days: List<LocalDate>, values: List<Double?>, band: ClosedFloatingPointRange<Double>,
    accent: List<Color>, format: (Double) -> String, zeroBased: Boolean, unit: String,
) {
    val measure = rememberTextMeasurer()
    // Keyed on days, so switching period or day drops any stale press position.
    var pressX by remember(days) { mutableStateOf<Float?>(null) }

    Card(colors = CardDefaults.cardColors(containerColor = CoachColors.SurfaceBright),
        modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With no value at all a dash replaces the chart and the canvas is never built, so the
            // canvas code can assume at least one value.
            if (values.none { it != null }) {
                val empty = "—"
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    Text(empty, style = MaterialTheme.typography.titleLarge, color = CoachColors.TextMuted)
                }
        } else {
                // Most recent known value, shown as the headline.
                val latest = values.lastOrNull { it != null } ?: 0.0
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Column {
                        Text(format(latest), style = MaterialTheme.typography.headlineLarge, color = CoachColors.TextPrimary)
                        // The "cible" figure is the band's upper bound.
                        Text("${unit} · cible ${format(band.endInclusive)}",
                            style = MaterialTheme.typography.labelMedium, color = CoachColors.TextSecondary)
                    }
                    // Bounds are truncated by toInt, e.g. 7.8 shows as 7.
                    Text("Plage normale · ${band.start.toInt()}–${band.endInclusive.toInt()}",
                        style = MaterialTheme.typography.labelMedium, color = CoachColors.Coconut)
                }
                Canvas(
                    Modifier.fillMaxWidth().height(200.dp)
                        .pointerInput(days) {
                            // Each gesture stores x on first touch, follows the first pointer on
                            // every event until it lifts, then clears pressX so the bubble
                            // disappears.
                            awaitEachGesture {
                                val p = awaitFirstDown()
                                pressX = p.position.x
                                while (true) {
                                    val event = awaitPointerEvent()
                                    // An event with no changes also ends tracking.
                                    val pointer = event.changes.firstOrNull() ?: break
                                    pressX = pointer.position.x
                                    if (!pointer.pressed) break
                                }
                                pressX = null
                            }
                        },
                ) {
                    val h = size.height
                    val plotBottom = h - 28.dp.toPx()
                    val plotTop = 12.dp.toPx()
                    val vals = values.filterNotNull()
                    // Fixed 0.6-unit margins in the metric's own units, not a share of the range;
                    // band and data always fall inside.
                    val lo = minOf(vals.min(), band.start) - 0.6
                    val hi = maxOf(vals.max(), band.endInclusive) + 0.6
                    // Inverted mapping: lo lands on plotBottom and hi on plotTop.
                    val y = { v: Double -> (plotBottom - ((v - lo) / (hi - lo)) * (plotBottom - plotTop)).toFloat() }
                    // Bande de plage normale + limite basse en pointillés.
                    drawRect(
                        Brush.verticalGradient(listOf(Color(0xFFE6B800).copy(alpha = 0.16f), Color(0x00E6B800))),
                        topLeft = Offset(0f, y(band.endInclusive)), size = Size(size.width, y(band.start) - y(band.endInclusive)),
                    )
                    // Only the lower bound gets a dashed line.
                    drawLine(Color(0xFFE6B800).copy(alpha = 0.2f), Offset(0f, y(band.start)), Offset(size.width, y(band.start)), 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
                    // Pas de la légende de l'axe X (au moins 1 jour, une seule date en vue Jour)
                    // et abscisse de chaque jour.
                    val step = ceil((days.size - 1) / 5.0).toFloat().coerceAtLeast(1f)
                    // With one day the point sits mid-width; otherwise days spread evenly with 1
                    // dp insets. For the legend, 7 days give a step of ceil(6 / 5) = 2, labelling
                    // days 0, 2, 4 and 6.
                    val xByIndex = FloatArray(days.size) { 1.dp.toPx() + (if (days.size == 1) 0.5f else it / (days.size - 1).toFloat()) * (size.width - 2.dp.toPx()) }
                    // Points tracés jusqu'à la dernière valeur connue et projection au-delà.
                    val lastKnown = values.indexOfLast { it != null }
                    // Days without a value are skipped, so the line joins the known days around
                    // a gap.
                    val linePoints = (0..lastKnown).mapNotNull { i -> values[i]?.let { xByIndex[i] to y(it) } }
                    // Starts at lastKnown so the dashed projection joins the solid line. Each
                    // later day adds 6 % of the change since the value three indices earlier
                    // (clamped to index 0); a day without a value there gives a flat projection.
                    // From 73 to 70, each day moves −0.18, so two days later the value is 69.64.
                    val aeroPoints = (lastKnown..days.lastIndex).map { i ->
                        val v = values[lastKnown]!! + (values[lastKnown]!! - (values[(lastKnown - 3).coerceAtLeast(0)] ?: values[lastKnown]!!)) * 0.06 * (i - lastKnown)
                        // Projected points reuse the real days' x slots, so the dashed tail ends
                        // on the period's last date.
                        xByIndex[i] to y(v)
                    }
                    // Aire sous la ligne (gradient de l'accent vers transparent) + ligne.
                    drawPath(
                        Path().apply {
                            // The area starts and ends on plotBottom, so closing the path fills
                            // down to the baseline.
                            moveTo(linePoints.first().first, plotBottom)
                            linePoints.forEach { (x, yy) -> lineTo(x, yy) }
                            lineTo(linePoints.last().first, plotBottom); close()
                        },
                        Brush.verticalGradient(listOf(accent[0].copy(alpha = 0.45f), accent.last().copy(alpha = 0.18f), Color.Transparent)),
                    )
                    // Drawn after the area so the line stays on top. accent's first and last
                    // colours are read, so a two-colour gradient is enough.
                    drawPath(
                        Path().apply { linePoints.forEachIndexed { i, (x, yy) -> if (i == 0) moveTo(x, yy) else lineTo(x, yy) } },
                        Brush.horizontalGradient(accent), style = Stroke(5f, cap = StrokeCap.Round),
                    )
                    // The dashed projection is drawn last, semi-transparent in the last accent
                    // colour.
                    drawPath(
                        Path().apply { aeroPoints.forEachIndexed { i, (x, yy) -> if (i == 0) moveTo(x, yy) else lineTo(x, yy) } },
                        accent.last().copy(alpha = 0.4f), style = Stroke(3f, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f))),
                    )
                    // Repères : premier minimum + dernier point.
                    val minimum = vals.min()
                    // The minimum comes from the same list, so exact equality finds it; ties mark
                    // the earliest day.
                    values.indexOfFirst { it == minimum }.takeIf { it >= 0 }?.let { idx ->
                        drawCircle(Color.White, 8f, Offset(xByIndex[idx], y(minimum)))
                        drawText(measure, format(minimum), topLeft = Offset(xByIndex[idx] - 16f, y(minimum) - 28f), style = TextStyle(fontWeight = FontWeight.SemiBold, color = Color.White))
                    }
                    // The last known day gets a smaller white dot.
                    drawCircle(Color.White, 5f, Offset(xByIndex[lastKnown], y(values[lastKnown]!!)))
                    // Légende axe X : un libellé tous les `step` jours.
                    days.filterIndexed { i, _ -> i % step.toInt() == 0 }.forEachIndexed { i, d ->
                        drawText(measure, monthDay(d), topLeft = Offset(xByIndex[i * step.toInt()] - 18f, h - 14.dp.toPx()), style = TextStyle(color = CoachColors.TextMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
                    }
                    // Inspection tactile : ligne verticale + bulle « date · valeur ».
                    pressX?.let { px ->
                        val i = xByIndex.indices.minByOrNull { abs(xByIndex[it] - px) } ?: 0
                        // Days without a value draw no marker.
                        values[i]?.let { v ->
                            val cx = xByIndex[i]; val cy = y(v)
                            drawLine(Color.White.copy(alpha = 0.25f), Offset(cx, plotTop), Offset(cx, plotBottom), 1f)
                            drawCircle(CoachColors.Coconut, 6f, Offset(cx, cy))
                            // The bubble is a fixed 100 × 30 px box centred above the point; the
                            // text starts 4 px inside its left edge.
                            drawRoundRect(CoachColors.St.copy(alpha = 0.95f), Offset(cx - 50f, cy - 44f), Size(100f, 30f), CornerRadius(10f))
                            drawText(measure, "${format(v)} · ${monthDay(days[i])}",
                                topLeft = Offset(cx - 46f, cy - 37f),
                                style = TextStyle(fontWeight = FontWeight.Bold, color = Color.White, fontSize = 12.sp))
                        }
                    }
                }
                // The hint appears only when there is data to inspect.
                Text("↕ balayer pour inspecter un point", style = MaterialTheme.typography.labelMedium, color = CoachColors.TextMuted)
            }
        }
    }
}

/** Date courte « jj/MM ». */
private fun monthDay(d: LocalDate): String = "%02d/%02d".format(d.dayOfMonth, d.monthValue)
