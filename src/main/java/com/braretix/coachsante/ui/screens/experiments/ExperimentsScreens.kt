/*
 * Helpers and composables for the experiment screens. They map template keys to icons, format
 * French date and period labels, turn an ExperimentResult into a verdict line and a title/body
 * insight pair, and draw a before/during chart and adherence dots. rememberExperimentsData exposes
 * the stored experiments, the health state and the store as Compose state. analyze feeds per-day
 * samples from that health state into ExperimentStats, and insightFacts prefixes the AI context
 * text with a French description of the method. The two screen functions only delegate to their
 * Orbe counterparts.
 */
package com.braretix.coachsante.ui.screens.experiments

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.ai.AiContext
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.experiments.Experiment
import com.braretix.coachsante.experiments.ExperimentData
import com.braretix.coachsante.experiments.ExperimentResult
import com.braretix.coachsante.experiments.ExperimentStats
import com.braretix.coachsante.experiments.ExperimentStore
import com.braretix.coachsante.experiments.Verdict
import com.braretix.coachsante.experiments.fmtSigned
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.lucideIcon
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * A null or unrecognised key falls back to the flask icon.
 */
fun templateIcon(key: String?): ImageVector = when (key) {
    "no_screen_22" -> Lucide.MonitorSmartphone
    "morning_light" -> Lucide.Sunrise
    "walk_after_dinner" -> Lucide.Footprints
    "no_late_meal" -> Lucide.Utensils
    "cold_room" -> Lucide.Thermometer
    "no_caffeine_14" -> Lucide.Coffee
    "magnesium" -> PillIcon
    "fixed_bedtime" -> Lucide.BedDouble
    "no_alcohol" -> Lucide.Wine
    else -> Lucide.FlaskConical
}

/**
 * Built once, on first access, from the path data below, and reused afterwards.
 */
val PillIcon: ImageVector by lazy {
    lucideIcon(
        "pill",
        "m10.5 20.5 10-10a4.95 4.95 0 1 0-7-7l-10 10a4.95 4.95 0 1 0 7 7Z",
        "m8.5 8.5 7 7",
    )
}

/**
 * Day without zero padding followed by the abbreviated month name in French.
 */
private val dayFmt = DateTimeFormatter.ofPattern("d MMM", Locale.FRENCH)
fun shortDate(d: LocalDate): String = d.format(dayFmt)
fun periodLabel(e: Experiment) =
    "${shortDate(e.startDate)} → ${shortDate(e.lastDay)} · ${e.days} jours"

/**
 * NOT_ENOUGH and NONE get fixed sentences; other verdicts append the direction: positive is
 * favourable, negative unfavourable, zero mixed.
 */
fun verdictLine(r: ExperimentResult): String = when (r.verdict) {
    Verdict.NOT_ENOUGH -> "Pas encore assez de nuits mesurées"
    Verdict.NONE -> "Aucun effet mesurable"
    else -> r.verdict.label +
        if (r.direction > 0) ", favorable" else if (r.direction < 0) ", défavorable" else ", mitigé"
}

fun fallbackInsight(
    e: Experiment,
    r: ExperimentResult,
    today: LocalDate,
): Pair<String, String> {
    // While the experiment runs and data are still short, it reports the current day instead of a
    // result.
    if (e.isActive(today) && r.verdict == Verdict.NOT_ENOUGH) {
        return "Jour ${e.dayIndex(today)} sur ${e.days}, je mesure." to
            "Je compare chaque nuit à tes ${e.days} jours d'avant. Il me faut au moins " +
            "4 nuits de chaque côté pour conclure."
    }
    // Among NET or LIGHT effects, it keeps the one with the largest absolute effect size, counting
    // a null size as 0; sizes -0.8 and 0.5 select the -0.8 effect.
    val shown = r.effects
        .filter { it.verdict == Verdict.NET || it.verdict == Verdict.LIGHT }
        .maxByOrNull { abs(it.effectSize ?: 0.0) }
    // Checks run in order: too few nights first, then no notable effect, and only then a headline
    // built from the chosen effect.
    return when {
        r.verdict == Verdict.NOT_ENOUGH ->
            "Pas assez de nuits pour conclure." to
                "Seulement ${r.daysDuring} nuits mesurées pendant l'expérience et ${r.daysBefore} avant."
        shown == null ->
            "Pas d'effet visible sur tes nuits." to
                "Sur ${r.daysDuring} nuits, tes chiffres restent dans ta variation habituelle."
        else ->
            "${shown.metric.label} ${fmtSigned(shown.diff!!, shown.metric)} pendant l'expérience." to
                "${verdictLine(r)} sur ${r.daysDuring} nuits (confiance ${shown.confidence.label})."
    }
}

@Composable
fun rememberExperimentsData(container: AppContainer): Triple<List<Experiment>?, HealthState, ExperimentStore> {
    val space = container.space
    // The store is rebuilt only when the space changes, and its observe flow is remembered per
    // store, so recomposition does not resubscribe.
    val store = remember(space) { ExperimentStore(container.db) }
    // Null until the first emission, which lets callers tell loading apart from an empty list.
    val all by remember(store) { store.observe() }.collectAsStateWithLifecycle(initialValue = null)
    val health by container.health.state.collectAsStateWithLifecycle()
    return Triple(all, health, store)
}

/**
 * The lambda samples each requested day from the given health state.
 */
fun analyze(e: Experiment, state: HealthState, today: LocalDate) =
    ExperimentStats.analyze(e, { ExperimentData.sample(state, it) }, today)

/**
 * The French preamble says the experiment period is compared with the equivalent period just
 * before, measuring the night after each day.
 */
fun insightFacts(e: Experiment, r: ExperimentResult, today: LocalDate) =
    "Expérience mesurée (période d'expérience comparée à la période équivalente juste avant ; " +
        "mesure de la nuit qui suit chaque jour) : " + AiContext.experiment(e, r, today)

@Composable
fun ExperimentsScreen(container: AppContainer, onBack: () -> Unit, onOpen: (String) -> Unit) {
    ExperimentsOrbe(container, onBack, onOpen)
}

@Composable
fun ExperimentDetailScreen(
    container: AppContainer,
    id: String,
    onBack: () -> Unit,
    onAsk: (prompt: String, autoSend: String?) -> Unit,
) {
    ExperimentDetailOrbe(container, id, onBack, onAsk)
}

/**
 * Before-vs-during line chart with average dashes and the separator between the halves, on a
 * shared y-scale so the two periods can be compared visually. Values that are `null` leave a gap
 * rather than touching zero. [modifier] carries the caller's layout size.
 */
@Composable
fun BeforeAfterChart(
    before: List<Double?>,
    during: List<Double?>,
    beforeColor: Color,
    duringColor: Color,
    modifier: Modifier = Modifier,
    gridColor: Color = O.w(Color.White.copy(alpha = 0.10f)),
) {
    Canvas(modifier = modifier) {
        // A single point sits at mid-width; otherwise the indices of both lists share one axis
        // spread evenly from 0 to w.
        fun xAt(n: Int, w: Float, i: Int) =
            if (n <= 1) w / 2f else i * w / (n - 1)

        val all = (before + during).filterNotNull()
        // Nothing is drawn when every value is null.
        if (all.isEmpty()) return@Canvas
        var lo = all.min()
        var hi = all.max()
        // Flat data is widened by 1 on each side so that y() never divides by zero.
        if (hi - lo < 1e-6) {
            lo -= 1.0
            hi += 1.0
        }
        // Adds a 15% margin on each side: values from 60 to 80 give a pad of 3, so a scale from 57
        // to 83.
        val pad = (hi - lo) * 0.15
        lo -= pad
        hi += pad
        val n = before.size + during.size
        val w = size.width
        val h = size.height
        // Inverted because canvas y grows downward.
        fun y(v: Double) = (h - ((v - lo) / (hi - lo) * h)).toFloat()

        // separator before / during
        val splitX = xAt(n, w, before.size) - (if (n > 1) w / (n - 1) / 2f else 0f)
        // With n=10 and w=900 the step is 100; with 4 before values the line sits at 400-50=350,
        // halfway between the last before point and the first during point.
        drawLine(
            gridColor, Offset(splitX, 0f), Offset(splitX, h),
            strokeWidth = 1.dp.toPx(),
        )
        // A null value gets no dot, and the path joins the neighbouring non-null points directly;
        // offset places the list in the shared index space.
        fun segment(values: List<Double?>, offset: Int, color: Color) {
            val path = Path()
            var started = false
            values.forEachIndexed { i, v ->
                if (v != null) {
                    val px = xAt(n, w, i + offset)
                    val py = y(v)
                    if (!started) { path.moveTo(px, py); started = true } else path.lineTo(px, py)
                    drawCircle(color, radius = 3.dp.toPx(), center = Offset(px, py))
                }
            }
            drawPath(path, color.copy(alpha = 0.7f), style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
            // The average ignores nulls, yet its dash spans the segment's full index range; it is
            // skipped when the list has no value.
            values.filterNotNull().takeIf { it.isNotEmpty() }?.average()?.let { avg ->
                val ay = y(avg)
                drawLine(
                    color,
                    Offset(xAt(n, w, offset), ay),
                    Offset(xAt(n, w, values.size + offset - 1), ay),
                    strokeWidth = 1.5f.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(6.dp.toPx(), 5.dp.toPx()), 0f,
                    ),
                )
            }
        }
        // The during values start at index before.size, right after the before values.
        segment(before, 0, beforeColor)
        segment(during, before.size, duringColor)
    }
}

/**
 * Round adherence dot: [true] = [doneColor], [false] = [missColor], [null] = [emptyColor].
 */
@Composable
fun AdherenceDot(
    done: Boolean?,
    doneColor: Color,
    missColor: Color,
    emptyColor: Color,
    size: Dp = 12.dp,
) {
    val color = when (done) {
        true -> doneColor
        false -> missColor
        null -> emptyColor
    }
    // A Spacer with a circular background draws a filled dot at the requested size.
    Spacer(Modifier.size(size).background(color, CircleShape))
}
