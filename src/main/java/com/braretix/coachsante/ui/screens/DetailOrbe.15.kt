package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.R
import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.ui.F
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType

import java.time.LocalDate
import kotlin.math.roundToInt

/** Bouton pleine largeur thème nuit — halo violet + gradient. */
@Composable
private fun NightButton(
    text: String, icon: ImageVector?, modifier: Modifier = Modifier,
    trailing: ImageVector? = null, height: Dp = 54.dp, onClick: () -> Unit
) {
    Row(
        modifier.fillMaxWidth().height(height).drawBehind {
            // Placed before clip, so the halo is not cut to the pill and spills below it, shifted
            // down by 20% of the height.
            drawRoundRect(
                brush = Brush.radialGradient(
                    listOf(O.accent(0x598A98FF), Color.Transparent),
                    center = Offset(size.width / 2f, size.height * 0.8f),
                    radius = size.width * 0.55f
                ),
                topLeft = Offset(0f, size.height * 0.2f), size = size,
                cornerRadius = CornerRadius(size.height, size.height)
            )
        }
            .clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(getNightGrad()))
            .coachClickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = getNightInk()); Spacer(Modifier.width(10.dp))
        }
        Text(text, style = OType.bodyStrong.copy(color = getNightInk(), fontSize = 16.sp, fontWeight = FontWeight.Bold))
        if (trailing != null) {
            Spacer(Modifier.width(10.dp))
            Icon(trailing, null, Modifier.size(16.dp), tint = getNightInk())
        }
    }
}

/** Carte « Ce soir » — heure de coucher déduite du réveil et du besoin de sommeil. */
@Composable
private fun TonightCard(
    state: HealthState, date: LocalDate, alarmLabel: String?,
    onAlarm: () -> Unit, onExplain: () -> Unit
) {
    // Without a score for this date, the whole card is skipped.
    val s = state.score(date) ?: return
    val recent = state.history(date, 7).mapNotNull { it.sleep }
    val typicalWake = recent.map { F.minuteOfDay(it.wake) }.sorted()
        .let { it.getOrElse(it.size / 2) { 420 } }
    // A set alarm wins over the typical wake. The label is read as hours before the colon and
    // minutes after it.
    val wakeMin = alarmLabel?.split(":")?.let { it[0].toInt() * 60 + it[1].toInt() } ?: typicalWake
    // Wraps bedtime into 0–1439 minutes. The inner % can be negative, so adding 1440 before the
    // second % keeps it positive: a 420 wake with a 480 need gives -60, which becomes 1380, or
    // 23:00.
    val bed = ((wakeMin - s.sleepNeed.totalMin) % 1440 + 1440) % 1440
    // Wind-down time is average sleep latency plus 10, clamped to 15–45. With no data it is 15 +
    // 10 = 25, and an average of 40 gives 50, capped at 45.
    val relax = ((recent.map { it.latencyMin }.let { if (it.isEmpty()) 15.0 else it.average() }) + 10)
        .roundToInt().coerceIn(15, 45)
    
    val c = O.sleep.last()
    val plate = getNightPlate()

    GlowPlate(c, null, 24.dp, plate, 0.12f) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) {
            Text(t(R.string.det_tonight_title), style = OType.labelStrong, color = O.sleep.last())
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(F.clock(bed), style = OType.metricXL.copy(fontSize = 36.sp), color = O.sleep[1])
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(t(R.string.det_bedtime), style = OType.caption, color = O.textSecondary)
                    // Converts debt minutes to hours with one decimal: 95 minutes gives 95 / 60 *
                    // 10 = 15.83, rounded to 16, then 1.6.
                    Text(stringResource(R.string.det_recovery_need, (s.sleepNeed.sleepDebtMin / 60 * 10).roundToInt() / 10.0) + " · " + F.hm(s.sleepNeed.totalMin), style = OType.bodyStrong.copy(color = Color(0xFFC8C4F0), fontWeight = FontWeight.Medium))
                    Text(t(R.string.det_tonight_detail, F.clock(typicalWake), relax), style = OType.caption, color = O.textSecondary)
                }
            }
            Spacer(Modifier.height(16.dp))
            NightButton(if (alarmLabel != null) stringResource(R.string.det_alarm_set_btn, alarmLabel) else t(R.string.det_alarm_btn), if (alarmLabel != null) Icons.Rounded.Check else Icons.Rounded.Alarm, onClick = onAlarm)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ExplainPill(t(R.string.det_explain_btn), onExplain)
                NightButton(t(R.string.det_history_btn), Icons.Rounded.Timeline, Modifier.weight(1f), height = 40.dp, onClick = onExplain)
            }
        }
    }
}
