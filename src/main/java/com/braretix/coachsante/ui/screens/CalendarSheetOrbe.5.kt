package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.braretix.coachsante.data.HealthState
import com.braretix.coachsante.data.TravelState
import com.braretix.coachsante.scoring.StatusKind
import com.braretix.coachsante.scoring.StatusTimeline
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.theme.Lucide

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

@Composable
private fun OrbeDayCell(
    d: LocalDate,
    state: HealthState,
    travel: TravelState,
    metric: CalendarMetric,
    today: LocalDate,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val future = d.isAfter(today)
    // Future days never get a value, so they show an empty track orbe and speak no metric.
    val v = if (future) null else metric.value(state, d)
    val color = v?.let { metric.orbeColor(it) }
    // ACTIVE is dropped so that only non-default statuses get an icon and a spoken label.
    val status = if (future) null
        else StatusTimeline.forDay(state.statusPeriods, d, state.clock)?.kind
            ?.takeIf { it != StatusKind.ACTIVE }
    val away = !future && traveling(state, travel, d)
    val isToday = d == today

    // Texte lu par TalkBack pour cette case.
    val desc = buildString {
        if (isToday) append("Aujourd'hui, ")
        append("${d.dayOfMonth} ${d.month.getDisplayName(TextStyle.FULL, Locale.FRENCH)}")
        if (future) append(", à venir")
        if (v != null) append(", ${metric.label.lowercase()} $v")
        if (status != null) append(", ${status.label.lowercase()}")
        if (away) append(", en voyage")
        if (selected) append(", jour affiché")
    }
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth().height(58.dp)
            .then(
                if (selected) Modifier.drawBehind {
                    // Drawn before the clip, so the selection glow can spread past the rounded
                    // cell. Its radius is 0.75 of the larger side, so a 58dp-high cell gives at
                    // least about 43dp.
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf((color ?: O.normal).copy(alpha = 0.18f), Color.Transparent),
                        ),
                        radius = size.maxDimension * 0.75f,
                    )
                } else Modifier,
            )
            .clip(shape)
            .background(if (isToday || selected) O.w(0x1AFFFFFFu) else Color.Transparent)
            .border(1.dp, O.w(if (selected) 0x66FFFFFFu else 0x0FFFFFFFu), shape)
            .coachClickable(enabled = !future, onClick = onClick)
            .alpha(if (future) 0.4f else 1f)
            .semantics(mergeDescendants = true) {
                // Descendants are merged, so TalkBack reads the whole cell as one button with this
                // text. That is why the marker icons have no description of their own.
                contentDescription = desc
                role = Role.Button
            }
            .padding(top = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MiniOrbe(
            value = v,
            segments = listOfNotNull(color, color).ifEmpty { listOf(O.track, O.track) },
            size = 38.dp,
            stroke = 3.5.dp,
            gapColor = color?.copy(alpha = 0.28f) ?: O.w(0x24FFFFFFu),
            text = d.dayOfMonth.toString(),
            textColor = when {
                isToday -> O.above
                selected -> O.w(Color.White)
                else -> O.text
            },
            fontWeight = if (isToday || selected) FontWeight.Bold else FontWeight.SemiBold,
        )
        // Marqueur du dessous : point du jour, statut ou, à défaut, un avion pour un jour de voyage.
        when {
            // Only one marker fits under the number. Today's dot wins over a status icon, and a
            // status icon wins over the plane, so a status day spent travelling shows only its
            // status.
            isToday -> Box(
                Modifier
                    .padding(top = 3.dp)
                    .size(4.dp)
                    .clip(CircleShape)
                    .background(O.above),
            )
            status != null -> Icon(
                imageVector = status.icon(), contentDescription = null,
                modifier = Modifier.padding(top = 1.dp).size(12.dp),
                tint = status.orbeColor(),
            )
            away -> Icon(
                imageVector = Lucide.plane, contentDescription = null,
                modifier = Modifier.padding(top = 1.dp).size(12.dp),
                tint = O.above,
            )
        }
    }
}
