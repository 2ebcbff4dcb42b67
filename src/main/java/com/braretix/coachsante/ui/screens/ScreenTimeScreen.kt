/*
 * Builds the screen-time screen. screenUi turns the cached day map into one ScreenUi snapshot
 * holding the headline, a facts sentence, 7- and 30-day periods, the last 30 days and the last 14
 * nights. ScreenTimeScreen reruns loading and refreshing each time the screen resumes, and
 * rebuilds the snapshot when the cache, the access flag or the logical day changes. The two Canvas
 * charts share helpers: eveningScale keeps late-night times on one continuous axis, gapColor
 * grades the gap between last screen use and falling asleep, and dayInitial labels the columns.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.scoring.LogicalDay
import com.braretix.coachsante.screen.ScreenDay
import com.braretix.coachsante.screen.ScreenLogic
import com.braretix.coachsante.screen.ScreenNight
import com.braretix.coachsante.screen.ScreenTime
import com.braretix.coachsante.ui.theme.Adapt
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Gives the full French weekday and month, used by screenDayTitle.
 */
private val dayFmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
/**
 * Days are looked up by LocalDate.toString(), which is the ISO yyyy-MM-dd form, and a missing day
 * yields null.
 */
private fun dayFor(days: Map<String, ScreenDay>, d: LocalDate): ScreenDay? = days[d.toString()]

/**
 * A plain function with no Compose state, so the whole derivation can be run on fixed inputs.
 */
fun screenUi(
    today: LocalDate,
    days: Map<String, ScreenDay>,
    access: Boolean,
    demo: Boolean,
): ScreenUi {
    // Thirty entries, oldest first, ending with today. Missing days stay as null so chart columns
    // keep their place, e.g. today = June 30 gives June 1 through June 30.
    val last30 = (29 downTo 0).map { today.minusDays(it.toLong()) }.map { it to dayFor(days, it) }
    // Both windows start at yesterday, so today's unfinished total is left out. Missing days are
    // dropped, so each list can be shorter than 7 or 30.
    val past7 = (1..7).mapNotNull { dayFor(days, today.minusDays(it.toLong())) }
    val past30 = (1..30).mapNotNull { dayFor(days, today.minusDays(it.toLong())) }
    val today0 = dayFor(days, today)
    // The night that ended today is stored on yesterday's entry.
    val lastNight = dayFor(days, today.minusDays(1))?.night
    // The 14 nights before today, oldest first, with null kept for unanalysed nights so the gap
    // chart keeps a fixed column count.
    val nights = (14 downTo 1).map { today.minusDays(it.toLong()) }
        .map { it to dayFor(days, it)?.night }
    val p30 = ScreenLogic.period(past30)
    // The 30-day sentence is added only when a 30-day average exists, and its gap clause only when
    // an average gap also exists.
    val facts = ScreenTime.facts(today, today0, lastNight, past7) +
        (p30.avgMin?.let {
            " Sur 30 jours : temps d'écran moyen ${ScreenLogic.hm(it)} par jour" +
                (p30.avgGapMin?.let { g -> ", $g min en moyenne entre l'écran et l'endormissement" } ?: "") + "."
        } ?: "")
    // Priority order: a last night with a known gap wins, then today's total, then a placeholder.
    val (heading, detail) = when {
        lastNight != null && lastNight.gapMin != null -> {
            val gap = lastNight.gapMin
            // Gaps of 60 minutes or more get the fixed "more than an hour" wording. For example,
            // 75 gives that heading, while 40 gives "Écran posé 40 min".
            val min = gap >= 60
            (if (min) "Téléphone posé plus d'une heure avant de dormir" else "Écran posé ${gap} min avant de dormir") to
                ("Dernière utilisation à ${ScreenLogic.clock(lastNight.lastUseLocalMin)}, endormissement à ${ScreenLogic.clock(lastNight.onsetLocalMin)}.")
        }
        // The detail is null when the past week has no average.
        today0 != null -> ScreenLogic.hm(today0.totalMin) + " d'écran aujourd'hui" to
            (ScreenLogic.period(past7).avgMin?.let { "Ta moyenne sur 7 jours : ${ScreenLogic.hm(it)}." })
        else -> "Pas encore de temps d'écran" to "Halyn le calcule dès que l'accès est accordé."
    }
    // The 7-day period is computed again here, and the snapshot carries both periods.
    return ScreenUi(today, access, demo, today0, last30, ScreenLogic.period(past7), p30, lastNight, nights, facts, heading, detail)
}

/** Couleurs d'écart : vert ≥ 1 h · orange 30-60 min · rouge < 30 min. */
fun gapColor(gap: Int?, good: Color, mid: Color, bad: Color): Color = when {
    gap == null -> good // pas de nuit analysée, pas de canal rouge
    // Thresholds: gap 60 → good, 45 → mid, 20 → bad.
    gap >= 60 -> good
    gap >= 30 -> mid
    else -> bad
}

/** Titre du jour : « Aujourd'hui · » pour le jour courant, puis la date avec majuscule initiale. */
fun screenDayTitle(d: LocalDate, today: LocalDate): String =
    (if (d == today) "Aujourd'hui · " else "") +
        dayFmt.format(d).replaceFirstChar { it.uppercase(Locale.FRENCH) }

/**
 * Rereads access and reloads data on every resume, then hands a rebuilt snapshot to
 * ScreenTimeOrbe.
 */
@Composable
fun ScreenTimeScreen(
    container: AppContainer,
    onBack: () -> Unit,
    /** Confier la « situation écran » à Halyn. */
    onAsk: ((title: String, data: String?) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // tick is bumped on every ON_RESUME and keys both the access lookup and the loading effect.
    var tick by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { tick++ }
    // L'accès est relu à chaque retour sur l'écran (ON_RESUME).
    val access = remember(tick) { ScreenTime.hasAccess(ctx) }
    // health.loading is only used as a key for the effect below, so a change in loading reruns it.
    val health by container.health.state.collectAsStateWithLifecycle()
    val demo = container.demo
    val space = container.space
    val loading = health.loading

    // Stored days are loaded before refreshing. runCatching swallows failures from either step, so
    // the screen keeps showing whatever is already cached.
    LaunchedEffect(tick, space, loading) {
        // Les jours précédents viennent de la base.
        runCatching { ScreenTime.ensureLoaded(container.db) }
        // L'actualisation ne se lance qu'avec l'accès ou en démo.
        if (access || demo) runCatching { ScreenTime.refresh(container) }
    }
    // Les jours viennent du cache partagé.
    val today = LogicalDay.today()
    // The snapshot is keyed on this map, so a new map value triggers a rebuild. demo is not a key.
    val cache = ScreenTime.Cache.days
    val ui = remember(cache, access, today) { screenUi(today, cache, access, demo) }
    // The ask request is tagged with "nudge:screen:" plus the ISO date and carries the title, the
    // optional detail and the facts sentence.
    ScreenTimeOrbe(
        container, ui, onBack,
        openAccess = { ScreenTime.openAccessSettings(ctx) },
        onAsk = { t, d -> onAsk?.invoke("nudge:screen:$today", "$t\n\n${d ?: ""}\n\n${ui.facts}") },
    )
}

// Les heures du matin passent après minuit pour garder une échelle de soirée continue.
private fun eveningScale(localMin: Int) = if (localMin < 720) localMin + 1440 else localMin
/**
 * Linear mapping where v = lo lands at top and v = lo + span at top + h. Values are in
 * eveningScale minutes, so times before noon count as the next day, e.g. 00:30 becomes 1470. For
 * example, top 6, h 100, lo 1320, span 180, v 1410 gives 6 + 90·100/180 = 56.
 */
private fun timeToY(top: Float, h: Float, lo: Int, span: Int, v: Int) =
    top + (v - lo) * h / span

// ——— Graphe d'écart : écran ● → ○ endormissement + tiret de la nuit ———

@Composable
fun ScreenGapChart(
    nights: List<Pair<LocalDate, ScreenNight?>>,
    text: Color, sub: Color, grid: Color, good: Color, mid: Color, bad: Color,
    modifier: Modifier = Modifier,
    labelStyle: TextStyle = TextStyle(fontSize = 10.sp),
) {
    val measurer = rememberTextMeasurer()
    val known = nights.mapNotNull { it.second }
    // Onset is always plotted, and last use only when lastUse is present, so only plotted points
    // widen the axis.
    val values = known.flatMap { n -> listOfNotNull(eveningScale(n.onsetLocalMin), n.lastUse?.let { eveningScale(n.lastUseLocalMin) }) }
    // The average gap is truncated to whole minutes and counts only nights whose gap is known.
    val desc = if (known.isEmpty()) "Pas encore de nuit analysée"
        else "Écart moyen entre l'écran et l'endormissement : ${known.mapNotNull { it.gapMin }.let { if (it.isEmpty()) "inconnu" else "${it.average().toInt()} minutes" }}"
    Canvas(modifier.semantics { contentDescription = desc }) {
        val padL = 38.dp.toPx(); val padB = 18.dp.toPx(); val padT = 6.dp.toPx()
        val w = size.width - padL; val h = size.height - padB - padT
        // The 22:00 to 01:00 defaults apply only when there is no plotted value.
        val lo0 = values.minOrNull() ?: 1320 // défaut 22:00
        val hi0 = values.maxOrNull() ?: 1500  // défaut 01:00
        // Bounds are snapped outward to whole hours. For example, values 1365 to 1470 give lo
        // 1320, hi 1500 and span 180. The 60 floor avoids a zero span when every point falls in
        // the same hour.
        val lo = (lo0 / 60) * 60; val hi = ((hi0 + 59) / 60) * 60
        val span = (hi - lo).coerceAtLeast(60)
        // Échelle horaire à gauche (bornes heures rondes).
        val step = if (span > 360) 120 else 60
        // The loop includes lo + span, and labels wrap past midnight, e.g. 1500 % 1440 = 60, shown
        // as 01:00.
        var m = lo; while (m <= lo + span) {
            val y = timeToY(padT, h, lo, span, m)
            drawLine(grid, Offset(padL, y), Offset(size.width, y), 1.dp.toPx())
            val lay = measurer.measure(ScreenLogic.clock(m % 1440), labelStyle.copy(color = sub))
            drawText(lay, topLeft = Offset(0f, y - lay.size.height / 2f))
            m += step
        }
        // At least 1, so an empty list does not divide by zero.
        val n = nights.size.coerceAtLeast(1)
        val col = w / n
        nights.forEachIndexed { i, (date, night) ->
            val x = padL + col * (i + 0.5f)
            // Lettre de jour sous l'axe (L M M J V S D).
            val dl = measurer.measure(dayInitial(date), labelStyle.copy(color = sub))
            drawText(dl, topLeft = Offset(x - dl.size.width / 2f, size.height - dl.size.height))
            // Nights with no data still get their day letter but no marks.
            if (night == null) return@forEachIndexed
            // Gap, line and dot are coloured by the same thresholds as gapColor.
            val c = gapColor(night.gapMin, good, mid, bad)
            val yOn = timeToY(padT, h, lo, span, eveningScale(night.onsetLocalMin))
            // Without a known last use, a faint dashed line runs from the top of the plot down to
            // onset instead of a solid gap bar.
            if (night.lastUse != null) {
                val yUse = timeToY(padT, h, lo, span, eveningScale(night.lastUseLocalMin))
                // Tiret vertical du temps d'écart.
                drawLine(c.copy(alpha = 0.55f), Offset(x, yUse), Offset(x, yOn), 3.dp.toPx(), cap = StrokeCap.Round)
                drawCircle(c, 4.5f.dp.toPx(), Offset(x, yUse)) // ● dernière utilisation
            } else {
                // Dernière utilisation inconnue : endormissement seul, tiret vers le haut.
                drawLine(c.copy(alpha = 0.35f), Offset(x, padT), Offset(x, yOn), 1.5f.dp.toPx(),
                    pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(4f, 6f)))
            }
            // Drawn last so the hollow onset ring sits on top of the gap line.
            drawCircle(text, 4.5f.dp.toPx(), Offset(x, yOn), style = Stroke(2.dp.toPx())) // ○ endormissement
        }
    }
}

// ——— Barres par jour + ligne moyenne ———

@Composable
fun ScreenBarsChart(
    days: List<Pair<LocalDate, ScreenDay?>>,
    avg: Int?,
    colors: List<Color>,
    sub: Color, grid: Color,
    modifier: Modifier = Modifier,
    labelStyle: TextStyle = TextStyle(fontSize = 10.sp),
) {
    val measurer = rememberTextMeasurer()
    // The scale includes the average so its line stays inside the plot, and it is at least 60
    // minutes so short days don't fill the full height.
    val max = maxOf(days.mapNotNull { it.second?.totalMin }.maxOrNull() ?: 0, avg ?: 0).coerceAtLeast(60)
    val desc = "Temps d'écran par jour" + (avg?.let { ", moyenne ${ScreenLogic.hm(it)}" } ?: "")
    Canvas(modifier.semantics { contentDescription = desc }) {
        val padB = 18.dp.toPx(); val h = size.height - padB
        val n = days.size.coerceAtLeast(1); val col = size.width / n
        // Each bar takes 56% of its column, capped at 22 dp.
        val bw = (col * 0.56f).coerceAtMost(22.dp.toPx())
        drawLine(grid, Offset(0f, h), Offset(size.width, h), 1.dp.toPx())
        days.forEachIndexed { i, (date, day) ->
            val x = col * (i + 0.5f)
            // Étiquette : lettre de jour (semaine) ou date (mois).
            if (n <= 7 || i % 5 == (n - 1) % 5) {
                // Weeks label every column. Longer ranges label every fifth column counting back
                // from the last, e.g. for n = 30, i = 4, 9, …, 29, so the newest day is always
                // labelled.
                val lab = if (n <= 7) dayInitial(date) else date.dayOfMonth.toString()
                val lay = measurer.measure(lab, labelStyle.copy(color = sub))
                drawText(lay, topLeft = Offset(x - lay.size.width / 2f, size.height - lay.size.height))
            }
            day ?: return@forEachIndexed
            // The 2 dp minimum keeps very small totals visible.
            val bh = (h * day.totalMin / max).coerceAtLeast(2.dp.toPx())
            // Dégradé inversé sur la hauteur de la barre ; jour partiel atténué.
            val brush = Brush.verticalGradient(colors.reversed(), h - bh, h)
            drawRoundRect(brush, topLeft = Offset(x - bw / 2f, h - bh), size = Size(bw, bh),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(bw / 3f), alpha = if (day.partial) 0.45f else 1f)
        }
        // Ligne moyenne.
        avg?.let {
            // Uses the same scale as the bars, so an average equal to max sits at the top edge.
            val y = h - h * it / max
            drawLine(Adapt.w(Color.White.copy(alpha = 0.55f)), Offset(0f, y), Offset(size.width, y), 1.dp.toPx(),
                pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
        }
    }
}

/**
 * Uses the narrow French weekday name in upper case, giving the single letters shown under both
 * charts.
 */
fun dayInitial(d: LocalDate) =
    d.dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW, Locale.FRENCH).uppercase(Locale.FRENCH)
