/*
 * Builds the home screen's orbe page and paints its day widgets. OrbeHomeRefreshContent passes its
 * many inputs to OrbePage: the header gets date, calendar and sync state, the scrolling body gets
 * scores, layout and insights, and a pointer modifier turns horizontal swipes into changes of
 * epochDay. drawSunCourse paints the wake-to-bed day as a half-ellipse over a horizon line,
 * placing the now dot and workout spans with the cyclePoint mapping. StressPlate and EnergyPlate
 * are tappable plates that show a dash when their value is missing.
 */
package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.AppContainer
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.prefs.AppSettings
import com.braretix.coachsante.scoring.DayMetrics
import com.braretix.coachsante.scoring.DayScores
import com.braretix.coachsante.scoring.Readiness
import com.braretix.coachsante.strength.PlannedEffort
import com.braretix.coachsante.ui.components.Atmosphere
import com.braretix.coachsante.ui.components.BuddyMood
import com.braretix.coachsante.ui.components.Landscape
import com.braretix.coachsante.ui.orbe.OrbePage
import java.time.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.scoring.SleepSummary
import com.braretix.coachsante.scoring.WorkoutSummary
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbePlate
import com.braretix.coachsante.ui.theme.inter
import com.braretix.coachsante.ui.theme.sora
import kotlin.math.cos
import kotlin.math.sin

// Pull-to-refresh action: flags the pull as handled, then starts a sync.
private fun onOrbeHomeRefresh(sync: () -> Unit, pulled: MutableState<Boolean>) {
    // The flag is set before sync runs, so the pull counts as handled even if sync throws.
    pulled.value = true
    sync()
}

// Content of the home screen's pull-to-refresh box: the orbe page with its
// header and scrolling list; horizontal swipes change the shown day.
@Composable
internal fun BoxScope.OrbeHomeRefreshContent(
    atmosphere: Atmosphere,
    swipe: FloatArray,
    threshold: Float,
    epochDay: MutableLongState,
    bottomPadding: Dp,
    scores: DayScores?,
    date: LocalDate,
    today: LocalDate,
    companion: BuddyMood,
    insight: @Composable (Modifier) -> Unit,
    metrics: DayMetrics?,
    watchGap: MissingData.Gap,
    watchConfirmed: State<WatchCheck.Confirmed?>,
    nav: HomeNav,
    container: AppContainer,
    healthState: State<HealthState>,
    sync: () -> Unit,
    settings: State<AppSettings?>,
    demoSwitch: (Boolean) -> Unit,
    layout: List<Pair<HomeSection, Boolean>>,
    hour: Int,
    planned: List<com.braretix.coachsante.scoring.PlannedToday>,
    readiness: Readiness,
    plannedEffort: PlannedEffort?,
    now: State<Long>,
    calendarOpen: MutableState<Boolean>,
    echo: MutableState<com.braretix.coachsante.ui.orbe.InsightEcho?>,
    bubble: MutableState<Boolean>,
) {
    // Night shows a forest, every other atmosphere shows hills.
    val landscape = if (atmosphere == Atmosphere.NUIT) Landscape.FOREST else Landscape.HILLS
    // The pointerInput key is Unit, so the swipe detector starts once. It keeps the swipe array,
    // threshold and epochDay it got first. Later writes into the array or the long state still
    // reach it, but a new threshold value does not.
    OrbePage(
        atmosphere = atmosphere,
        orbeSize = 460.dp,
        bottomPadding = bottomPadding,
        spacing = 12.dp,
        modifier = Modifier.pointerInput(Unit) { detectDaySwipe(swipe, threshold, epochDay) },
        landscape = landscape,
        header = {
            OrbeHomeContent(
                container, date, today, epochDay, calendarOpen, healthState, now, settings, nav, sync,
            )
        },
        content = {
            orbePageContent(
                date, today, container, nav, sync, scores, layout, hour, companion, echo, bubble,
                insight, metrics, watchGap, watchConfirmed, healthState, settings, demoSwitch,
                planned, readiness, plannedEffort, now,
            )
        },
    )
}

/**
 * Draws the sun-course card: the night tint and ring under the horizon, the dashed
 * day track, the elapsed part of the day, the workout arcs, the "now" dot and the
 * time labels.
 */
private fun DrawScope.drawSunCourse(
    nowF: Float,
    sessions: List<WorkoutSummary>,
    today: Boolean,
    now: Long,
    bed: Long,
    tm: TextMeasurer,
    energy: Double?,
    wake: Long,
    night: SleepSummary,
    span: Long,
) {
    val w = size.width
    val h = size.height
    // Scale the geometry with the canvas height (reference height 140).
    val k = h / 140f
    // Everything is scaled by k. With h = 140 and w = 318, k = 1, the horizon is at y = 110, x0 =
    // 16, x1 = 302, half = 143, cxArc = 159 and yScale = 80, so the top of the arc sits at y = 30.
    val base = k * 110f              // y of the sunrise/sunset endpoints
    // Arc across the card width; its height is a y-radius scaled with k.
    val x0 = 16f * w / 318f; val x1 = 302f * w / 318f; val half = (x1 - x0) / 2f
    val cxArc = (x0 + x1) / 2f; val yScale = k * 80f
    // Ellipse centred on the horizon; only its upper half (180°..360°) is drawn.
    val arrR = Rect(cxArc - half, base - yScale, cxArc + half, base + yScale)
    // Night tint: lower half of a small ellipse under the horizon.
    val horize = Rect(40f * w / 318f, base - (k * 28f), 278f * w / 318f, base + (k * 28f))
    // Compose measures angles from the 3 o'clock direction and sweeps clockwise on screen, so
    // 0..180° is the lower half and 180..360° the upper half. The elapsed arc sweeps 180·nowF; for
    // example nowF = 0.5 stops at 270°, the top. Its gradient end is held at least 0.05 of the
    // width past x0, so the gradient span is not zero when nowF is 0.
    drawArc(
        Brush.verticalGradient(listOf(O.accent(0x597C8CFFL), Color.Transparent),
                               startY = base, endY = base + (k * 28f)),
        startAngle = 0f, sweepAngle = 180f, useCenter = true,
        topLeft = horize.topLeft, size = horize.size,
    )
    // Night ring: outline of the lower half-ellipse.
    drawArc(O.accent(0xB38A98FFL), startAngle = 0f, sweepAngle = 180f,
            useCenter = false, topLeft = horize.topLeft, size = horize.size,
            style = Stroke(3f * k, cap = StrokeCap.Round))
    // Dashed day track from the wake end (180°) to the bed end (360°).
    drawArc(O.w(0x29FFFFFFL), startAngle = 180f, sweepAngle = 180f,
            useCenter = false, topLeft = arrR.topLeft, size = arrR.size,
            style = Stroke(2f * k, cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * k, 6f * k))))
    // Elapsed part of the day, up to now.
    drawArc(
        Brush.horizontalGradient(
            0f to O.accent(0xFFB9A6FFL), 0.45f to O.accent(0xFFFF8A3DL),
            1f to O.accent(0xFFFFC94AL),
            startX = x0, endX = x0 + (x1 - x0) * nowF.coerceAtLeast(0.05f),
        ),
        startAngle = 180f, sweepAngle = 180f * nowF, useCenter = false,
        topLeft = arrR.topLeft, size = arrR.size,
        style = Stroke(4f * k, cap = StrokeCap.Round),
    )
    // Horizon line.
    drawLine(O.w(0x40FFFFFFL),
             Offset(0f, base), Offset(w, base), 1f)
    // Workout arcs on the day track.
    sessions.forEach { s ->
        val ardoiseColor = O.accent(0x73FF8A3DL)
        // The value from sunCourseCardFrac is used as a fraction of the upper half-arc, so the arc
        // starts at angle 180 + 180·f0.
        val f0 = sunCourseCardFrac(wake, span, s.start)
        // The end is held at least 0.02 past the start, so a session of zero length, or one whose
        // end comes first, still shows a 3.6° stub.
        val f1 = sunCourseCardFrac(wake, span, s.end).coerceAtLeast(f0 + 0.02f)
        // With f0 = 0.25 and f1 = 0.5 this draws from 225° sweeping 45°. The 14·k stroke sits over
        // the thin dashed track.
        drawArc(ardoiseColor,
                startAngle = 180f + 180f * f0, sweepAngle = 180f * (f1 - f0),
                useCenter = false, topLeft = arrR.topLeft, size = arrR.size,
                style = Stroke(14f * k, cap = StrokeCap.Round))
    }
    // Label of the first session, below its start on the arc.
    sessions.firstOrNull()
        ?.let { s0 ->
        val p = cyclePoint(cxArc, half, base, yScale, sunCourseCardFrac(wake, span, s0.start))
        // Only the first session in the list gets a label, in whatever order the list comes.
        val raw = "${s0.typeLabel} ${F.time(s0.start)}"
        val tlm = tm.measure(raw, TextStyle(color = O.effortSoft,
                                            fontFamily = inter, fontSize = 11.sp,
                                            fontWeight = FontWeight.SemiBold))
        // Centres the label under its arc point and keeps it inside the canvas. This needs the
        // text to be no wider than w, because coerceIn throws when its lower bound is above its
        // upper bound.
        val lx = (p.x - tlm.size.width / 2f).coerceIn(0f, w - tlm.size.width)
        val ly = p.y + 18f * k
        drawText(tlm, topLeft = Offset(lx, ly))
    }
    // nowF is not clamped here. A value outside 0..1 puts the dot on the lower half of the
    // ellipse, below the horizon.
    val dot = cyclePoint(cxArc, half, base, yScale, nowF)
    // A soft glow of radius 26·k is drawn first, then the solid 8·k dot on top of it.
    drawCircle(Brush.radialGradient(listOf(O.accent(0x99FFC94AL), Color.Transparent), center = dot,
                                    radius = 26f * k), 26f * k, dot)
    drawCircle(O.accent(0xFFFFE2A8L),
            radius = 8f * k, center = dot)
    // Current time (and energy, if known) above the dot.
    if (today && now < bed) {
        // Energy is cut to an integer, not rounded: 72.9 shows as "72 %". With no energy only the
        // time is shown.
        val tip = F.time(now) + (energy?.let { " · ${it.toInt()} %" } ?: "")
        val tlm2 = tm.measure(tip, TextStyle(
            color = O.text, fontFamily = sora, fontSize = 12.sp, fontWeight = FontWeight.SemiBold))
        // The tip gets the same horizontal centring and clamping as the session label.
        val tipX = (dot.x - tlm2.size.width / 2f).coerceIn(0f, w - tlm2.size.width)
        // The tip is placed 34·k above the dot and pinned to the top edge when the dot is near it.
        val tipY = (dot.y - (k * 34f)).coerceAtLeast(0f)
        drawText(tlm2, topLeft = Offset(tipX, tipY))
    }
    // Wake / bed times under the two ends.
    val mini = TextStyle(color = O.text2, fontFamily = inter, fontSize = 11.sp)
    val lwlm = tm.measure(F.time(wake), mini)
    // The wake label is centred on x0 and clamped only at the left edge.
    val lblX = (x0 - lwlm.size.width / 2f).coerceAtLeast(0f)
    val lblY = base + (k * 8f)
    drawText(lwlm, topLeft = Offset(lblX, lblY))
    val blm = tm.measure(F.time(bed), mini)
    // The bed label is centred on x1 and clamped only at the right edge, the mirror of the wake
    // label.
    val blX = (x1 - blm.size.width / 2f).coerceAtMost(w - blm.size.width)
    val blY = base + (8f * k)
    drawText(blm, topLeft = Offset(blX, blY))
    // Last night's sleep time, centred at the bottom.
    val slm = tm.measure(
        "Nuit dernière · " + F.hm(night.asleepMin),
        TextStyle(color = O.sleepSoft, fontFamily = inter, fontSize = 12.sp, fontWeight = FontWeight.Medium),
    )
    // The label is centred on the arc's centre and sits on the bottom edge of the canvas.
    val slX = cxArc - slm.size.width / 2f
    val slY = h - slm.size.height
    drawText(slm, topLeft = Offset(slX, slY))
}

/** Fraction 0..1 of the day → point on the upper half of the arc (0 = left end, 1 = right end). */
private fun cyclePoint(
    cx: Float, half: Float, base: Float, yScale: Float, f: Float,
): Offset {
    // Maps f onto the angle π(1−f). f = 0 gives θ = π, the left end at the horizon; f = 0.5 gives
    // π/2, the top at base − yScale; f = 1 gives 0, the right end. Values past 1 or below 0 keep
    // going around to below the horizon.
    val theta = Math.PI * (1f - f)
    return Offset(cx + half * cos(theta).toFloat(),
                  base - yScale * sin(theta).toFloat())
}

/**
 * Shows the average stress in large type, or "—" when either d or its average is null. The line
 * under it shows peak and low once stressMax is known, with "—" standing in for a missing
 * stressMin on its own.
 */
@Composable
internal fun StressPlate(d: DayMetrics?, modifier: Modifier, onClick: () -> Unit) {
    OrbePlate(
        modifier = modifier,
        onClick = onClick,
        corner = 24.dp,
        color = com.braretix.coachsante.ui.orbe.O.stress,
        contentPadding = PaddingValues(14.dp),
        shadow = 4.dp
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An 8 dp dot, clipped to a circle and filled with the stress colour, serves as the
            // plate's marker.
            Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(com.braretix.coachsante.ui.orbe.O.stress))
            Spacer(modifier = Modifier.width(7.dp))
            Text(text = "Stress", style = OType.small)
        }
        // The safe calls mean a null d and a null average both end in the dash.
        Text(text = d?.stressAvg?.toString() ?: "—", style = OType.bigNumber)
        // Line: formaté en string pour un Text simple
        Text(
            text = if (d?.stressMax != null) "pic ${d.stressMax} · bas ${d.stressMin ?: "—"}" else "Pas encore de mesure",
            style = OType.micro
        )
    }
}

/**
 * Shows the current energy cut to an integer with the unit word, so 64.7 becomes "64 unités" and
 * null becomes "—". The target line under it is fixed text.
 */
@Composable
internal fun EnergyPlate(current: Double?, modifier: Modifier, onClick: () -> Unit) {
    OrbePlate(
        modifier = modifier,
        onClick = onClick,
        corner = 24.dp,
        color = com.braretix.coachsante.ui.orbe.O.energy,
        contentPadding = PaddingValues(14.dp),
        shadow = 4.dp,
        content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // contentDescription is null, so accessibility services skip the icon, and the
                // "Énergie" text beside it labels the plate.
                Icon(imageVector = Icons.Default.Bolt, contentDescription = null, tint = com.braretix.coachsante.ui.orbe.O.energy, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text(text = "Énergie", style = OType.small)
            }
            Spacer(modifier = Modifier.weight(1f))
            Text(text = current?.toInt()?.toString()?.plus(" unités") ?: "—", style = OType.bigNumber)
            Text(text = "cible ~65", style = OType.micro)
        }
    )
}
