package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import java.time.LocalDate
import java.time.YearMonth

// Click handlers and drag-state accessors used by the calendar sheet.
private fun pickMetric(m: CalendarMetric, metricState: MutableState<CalendarMetric>) {
    metricState.value = m
}

private fun pickToday(onPick: (LocalDate) -> Unit, today: LocalDate, onDismiss: () -> Unit) {
    // Reports the date first and then closes; both calls always run, in that order.
    onPick(today); onDismiss()
}

private fun MutableFloatState.readDragValue() = floatValue
private fun MutableFloatState.writeDragValue(value: Float) {
    this.floatValue = value
}

@Composable
private fun LegendDot(c: Color, t: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(5.dp)); Text(t, maxLines = 1, style = OType.small.copy(color = O.text2))
    }
}

@Composable
private fun RoundNav(icon: ImageVector, description: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled button is drawn at 30% opacity, and the same flag goes to coachClickable.
    Box(Modifier.size(40.dp).alpha(if (enabled) 1f else 0.3f).clip(CircleShape)
        .background(O.w(0x14FFFFFF)).border(1.dp, O.w(0x24FFFFFF), CircleShape)
        .coachClickable(enabled, onClick = onClick).semantics { contentDescription = description }, contentAlignment = Alignment.Center) {
        // The icon has no description of its own because the enclosing Box already supplies one,
        // so it is announced once.
        Icon(icon, null, tint = O.text, modifier = Modifier.size(18.dp))
    }
}

@Composable
private fun MonthMenu(first: YearMonth, current: YearMonth, shown: YearMonth, onPick: (YearMonth) -> Unit, onDismiss: () -> Unit) {
    // IntOffset is in pixels, so the 44dp gap is converted first; at density 2.0 it becomes 88px
    // below the anchor.
    val dy = with(LocalDensity.current) { 44.dp.roundToPx() }
    // A focusable popup takes focus, so back presses and outside taps reach onDismissRequest.
    Popup(offset = IntOffset(0, dy), onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        monthMenuContent(current, first, shown, onPick)
    }
}
