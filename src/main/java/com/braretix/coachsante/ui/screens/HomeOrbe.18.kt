package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.orbe.OrbeRow
import com.braretix.coachsante.ui.theme.Lucide
import kotlin.math.min

/**
 * Hours elapsed since dayStart. For example, 90 minutes after dayStart gives 1.5. The result is
 * negative before the day and above 24 after it.
 */
private fun orbeDayTimelineHour(dayStart: Long, ms: Long) =
    (ms - dayStart) / 3_600_000f

private fun DrawScope.orbeDayTimelineDraw(
    track: Color, events: List<Ev>, showNow: Boolean, now: Long, nowCol: Color,
    measurer: TextMeasurer, tickStyle: TextStyle, nowStyle: TextStyle,
    dayStart: Long, sleepCol: Color, effortCol: Color,
) {
    val barH = 26.dp.toPx()
    val r = barH / 2f
    val topPad = 5.dp.toPx()
    // Axe horaire de -1 h à 24 h sur toute la largeur.
    fun hourToX(h: Float) = (((h + 1f) / 25f).coerceIn(0f, 1f)) * size.width
    drawRoundRect(track, Offset.Zero, Size(size.width, barH), CornerRadius(r))
    events.forEach {
        val x1 = hourToX(orbeDayTimelineHour(dayStart, it.start))
        // The minimum width of 4 dp keeps very short events visible. It also applies when an event
        // ends before it starts.
        val x2 = hourToX(orbeDayTimelineHour(dayStart, it.end)).coerceAtLeast(x1 + 4.dp.toPx())
        val col = if (it.sleep) sleepCol else effortCol
        // The corner radius is capped at half the segment width so the corners never exceed a
        // narrow segment.
        val rr = min(r, (x2 - x1) / 2f)
        drawRoundRect(col, Offset(x1, 0f), Size(x2 - x1, barH), CornerRadius(rr))
    }
    if (showNow) {
        // Because hourToX clamps, a time outside the axis is drawn at the nearest edge.
        val x = hourToX(orbeDayTimelineHour(dayStart, now))
        drawLine(nowCol, Offset(x, -topPad), Offset(x, barH + topPad), 2.dp.toPx(), StrokeCap.Round)
        val lab = measurer.measure("maintenant", nowStyle)
        // The label is shifted so it stays inside the canvas width near either edge.
        val lx = (x - lab.size.width / 2f).coerceIn(0f, size.width - lab.size.width)
        // The label sits above the line's top, at a negative y outside the bar.
        drawText(lab, topLeft = Offset(lx, -topPad - lab.size.height))
    }
    listOf(0, 6, 12, 18, 24).forEach { h ->
        val lab = measurer.measure("$h h", tickStyle)
        val x = hourToX(h.toFloat())
        val lx = (x - lab.size.width / 2f).coerceIn(0f, size.width - lab.size.width)
        drawText(lab, topLeft = Offset(lx, barH + 6.dp.toPx()))
    }
}

private fun LazyListScope.orbeAlerts(
    state: HealthState, demo: Boolean, nav: HomeNav, onSync: () -> Unit, hrMaxMissing: Boolean,
    onDemoOff: () -> Unit, noSleepExpected: Boolean,
) {
    @Composable
    fun alert(text: String, color: Color, action: String?, onAction: () -> Unit) = OrbeRow(
        icon = Lucide.TriangleAlert, text = text, iconColor = color, onClick = onAction,
        trailing = action?.let {
            { Text(it, style = OType.small.copy(color = color, fontWeight = FontWeight.SemiBold)) }
        },
    )
    if (demo && !DemoBanner.hidden) item("demo") {
        alert("Données d'exemple (fictives)", O.above, "Désactiver", onDemoOff)
    }
    if (!state.hcAvailable && !demo) item("nohc") {
        alert("Health Connect n'est pas disponible", O.alert, "Voir", nav.permissions)
    }
    if (state.noPermission && !demo) item("noperm") {
        alert("Aucune permission Health Connect", O.alert, "Accorder", nav.permissions)
    }
    if (!demo && hrMaxMissing) item("noage") {
        alert("Âge non renseigné : zones approximatives", O.warn, "Profil", nav.settings)
    }
    // Only shown for real data that exists and when a night is expected.
    if (!demo && !noSleepExpected && state.hasData && state.sleepMissing(System.currentTimeMillis())) item("nosleep") {
        alert("Aucune nuit reçue récemment", O.warn, "Synchroniser", onSync)
    }
}
